// Stand-in for the px backend server: app versions (sys/version, base/getVersion).
package com.zenvavan.px.server;

import java.util.Map;

public class SysModule {

	static void register(StandInServer s) {
		s.route("/pxs/sys/version/newestVersion.htm", c -> {
			Map<String, Object> v = newest(c.store, c.p("type"));
			return StandInServer.ok("data", v == null ? null : StandInServer.map("versionNum", v.get("versionNum"),
					"minNum", v.get("minNum"), "describe", v.get("describe"), "filePath", v.get("filePath")));
		});
		s.route("/pxs/base/getVersion.htm", c -> {
			Map<String, Object> v = newest(c.store, c.p("bverType"));
			if (v == null) {
				return StandInServer.fail("没有版本信息");
			}
			return StandInServer.ok("data", StandInServer.map("bverDescribe", v.get("describe")));
		});
	}

	/** the highest versionNum of the seeded "versions" of that type (0 Android) */
	static Map<String, Object> newest(Store st, String type) {
		Map<String, Object> newest = null;
		for (Map<String, Object> v : st.seed("versions")) {
			if (String.valueOf(v.get("type")).equals(type == null ? "0" : type)
					&& (newest == null || Float.parseFloat((String) v.get("versionNum")) > Float.parseFloat((String) newest.get("versionNum")))) {
				newest = v;
			}
		}
		return newest;
	}
}
