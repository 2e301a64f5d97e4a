// Stand-in for the px backend server: app versions (sys/version, base/getVersion).
package com.zenvavan.px.server;

public class SysModule {

	static void register(StandInServer s) {
	}
}
