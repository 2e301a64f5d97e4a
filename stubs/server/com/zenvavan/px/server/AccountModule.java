// Stand-in for the px backend server: accounts (base/login, base/regiest, base/user).
package com.zenvavan.px.server;

import java.util.Map;

public class AccountModule {

	static void register(StandInServer s) {
		s.route("/pxs/base/login/login.htm", c -> {
			Store.User u = c.store.findLogin(c.p("loginName"));
			String password = c.p("password");
			if (u == null || u.password == null || !u.password.equalsIgnoreCase(password)) {
				Map<String, Object> m = StandInServer.fail("用户名或密码错误");
				m.put("code", "2000");
				return m;
			}
			return loggedIn(c, u);
		});
		s.route("/pxs/base/login/loginByWarrant.htm", c -> {
			String code = c.p("warrCode");
			String type = c.p("type");
			if (code == null) {
				Map<String, Object> m = StandInServer.fail("授权码为空");
				m.put("code", "2000");
				return m;
			}
			Store.User u = c.store.findByWarrant(type, code);
			if (u == null) {
				u = c.store.addUser("", null, null, null);
				if ("1".equals(type)) {
					u.sina = code;
				} else {
					u.qq = code;
				}
			}
			return loggedIn(c, u);
		});
	}

	/** the login answer: session cookie, user fields, adverts, version and the newest notice times */
	static Map<String, Object> loggedIn(Call c, Store.User u) {
		c.startSession(u);
		u.phoneCode = c.p("phoneCode");
		u.longitude = c.p("longitude");
		u.latitude = c.p("latitude");
		Map<String, Object> version = null;
		for (Map<String, Object> v : c.store.seed("versions")) {
			if ("0".equals(String.valueOf(v.get("type")))) {
				version = v;
			}
		}
		Map<String, Object> data = StandInServer.map("advList", HomeModule.home(c.store, null, u).get("advList"));
		if (version != null) {
			data.putAll(StandInServer.map("newVer", version.get("versionNum"), "lowVer", version.get("minNum"),
					"newDescribe", version.get("describe"), "downUrl", version.get("filePath")));
		}
		for (String key : new String[] { "subTime", "chatTime", "sysMsgTime", "hTime", "replyTime" }) {
			data.put(key, c.server.noticeTimes.containsKey(key) ? c.server.noticeTimes.get(key).apply(c.store, u) : null);
		}
		return StandInServer.ok("info", "登录成功", "userId", String.valueOf(u.id), "nickname", u.nickname, "icon", u.icon,
				"mail", u.mail, "phone", u.phone, "qq", u.qq, "sina", u.sina, "data", data);
	}
}
