// Stand-in for the px backend server: search, schools, areas and front helpers (search/, school/, sys/area, front/).
package com.zenvavan.px.server;

public class SearchModule {

	static void register(StandInServer s) {
	}
}
