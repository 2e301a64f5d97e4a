// Stand-in for the px backend server: orders, wallet and pay (eback/, front/userMoney, microlecture/user).
package com.zenvavan.px.server;

public class OrderModule {

	static void register(StandInServer s) {
	}
}
