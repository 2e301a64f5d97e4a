// Stand-in for the px backend server: chat groups, members and messages (chat/groups, chat/member, chat/content).
package com.zenvavan.px.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Tables: "chatGroups" {id, name, intro, logo, adminId, bigUid, smallUid (0 for public groups), longitude, latitude,
 * validate, createtime}; "chatMembers" {id, groupId, userId, remark, createtime}; "chats" {id, uuid, groupId, userId,
 * username, content, file, img, type, createtime, hiddenFor}.
 */
public class ChatModule {

	/**
	 * Groups are rows in chatGroups. A private chat stores the larger and smaller user id in
	 * bigUid and smallUid and has adminId 0, so users 7 and 3 always meet in the group with big 7
	 * and small 3, whoever starts it. A public group has both set to 0 and its creator as admin.
	 * Rows in chatMembers decide access, and join skips a user who is already a member. Sending in
	 * a private group adds both users again, so a user who left comes back. Deleting another
	 * user's message only adds the caller to hiddenFor, which history and chatTime respect. Each
	 * new message gets a createtime later than every stored one.
	 */
	@SuppressWarnings("unchecked")
	static void register(StandInServer s) {
		s.noticeTimes.put("chatTime", (st, u) -> {
			Long newest = null;
			for (Map<String, Object> m : st.table("chats")) {
				if (member(st, m.get("groupId"), u.id) != null && !m.get("userId").equals(u.id) && visible(m, u.id)) {
					newest = Math.max(newest == null ? 0 : newest, (Long) m.get("createtime"));
				}
			}
			return newest;
		});
		s.route("/pxs/chat/groups/createChatGroup.htm", c -> {
			Store.User me = c.me();
			List<Store.User> others = new ArrayList<Store.User>();
			for (String id : String.valueOf(c.p("userIds")).split(",")) {
				Store.User u = c.store.user(id);
				if (u == null) {
					return StandInServer.fail("用户不存在");
				}
				if (u.id == me.id) {
					return StandInServer.fail("不能给自己发私信。");
				}
				others.add(u);
			}
			Map<String, Object> g;
			if (others.size() == 1) {
				long big = Math.max(me.id, others.get(0).id), small = Math.min(me.id, others.get(0).id);
				g = null;
				for (Map<String, Object> row : c.store.table("chatGroups")) {
					if (row.get("bigUid").equals(big) && row.get("smallUid").equals(small)) {
						g = row;
					}
				}
				if (g == null) {
					g = newGroup(c, null, 0L, big, small);
				}
			} else {
				StringBuilder name = new StringBuilder(me.nickname);
				for (Store.User u : others) {
					name.append("、").append(u.nickname);
				}
				g = newGroup(c, name.toString(), me.id, 0L, 0L);
			}
			join(c.store, g, me.id);
			for (Store.User u : others) {
				join(c.store, g, u.id);
			}
			return StandInServer.ok("groupId", g.get("id"), "groupName", groupName(c.store, g, me));
		});
		s.route("/pxs/chat/groups/findGroupById.htm", c -> {
			Map<String, Object> g = group(c.store, c.p("groupId"));
			if (g == null) {
				return StandInServer.fail("群组不存在");
			}
			return StandInServer.ok("data", StandInServer.map("groupId", g.get("id"), "name", groupName(c.store, g, c.me()),
					"intro", g.get("intro"), "logo", g.get("logo")));
		});
		s.route("/pxs/chat/groups/updateChatGroups.htm", c -> {
			Map<String, Object> g = group(c.store, c.p("groupId"));
			if (g == null || !g.get("adminId").equals(c.me().id)) {
				return StandInServer.fail("只有群主可以修改群组");
			}
			g.put("name", c.p("name"));
			g.put("intro", c.p("intro"));
			g.put("longitude", c.p("longitude"));
			g.put("latitude", c.p("latitude"));
			g.put("validate", c.p("validate"));
			if (c.file("logo") != null) {
				g.put("logo", c.store.upload("group", c.file("logo"), c.fileName("logo")));
			}
			return StandInServer.ok("info", "修改成功");
		});
		s.route("/pxs/chat/member/addChatMember.htm", c -> addMembers(c, c.p("userId")));
		s.route("/pxs/chat/member/addChatMemberList.htm", c -> addMembers(c, c.p("userIdList")));
		s.route("/pxs/chat/member/listChatMember.htm", c -> {
			Map<String, Object> g = group(c.store, c.p("groupId"));
			if (g == null) {
				return StandInServer.fail("群组不存在");
			}
			c.me();
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : c.store.table("chatMembers")) {
				if (m.get("groupId").equals(g.get("id"))) {
					Store.User u = c.store.user(m.get("userId"));
					data.add(StandInServer.map("id", m.get("id"), "userId", u.id,
							"name", m.get("remark") != null ? m.get("remark") : u.nickname, "nickname", u.nickname,
							"remark", m.get("remark"), "createtime", m.get("createtime")));
				}
			}
			return StandInServer.ok("adminId", g.get("adminId"), "data", data);
		});
		s.route("/pxs/chat/member/remarkChatMember.htm", c -> {
			Map<String, Object> g = group(c.store, c.p("groupId"));
			if (g == null || !g.get("adminId").equals(c.me().id)) {
				return StandInServer.fail("只有群主可以修改备注");
			}
			Map<String, Object> m = member(c.store, g.get("id"), c.p("userId"));
			if (m == null) {
				return StandInServer.fail("该用户不是群成员");
			}
			m.put("remark", c.p("remark"));
			return StandInServer.ok("info", "修改成功");
		});
		s.route("/pxs/chat/member/removeChatMember.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> g = group(c.store, c.p("groupId"));
			Map<String, Object> m = g == null ? null : member(c.store, g.get("id"), c.p("userId"));
			if (m == null) {
				return StandInServer.fail("该用户不是群成员");
			}
			boolean self = m.get("userId").equals(me.id);
			if (!self && !g.get("adminId").equals(me.id)) {
				return StandInServer.fail("只有群主可以移除成员");
			}
			c.store.table("chatMembers").remove(m);
			return StandInServer.ok("info", self ? "已退出该群" : "移除成功");
		});
		s.route("/pxs/chat/content/sendchatcontent.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> g = group(c.store, c.p("groupId"));
			if (g == null || member(c.store, g.get("id"), me.id) == null && !isPrivateOf(g, me.id)) {
				return StandInServer.fail("您不是该群成员");
			}
			if (isPrivateOf(g, me.id)) {
				join(c.store, g, (Long) g.get("bigUid"));
				join(c.store, g, (Long) g.get("smallUid"));
			}
			int type = Integer.parseInt(c.p("type"));
			String file = null, img = null;
			if (type == 1) {
				img = c.store.upload("chat", c.file("img"), "x.jpg");
				file = c.store.storeFile(img + "_big.jpg", c.file("file"));
			} else {
				if (c.file("file") != null) {
					file = c.store.upload("chat", c.file("file"), c.fileName("file"));
				}
				if (c.file("img") != null) {
					img = c.store.upload("chat", c.file("img"), c.fileName("img"));
				}
			}
			long time = System.currentTimeMillis();
			for (Map<String, Object> m : c.store.table("chats")) {
				time = Math.max(time, (Long) m.get("createtime") + 1);
			}
			Map<String, Object> msg = StandInServer.map("uuid", c.p("uuid"), "id", c.store.nextId(), "createtime", time,
					"userId", me.id, "groupId", g.get("id"), "username", me.nickname, "content", c.p("content"),
					"file", file, "img", img, "type", type);
			Map<String, Object> row = StandInServer.map();
			row.putAll(msg);
			row.put("hiddenFor", new ArrayList<Long>());
			c.store.table("chats").add(row);
			return StandInServer.ok("msg", new ObjectMapper().writeValueAsString(msg));
		});
		s.route("/pxs/chat/content/findchatcontent.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> g = group(c.store, c.p("groupId"));
			if (g == null || member(c.store, g.get("id"), me.id) == null) {
				return StandInServer.fail("您不是该群成员");
			}
			// inverted paging: the messages older than time (all for "-1"), newest first
			Long before = Call.parseTime(c.p("time"));
			int results = c.p("results") == null ? 10 : Integer.parseInt(c.p("results"));
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : history(c.store, g, me.id)) {
				if (data.size() < results && (before == null || (Long) m.get("createtime") < before)) {
					data.add(row(m));
				}
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/chat/content/deletechatcontent.htm", c -> {
			Store.User me = c.me();
			for (Map<String, Object> m : c.store.table("chats")) {
				if (m.get("id").equals(Long.valueOf(c.p("chatId"))) && member(c.store, m.get("groupId"), me.id) != null) {
					if (m.get("userId").equals(me.id)) {
						c.store.table("chats").remove(m);
					} else {
						((List<Long>) m.get("hiddenFor")).add(me.id);
					}
					return StandInServer.ok("info", "消息删除成功。");
				}
			}
			return StandInServer.fail("消息不存在");
		});
		s.route("/pxs/chat/content/dynamicchatcontent.htm", c -> {
			Store.User me = c.me();
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : c.store.table("chatGroups")) {
				if (member(c.store, g.get("id"), me.id) != null) {
					List<Map<String, Object>> h = history(c.store, g, me.id);
					Map<String, Object> last = h.isEmpty() ? null : h.get(0);
					data.add(StandInServer.map("groupId", g.get("id"), "groupName", groupName(c.store, g, me),
							"groupImg", g.get("logo"), "bigUid", g.get("bigUid"), "smallUid", g.get("smallUid"),
							"content", last == null ? "" : last.get("content"),
							"time", last == null ? g.get("createtime") : last.get("createtime"),
							"type", last == null ? 0 : last.get("type")));
				}
			}
			Collections.sort(data, (a, b) -> Long.compare((Long) b.get("time"), (Long) a.get("time")));
			return StandInServer.ok("data", data);
		});
	}

	private static Map<String, Object> newGroup(Call c, String name, long adminId, long big, long small) {
		Map<String, Object> g = StandInServer.map("id", c.store.nextId(), "name", name, "intro", c.p("intro"), "logo", null,
				"adminId", adminId, "bigUid", big, "smallUid", small, "longitude", c.p("longitude"), "latitude",
				c.p("latitude"), "validate", "0", "createtime", System.currentTimeMillis());
		c.store.table("chatGroups").add(g);
		return g;
	}

	private static Map<String, Object> addMembers(Call c, String ids) {
		Store.User me = c.me();
		Map<String, Object> g = group(c.store, c.p("groupId"));
		if (g == null || member(c.store, g.get("id"), me.id) == null) {
			return StandInServer.fail("您不是该群成员");
		}
		if (!g.get("bigUid").equals(0L)) {
			return StandInServer.fail("私聊不能添加成员");
		}
		List<Store.User> users = new ArrayList<Store.User>();
		for (String id : String.valueOf(ids).split(",")) {
			Store.User u = c.store.user(id);
			if (u == null) {
				return StandInServer.fail("用户不存在");
			}
			users.add(u);
		}
		if (users.size() == 1 && member(c.store, g.get("id"), users.get(0).id) != null) {
			return StandInServer.fail("该用户已是群成员");
		}
		for (Store.User u : users) {
			join(c.store, g, u.id);
		}
		return StandInServer.ok("info", "添加成功");
	}

	private static void join(Store st, Map<String, Object> g, long userId) {
		if (member(st, g.get("id"), userId) == null) {
			st.table("chatMembers").add(StandInServer.map("id", st.nextId(), "groupId", g.get("id"), "userId", userId,
					"remark", null, "createtime", System.currentTimeMillis()));
		}
	}

	static Map<String, Object> group(Store st, Object id) {
		for (Map<String, Object> g : st.table("chatGroups")) {
			if (String.valueOf(g.get("id")).equals(String.valueOf(id))) {
				return g;
			}
		}
		return null;
	}

	static Map<String, Object> member(Store st, Object groupId, Object userId) {
		for (Map<String, Object> m : st.table("chatMembers")) {
			if (String.valueOf(m.get("groupId")).equals(String.valueOf(groupId)) && String.valueOf(m.get("userId")).equals(String.valueOf(userId))) {
				return m;
			}
		}
		return null;
	}

	private static boolean isPrivateOf(Map<String, Object> g, long userId) {
		return g.get("bigUid").equals(userId) || g.get("smallUid").equals(userId);
	}

	/** a private group is named after the other user, a public one by its name */
	private static String groupName(Store st, Map<String, Object> g, Store.User me) {
		if (g.get("bigUid").equals(0L)) {
			return (String) g.get("name");
		}
		return st.user(g.get("bigUid").equals(me.id) ? g.get("smallUid") : g.get("bigUid")).nickname;
	}

	private static boolean visible(Map<String, Object> m, long userId) {
		return !((List<?>) m.get("hiddenFor")).contains(userId);
	}

	/** the group's messages userId has not deleted, newest first */
	private static List<Map<String, Object>> history(Store st, Map<String, Object> g, long userId) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : st.table("chats")) {
			if (m.get("groupId").equals(g.get("id")) && visible(m, userId)) {
				r.add(m);
			}
		}
		Collections.sort(r, (a, b) -> Long.compare((Long) b.get("createtime"), (Long) a.get("createtime")));
		return r;
	}

	private static Map<String, Object> row(Map<String, Object> m) {
		return StandInServer.map("id", m.get("id"), "createtime", m.get("createtime"), "userId", m.get("userId"),
				"groupId", m.get("groupId"), "username", m.get("username"), "content", m.get("content"), "file",
				m.get("file"), "img", m.get("img"), "type", m.get("type"));
	}
}
