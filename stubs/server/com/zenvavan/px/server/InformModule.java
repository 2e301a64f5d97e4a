// Stand-in for the px backend server: mentions, replies and notices (base/UserInformController), base/user/findSortList, course subscriptions and favourites (course/enshrine).
package com.zenvavan.px.server;

public class InformModule {

	static void register(StandInServer s) {
	}
}
