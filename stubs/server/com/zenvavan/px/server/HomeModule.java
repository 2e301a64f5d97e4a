// Stand-in for the px backend server: the discovery home page (base/home: school home and channel pages from the seed).
package com.zenvavan.px.server;

import java.util.ArrayList;
import java.util.Map;

public class HomeModule {

	static void register(StandInServer s) {
		s.route("/pxs/base/home/index.htm", c -> {
			Map<String, Object> school = school(c.store, c.p("sid"), c.meOrNull());
			Map<String, Object> home = home(c.store, c.p("sid"), c.meOrNull());
			return StandInServer.ok("schoolId", String.valueOf(school.get("id")), "isOfficial", school.get("isOfficial"),
					"schoolName", school.get("name"), "data", home);
		});
		s.route("/pxs/base/home/items.htm", c -> {
			Map<String, Object> channel = c.store.seedById("channels", c.p("itemId"));
			if (channel == null) {
				return StandInServer.fail("频道不存在");
			}
			return StandInServer.ok("data", StandInServer.map("channelTitle", channel.get("channelTitle"),
					"advList", list(channel.get("advList")), "sortList", list(channel.get("sortList"))));
		});
	}

	/** the school sid names, else the session user's first bound school (table "userSchool": userId, schoolId), else the platform school (the first seeded) */
	static Map<String, Object> school(Store st, String sid, Store.User me) {
		Map<String, Object> school = st.seedById("schools", sid);
		if (school == null && me != null) {
			for (Map<String, Object> row : st.table("userSchool")) {
				if (String.valueOf(me.id).equals(String.valueOf(row.get("userId")))) {
					school = st.seedById("schools", row.get("schoolId"));
					break;
				}
			}
		}
		return school != null ? school : st.seed("schools").get(0);
	}

	/** {advList, sortList} of that school's home page */
	static Map<String, Object> home(Store st, String sid, Store.User me) {
		Map<String, Object> home = st.seedFind("home", "schoolId", school(st, sid, me).get("id"));
		return StandInServer.map("advList", list(home == null ? null : home.get("advList")),
				"sortList", list(home == null ? null : home.get("sortList")));
	}

	private static Object list(Object l) {
		return l != null ? l : new ArrayList<Object>();
	}
}
