// Stand-in for the px backend server: chat groups, members and messages (chat/groups, chat/member, chat/content).
package com.zenvavan.px.server;

public class ChatModule {

	static void register(StandInServer s) {
	}
}
