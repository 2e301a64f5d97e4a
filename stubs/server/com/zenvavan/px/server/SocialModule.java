// Stand-in for the px backend server: space and social graph (base/base: findSpace, friends, family, attention; base/UserInformController notices).
package com.zenvavan.px.server;

public class SocialModule {

	static void register(StandInServer s) {
	}
}
