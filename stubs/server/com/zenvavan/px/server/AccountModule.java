// Stand-in for the px backend server: accounts (base/login, base/regiest, base/user).
package com.zenvavan.px.server;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;

/**
 * register maps each account path to a handler. Each handler reads parameters from the Call, reads
 * or changes users in the Store, and answers with a map from StandInServer.ok or fail. Password
 * login and warrant login both finish in loggedIn, which opens a session cookie and stores device
 * fields. It then gathers the adverts, the newest version and the notice times that other modules
 * put in server.noticeTimes. Nicknames and mails are both looked up through findLogin, so a value
 * another user holds is refused. A password reset stores the MD5 hex of a random number from
 * 100000 to 999999 and queues the plain number as mail. Handlers that call c.me() throw
 * NotLoggedIn when no session cookie matches.
 */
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
		s.route("/pxs/base/regiest/registerByMail.htm", c -> {
			String mail = c.p("mail");
			if (mail == null || c.p("password") == null) {
				return StandInServer.fail("请输入邮箱和密码");
			}
			if (c.store.findLogin(mail) != null) {
				return StandInServer.fail("该邮箱已注册");
			}
			c.store.addUser(null, mail.trim(), null, c.p("password"));
			return StandInServer.ok("info", "注册成功");
		});
		s.route("/pxs/base/regiest/perfactUser.htm", c -> editProfile(c, c.me(), true));
		s.route("/pxs/base/regiest/editPerfactUser.htm", c -> editProfile(c, c.me(), false));
		s.route("/pxs/base/regiest/findPerfectUser.htm", c -> {
			Store.User me = c.me();
			Store.User u = c.p("userId") == null ? me : c.store.user(c.p("userId"));
			if (u == null) {
				return StandInServer.fail("用户不存在");
			}
			return StandInServer.ok("data", StandInServer.map("id", String.valueOf(u.id), "nickname", u.nickname, "sex", u.sex,
					"birthday", u.birthday, "signature", u.signature, "areaId", u.areaId,
					"verName", u.more.get("verName"), "verType", u.more.get("verType"), "qq", u.qq, "sina", u.sina));
		});
		s.route("/pxs/base/regiest/editBackground.htm", c -> {
			Store.User u = c.me();
			if (c.file("background") == null) {
				return StandInServer.fail("请选择图片");
			}
			u.background = c.store.upload("background", c.file("background"), c.fileName("background"));
			return StandInServer.ok("data", u.background);
		});
		s.route("/pxs/base/regiest/editPassword.htm", c -> {
			Store.User u = c.me();
			if (u.password == null || !u.password.equalsIgnoreCase(c.p("oldPassword"))) {
				return StandInServer.fail("旧密码错误");
			}
			u.password = c.p("newPassword");
			return StandInServer.ok("info", "修改成功");
		});
		s.route("/pxs/base/regiest/editPasswordByMail.htm", c -> {
			Store.User u = c.p("mail") == null ? null : c.store.findLogin(c.p("mail"));
			if (u == null || !c.p("mail").trim().equalsIgnoreCase(u.mail)) {
				return StandInServer.fail("该邮箱未注册");
			}
			String pass = String.valueOf(100000 + new Random().nextInt(900000));
			u.password = md5(pass);
			sendMail(c.store, u.mail, "找回密码", "您的新密码是 " + pass + "，请登录后修改。");
			return StandInServer.ok("info", "新密码已发送到您的邮箱");
		});
		s.route("/pxs/base/regiest/sendVerMail.htm", c -> {
			Store.User u = c.me();
			String mail = c.p("mail");
			if (mail == null || !mail.contains("@")) {
				return StandInServer.fail("邮箱格式不正确");
			}
			Store.User other = c.store.findLogin(mail);
			if (other != null && other != u) {
				return StandInServer.fail("该邮箱已被其它账号绑定");
			}
			u.mail = mail.trim();
			sendMail(c.store, u.mail, "绑定邮箱", "您的账号 " + u.account + " 已绑定此邮箱。");
			return StandInServer.ok("info", "操作成功");
		});
		s.route("/pxs/base/regiest/bindAuthorize.htm", c -> {
			Store.User u = c.me();
			Store.User other = c.store.findByWarrant("0", c.p("qqCode"));
			if (c.p("qqCode") == null || other != null && other != u) {
				return StandInServer.fail("该qq号已经与其它账号绑定");
			}
			u.qq = c.p("qqCode");
			return StandInServer.ok("info", "操作成功");
		});
		s.route("/pxs/base/user/removePhone.htm", c -> {
			c.me().phone = null;
			return StandInServer.ok("info", "操作成功");
		});
		s.route("/pxs/base/user/removeMail.htm", c -> {
			c.me().mail = null;
			return StandInServer.ok("info", "操作成功");
		});
	}

	/** perfactUser (the first time: avatar required) and editPerfactUser: the session user's profile; a nickname is a login name, so unique */
	private static Map<String, Object> editProfile(Call c, Store.User u, boolean first) {
		String nickname = c.p("nickname");
		if (nickname == null || nickname.matches("[0-9]*") || nickname.contains("@")) {
			return StandInServer.fail("昵称不能为空、只包含数字或包含@字符");
		}
		Store.User other = c.store.findLogin(nickname);
		if (other != null && other != u) {
			return StandInServer.fail("该昵称已被使用");
		}
		if (first && c.file("icon") == null) {
			return StandInServer.fail("请设置头像");
		}
		if (c.file("icon") != null) {
			c.store.storeAvatar(u, c.file("icon"));
		}
		u.nickname = nickname;
		if (first) {
			u.userType = "1".equals(c.p("userType")) ? 1 : 0;
		}
		u.birthday = c.p("birthday");
		u.sex = c.p("sex");
		u.areaId = c.p("areaId");
		u.signature = c.p("signature");
		return StandInServer.ok();
	}

	/** the stand-in's outbox: mails the server would send (table "mails": to, subject, content, createtime) */
	static void sendMail(Store st, String to, String subject, String content) {
		st.table("mails").add(StandInServer.map("to", to, "subject", subject, "content", content, "createtime", System.currentTimeMillis()));
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the login answer: session cookie, user fields, adverts, version and the newest notice times */
	static Map<String, Object> loggedIn(Call c, Store.User u) {
		c.startSession(u);
		u.phoneCode = c.p("phoneCode");
		u.longitude = c.p("longitude");
		u.latitude = c.p("latitude");
		Map<String, Object> version = SysModule.newest(c.store, "0");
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
