// Stand-in for the px backend server: space and social graph (base/base: findSpace, follows, friends, family, remarks, invitations).
// Tables: "follows" {userId L follower, attenId L followed, createtime L}; "friends" and "family": one row per direction
// {userId L owner, id L the other user, remark S, createtime L}; "invites" {code, userId L, type, groupId, createtime L}.
package com.zenvavan.px.server;

import static com.zenvavan.px.server.StandInServer.fail;
import static com.zenvavan.px.server.StandInServer.map;
import static com.zenvavan.px.server.StandInServer.ok;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SocialModule {
	private static long last;

	/** a ms time later than every earlier one (list rows page and dedupe by it) */
	static synchronized long stamp() {
		last = Math.max(System.currentTimeMillis(), last + 1);
		return last;
	}

	static void register(StandInServer s) {
		s.route("/pxs/base/base/findSpace.htm", c -> {
			Store.User me = c.me();
			Store.User u = c.p("userId") == null ? me : c.store.user(c.p("userId"));
			if (u == null) {
				return fail("用户不存在");
			}
			return ok("data", map("nickname", u.nickname, "account", u.account,
					"att", count(c.store, "follows", "userId", u.id), "fans", count(c.store, "follows", "attenId", u.id),
					"family", count(c.store, "family", "userId", u.id), "friend", count(c.store, "friends", "userId", u.id),
					"course", String.valueOf(courses(c.store, u.id)), "subscribe", String.valueOf(bought(c.store, u.id)),
					"background", u.background, "qqCode", u.qq, "sinaCode", u.sina, "verType", u.more.get("verType"),
					"attenState", follows(c.store, me.id, u.id) ? "1" : "0"));
		});
		s.route("/pxs/base/base/addAttention.htm", c -> {
			Store.User me = c.me();
			Store.User u = c.store.user(c.p("attenId"));
			if (u == null || u.id == me.id) {
				return fail("不能关注该用户");
			}
			if (follows(c.store, me.id, u.id)) {
				return fail("已经关注过该用户");
			}
			c.store.table("follows").add(map("userId", me.id, "attenId", u.id, "createtime", stamp()));
			return ok("info", "关注成功");
		});
		s.route("/pxs/base/base/deleteAttention.htm", c -> {
			long me = c.me().id;
			c.store.table("follows").removeIf(r -> id(r, "userId") == me && String.valueOf(r.get("attenId")).equals(c.p("attenId")));
			return ok("info", "已取消关注");
		});
		s.route("/pxs/base/base/findAttentionList.htm", c -> {
			Store.User u = c.p("userId") == null ? c.me() : c.store.user(c.p("userId"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : rows(c.store, "follows", "userId", u.id)) {
				rows.add(person(c.store.user(r.get("attenId")), null, r.get("createtime")));
			}
			return ok("data", page(c, rows), "attentCount", String.valueOf(rows.size()));
		});
		s.route("/pxs/base/base/findFansList.htm", c -> {
			long me = c.me().id;
			Store.User u = c.p("userId") == null ? c.me() : c.store.user(c.p("userId"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : rows(c.store, "follows", "attenId", u.id)) {
				Map<String, Object> p = person(c.store.user(r.get("userId")), null, r.get("createtime"));
				p.put("type", follows(c.store, me, id(r, "userId")) ? 0 : 1);
				rows.add(p);
			}
			return ok("data", page(c, rows), "fansCount", String.valueOf(rows.size()));
		});
		s.route("/pxs/base/base/addFriend.htm", c -> relate(c, "friends", c.p("friendId"), "已添加为好友"));
		s.route("/pxs/base/base/addFamily.htm", c -> relate(c, "family", c.p("familyId"), "已添加为家人"));
		s.route("/pxs/base/base/addFamilyList.htm", c -> {
			for (String id : String.valueOf(c.p("familyIdList")).split("[\\[\\], ]+")) {
				if (!id.isEmpty()) {
					relate(c, "family", id, null);
				}
			}
			return ok();
		});
		s.route("/pxs/base/base/deleteFriend.htm", c -> unrelate(c, "friends", c.p("friendId")));
		s.route("/pxs/base/base/deleteFamily.htm", c -> unrelate(c, "family", c.p("familyId")));
		s.route("/pxs/base/base/findFriendList.htm", c -> {
			List<Map<String, Object>> rows = related(c, "friends", false);
			return ok("data", page(c, rows), "friendCount", String.valueOf(rows.size()));
		});
		s.route("/pxs/base/base/findFriendListByFamily.htm", c -> ok("data", related(c, "friends", true)));
		s.route("/pxs/base/base/findFamilyList.htm", c -> {
			List<Map<String, Object>> rows = related(c, "family", false);
			return ok("data", page(c, rows), "familyCount", String.valueOf(rows.size()));
		});
		s.route("/pxs/base/base/editFriendRemark.htm", c -> remark(c, "friends"));
		s.route("/pxs/base/base/editFamilyRemark.htm", c -> remark(c, "family"));
		s.route("/pxs/base/base/getSms.htm", c -> {
			Store.User me = c.me();
			String code = UUID.randomUUID().toString().replace("-", "");
			c.store.table("invites").add(map("code", code, "userId", me.id, "type", c.p("type"), "groupId", c.p("groupId"),
					"createtime", stamp()));
			String what = "4".equals(c.p("type")) ? "成为TA的家人" : "2".equals(c.p("type")) ? "加入TA的群" : "成为TA的好友";
			return ok("data", map("content", me.nickname + "邀请你在乐享圈" + what + "，一起学习，点击链接接受邀请:"
					+ "http://www.service.example/pxs/invite.htm?code=" + code));
		});
	}

	static long id(Map<String, Object> row, String field) {
		return ((Number) row.get(field)).longValue();
	}

	/** the rows of a table whose field holds the user id */
	static List<Map<String, Object>> rows(Store st, String table, String field, long id) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : st.table(table)) {
			if (row.get(field) instanceof Number && id(row, field) == id) {
				r.add(row);
			}
		}
		return r;
	}

	static String count(Store st, String table, String field, long id) {
		return String.valueOf(rows(st, table, field, id).size());
	}

	/** the seeded courses the user teaches (mobile/course/getCourseList) */
	private static int courses(Store st, long userId) {
		int n = 0;
		for (Map<String, Object> course : st.seed("courses")) {
			n += String.valueOf(userId).equals(String.valueOf(course.get("userId"))) ? 1 : 0;
		}
		return n;
	}

	/** the user's paid orders (OrderModule's "orders", status 1: eback/IndentController/getBuyIndentList) */
	private static int bought(Store st, long userId) {
		int n = 0;
		for (Map<String, Object> o : rows(st, "orders", "userId", userId)) {
			n += Integer.valueOf(1).equals(o.get("status")) ? 1 : 0;
		}
		return n;
	}

	static boolean follows(Store st, long userId, long attenId) {
		for (Map<String, Object> r : rows(st, "follows", "userId", userId)) {
			if (id(r, "attenId") == attenId) {
				return true;
			}
		}
		return false;
	}

	/** the row of owner's friends/family table naming other, or null */
	static Map<String, Object> relation(Store st, String table, long owner, long other) {
		for (Map<String, Object> r : rows(st, table, "userId", owner)) {
			if (id(r, "id") == other) {
				return r;
			}
		}
		return null;
	}

	/** ids of the user's friends (friend chat, topic timelines) */
	static List<Long> friendIds(Store st, long userId) {
		List<Long> ids = new ArrayList<Long>();
		for (Map<String, Object> r : rows(st, "friends", "userId", userId)) {
			ids.add(id(r, "id"));
		}
		return ids;
	}

	private static Map<String, Object> person(Store.User u, String remark, Object createtime) {
		return map("id", u.id, "name", remark != null && !remark.isEmpty() ? remark : u.nickname, "nickname", u.nickname,
				"remark", remark, "signature", u.signature, "createtime", createtime);
	}

	/** time-cursor page, or every row newest first when no page size is asked */
	private static List<Map<String, Object>> page(Call c, List<Map<String, Object>> rows) {
		if (c.p("results") != null) {
			return c.timePage(rows, "createtime");
		}
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(rows);
		Collections.sort(all, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(id(b, "createtime"), id(a, "createtime"));
			}
		});
		return all;
	}

	/** the session user's friends or family (notFamily: friends that are not yet family) */
	private static List<Map<String, Object>> related(Call c, String table, boolean notFamily) {
		long me = c.me().id;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows(c.store, table, "userId", me)) {
			if (!notFamily || relation(c.store, "family", me, id(r, "id")) == null) {
				rows.add(person(c.store.user(r.get("id")), (String) r.get("remark"), r.get("createtime")));
			}
		}
		return notFamily ? page(c, rows) : rows;
	}

	private static Map<String, Object> relate(Call c, String table, String otherId, String info) {
		Store.User me = c.me();
		Store.User u = c.store.user(otherId);
		if (u == null || u.id == me.id) {
			return fail("无效的用户");
		}
		if (relation(c.store, table, me.id, u.id) != null) {
			return fail("friends".equals(table) ? "对方已经是您的好友" : "对方已经是您的家人");
		}
		c.store.table(table).add(map("userId", me.id, "id", u.id, "remark", null, "createtime", stamp()));
		c.store.table(table).add(map("userId", u.id, "id", me.id, "remark", null, "createtime", stamp()));
		return ok("info", info);
	}

	private static Map<String, Object> unrelate(Call c, String table, String otherId) {
		long me = c.me().id;
		for (Iterator<Map<String, Object>> it = c.store.table(table).iterator(); it.hasNext();) {
			Map<String, Object> r = it.next();
			String a = String.valueOf(r.get("userId")), b = String.valueOf(r.get("id"));
			if (a.equals(String.valueOf(me)) && b.equals(otherId) || b.equals(String.valueOf(me)) && a.equals(otherId)) {
				it.remove();
			}
		}
		return ok("info", "删除成功");
	}

	private static Map<String, Object> remark(Call c, String table) {
		Store.User u = c.store.user(c.p("userId"));
		Map<String, Object> r = u == null ? null : relation(c.store, table, c.me().id, u.id);
		if (r == null) {
			return fail("friends".equals(table) ? "对方不是您的好友" : "对方不是您的家人");
		}
		r.put("remark", c.p("name"));
		return ok();
	}
}
