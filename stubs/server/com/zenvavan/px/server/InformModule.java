// Stand-in for the px backend server: mentions, replies and notices (base/UserInformController), base/user/findSortList, course subscriptions and favourites (course/enshrine).
// Mentions are TopicModule's "topics" naming the user in warnList; replies are TopicModule's "topicComments" and CourseModule's
// "courseComments" that answer the user; notices are SocialModule's "follows" of the user. Table "informHidden" {userId L, kind, id S}
// hides one of them for that user. Table "subscribes" {id L, userId L, schoolId L, sortId L, createtime L}; table "enshrines"
// {id L, userId L, courseId L, schoolId S, createtime L}. Deleting a subscription row (seen in any user's list) ends the
// session user's own subscription to that school category, as the client then drops its local one (SubsrcibeDao).
package com.zenvavan.px.server;

import static com.zenvavan.px.server.StandInServer.fail;
import static com.zenvavan.px.server.StandInServer.map;
import static com.zenvavan.px.server.StandInServer.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InformModule {

	static void register(StandInServer s) {
		s.route("/pxs/base/UserInformController/getTopicWarn.htm", c -> ok("data", c.timePage(mentions(c.store, c.me()), "createtime")));
		s.route("/pxs/base/UserInformController/deleteTopicWarn.htm", c -> hide(c, "topic", c.p("topicId")));
		s.route("/pxs/base/UserInformController/getReplyWarn.htm", c -> {
			List<Map<String, Object>> rows = c.timePage(replies(c.store, c.me()), "time");
			for (Map<String, Object> r : rows) {
				r.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date((Long) r.remove("time"))));
			}
			return ok("data", rows);
		});
		s.route("/pxs/base/UserInformController/deleteReplyWarn.htm", c -> hide(c, "reply", c.p("bmesId")));
		s.route("/pxs/base/UserInformController/getInform.htm", c -> ok("data", c.timePage(notices(c.store, c.me()), "createtime")));
		s.route("/pxs/base/UserInformController/deleteInform.htm", c -> hide(c, "inform", c.p("infoId")));
		s.noticeTimes.put("hTime", (st, u) -> newest(mentions(st, u), "createtime"));
		s.noticeTimes.put("replyTime", (st, u) -> newest(replies(st, u), "time"));
		s.noticeTimes.put("sysMsgTime", (st, u) -> newest(notices(st, u), "createtime"));
		s.noticeTimes.put("subTime", (st, u) -> {
			List<Map<String, Object>> micros = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sub : SocialModule.rows(st, "subscribes", "userId", u.id)) {
				micros.addAll(CourseModule.where(st.seed("micros"), "sortId", sub.get("sortId")));
			}
			return newest(micros, "createtime");
		});

		s.route("/pxs/base/user/findSortList.htm", c -> {
			c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sort : sorts(c.store, c.p("userId"))) {
				rows.add(map("bsorId", String.valueOf(sort.get("id")), "bsorName", sort.get("name")));
			}
			return ok("data", rows);
		});
		s.route("/pxs/course/CourseController/getSubscribeById.htm", c -> {
			long uid = c.p("uid") == null ? c.me().id : Long.parseLong(c.p("uid").trim());
			c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sub : SocialModule.rows(c.store, "subscribes", "userId", uid)) {
				if (String.valueOf(sub.get("schoolId")).equals(String.valueOf(c.p("schoolId")).trim())) {
					rows.add(map("typeId", String.valueOf(sub.get("sortId"))));
				}
			}
			return ok("data", rows);
		});
		s.route("/pxs/course/CourseController/addCourseSubscribe.htm", c -> {
			Store.User me = c.me();
			List<Map<String, Object>> sorts = sorts(c.store, c.p("schoolId"));
			List<Map<String, Object>> mine = SocialModule.rows(c.store, "subscribes", "userId", me.id);
			if (c.all("typeIdList").isEmpty()) {
				return fail("请选择要订阅的分类");
			}
			for (String typeId : c.all("typeIdList")) {
				if (CourseModule.where(sorts, "id", typeId.trim()).isEmpty()) {
					return fail("该分类不存在");
				}
			}
			for (String typeId : c.all("typeIdList")) {
				if (CourseModule.where(mine, "sortId", typeId.trim()).isEmpty()) {
					Map<String, Object> sub = map("id", c.store.nextId(), "userId", me.id, "schoolId", Long.valueOf(c.p("schoolId").trim()),
							"sortId", Long.valueOf(typeId.trim()), "createtime", SocialModule.stamp());
					c.store.table("subscribes").add(sub);
					mine.add(sub);
				}
			}
			return ok("info", "订阅成功");
		});
		s.route("/pxs/course/CourseController/deleteCourseSubscribe.htm", c -> {
			long me = c.me().id;
			Map<String, Object> sub = find(c.store.table("subscribes"), "id", c.p("subcribeId"));
			boolean removed = sub != null && c.store.table("subscribes").removeIf(r -> SocialModule.id(r, "userId") == me
					&& r.get("sortId").equals(sub.get("sortId")) && r.get("schoolId").equals(sub.get("schoolId")));
			return removed ? ok("info", "已取消订阅") : fail("您没有订阅该分类");
		});

		s.route("/pxs/course/enshrine/add.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> course = c.store.seedById("courses", c.p("courseId"));
			if (course == null) {
				return fail("该课程已删除");
			}
			String sid = c.p("sid") == null ? null : c.p("sid").trim();
			for (Map<String, Object> e : SocialModule.rows(c.store, "enshrines", "userId", me.id)) {
				if (course.get("id").equals(e.get("courseId")) && String.valueOf(sid).equals(e.get("schoolId"))) {
					return fail("您已经收藏过该课程");
				}
			}
			c.store.table("enshrines").add(map("id", c.store.nextId(), "userId", me.id, "courseId", course.get("id"),
					"schoolId", sid, "createtime", SocialModule.stamp()));
			return ok("info", "收藏成功");
		});
		s.route("/pxs/course/enshrine/list.htm", c -> {
			Store.User me = c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> e : SocialModule.rows(c.store, "enshrines", "userId", me.id)) {
				Map<String, Object> course = c.store.seedById("courses", e.get("courseId"));
				if (course == null || c.p("sid") != null && !c.p("sid").trim().equals(e.get("schoolId"))) {
					continue;
				}
				Store.User teacher = c.store.user(course.get("userId"));
				int price = (int) Math.round(Double.parseDouble(String.valueOf(course.get("price"))));
				rows.add(map("buenId", String.valueOf(e.get("id")), "id", String.valueOf(course.get("id")),
						"long_bcin_id", String.valueOf(course.get("id")), "title", course.get("title"), "cover", course.get("cover"),
						"uname", teacher == null ? null : teacher.nickname, "describe", course.get("describe"),
						"isfree", price == 0 ? 1 : 0, "price", price, "time", e.get("createtime")));
			}
			return ok("data", c.timePage(rows, "time"));
		});
		s.route("/pxs/course/enshrine/delete.htm", c -> {
			long me = c.me().id;
			boolean all = "1".equals(c.p("type"));
			boolean removed = c.store.table("enshrines").removeIf(r -> SocialModule.id(r, "userId") == me
					&& (all || String.valueOf(r.get("id")).equals(c.p("buenId"))));
			return removed ? ok("info", "删除收藏成功") : fail("收藏不存在");
		});
	}

	/**
	 * SubscriptionActivity's rows for a user's subscriptions, a time page of them beside the bought courses that
	 * getBuyIndentList lists for userId: no status, so a tap opens the school's category and a long press deletes it.
	 */
	public static List<Map<String, Object>> subscriptionRows(Call c, long userId) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sub : SocialModule.rows(c.store, "subscribes", "userId", userId)) {
			Map<String, Object> sort = c.store.seedById("courseSorts", sub.get("sortId"));
			Store.User school = c.store.user(sub.get("schoolId"));
			rows.add(map("subcribeId", String.valueOf(sub.get("id")), "typeId", String.valueOf(sub.get("sortId")),
					"typeName", sort.get("name"), "schoolId", String.valueOf(sub.get("schoolId")), "name", sort.get("name"),
					"teacName", school == null ? "" : school.nickname, "price", "0", "createtime", sub.get("createtime")));
		}
		rows = c.timePage(rows, "createtime");
		for (Map<String, Object> r : rows) {
			r.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date((Long) r.get("createtime"))));
		}
		return rows;
	}

	/** the leaf course categories of a school (the ones its courses are filed under) */
	private static List<Map<String, Object>> sorts(Store st, String schoolId) {
		return CourseModule.where(CourseModule.where(st.seed("courseSorts"), "schoolId", schoolId == null ? null : schoolId.trim()),
				"sortType", "0");
	}

	private static Map<String, Object> hide(Call c, String kind, String id) {
		Store.User me = c.me();
		if (id == null) {
			return fail("参数错误");
		}
		c.store.table("informHidden").add(map("userId", me.id, "kind", kind, "id", id));
		return ok("info", "删除成功");
	}

	private static boolean hidden(Store st, Store.User u, String kind, Object id) {
		for (Map<String, Object> h : SocialModule.rows(st, "informHidden", "userId", u.id)) {
			if (kind.equals(h.get("kind")) && String.valueOf(id).equals(h.get("id"))) {
				return true;
			}
		}
		return false;
	}

	/** topics by others naming u in their warnList, as the topic lists show them */
	private static List<Map<String, Object>> mentions(Store st, Store.User u) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : st.table("topics")) {
			if (t.get("warnList") != null && ((List<?>) t.get("warnList")).contains(u.id) && !hidden(st, u, "topic", t.get("topicId"))) {
				rows.add(TopicModule.row(st, t));
			}
		}
		return rows;
	}

	/** comments on u's topics (type 0) and replies to u's topic or course comments (type 1); "time" is ms */
	private static List<Map<String, Object>> replies(Store st, Store.User u) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : st.table("topicComments")) {
			Map<String, Object> topic = TopicModule.topic(st, r.get("topicId"));
			boolean toMe = r.get("toUid") != null && SocialModule.id(r, "toUid") == u.id;
			boolean onMine = r.get("toUid") == null && topic != null && SocialModule.id(topic, "uid") == u.id;
			if (SocialModule.id(r, "uid") != u.id && (toMe || onMine)) {
				Map<String, Object> replied = toMe ? find(st.table("topicComments"), "commentId", r.get("replyCommentId")) : topic;
				rows.add(reply(st, u, r.get("commentId"), r.get("uid"), r, toMe ? "1" : "0",
						replied == null ? null : replied.get("content"), "topic://" + r.get("topicId")));
			}
		}
		for (Map<String, Object> r : st.table("courseComments")) {
			if (r.get("toUid") != null && SocialModule.id(r, "toUid") == u.id && SocialModule.id(r, "userId") != u.id) {
				Map<String, Object> replied = find(st.table("courseComments"), "id", r.get("commentId"));
				rows.add(reply(st, u, r.get("id"), r.get("userId"), r, "1", replied == null ? null : replied.get("content"),
						"course://" + r.get("microId")));
			}
		}
		rows.removeIf(r -> r == null);
		return rows;
	}

	private static Map<String, Object> reply(Store st, Store.User u, Object id, Object from, Map<String, Object> r, String type,
			Object content, String url) {
		if (hidden(st, u, "reply", id)) {
			return null;
		}
		Store.User by = st.user(from);
		return map("id", String.valueOf(id), "url", url, "userId", String.valueOf(by.id), "nickname", by.nickname,
				"replyContent", r.get("audio") == null ? r.get("content") : null, "audioSize", r.get("audioSize") == null ? null
						: String.valueOf(r.get("audioSize")), "type", type, "content", content, "time", r.get("createtime"));
	}

	/** system notices: who began to follow u */
	private static List<Map<String, Object>> notices(Store st, Store.User u) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : SocialModule.rows(st, "follows", "attenId", u.id)) {
			Store.User by = st.user(f.get("userId"));
			String id = String.valueOf(f.get("createtime"));
			if (by != null && !hidden(st, u, "inform", id)) {
				rows.add(map("infoId", id, "topicId", id, "createtime", f.get("createtime"), "title", "新的粉丝",
						"content", by.nickname + " 关注了你", "url", "space://" + by.id));
			}
		}
		return rows;
	}

	private static Map<String, Object> find(List<Map<String, Object>> rows, String field, Object value) {
		List<Map<String, Object>> r = CourseModule.where(rows, field, value);
		return value == null || r.isEmpty() ? null : r.get(0);
	}

	private static Long newest(List<Map<String, Object>> rows, String field) {
		Long max = null;
		for (Map<String, Object> r : rows) {
			long t = ((Number) r.get(field)).longValue();
			max = max == null || t > max ? t : max;
		}
		return max;
	}
}
