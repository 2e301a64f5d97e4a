// Stand-in for the px backend server: courses, micro-lectures, teachers, course comments, appraisals, enshrine (course/, mobile/course, mobile/courseApprise, mobile/weicourse, microlecture/).
package com.zenvavan.px.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Seed "courseSorts" [{id, pid (0 = top), schoolId, name, sortType "0" leaf / "1" branch}], "teachers" [{id, nickname,
 * schoolId, signature, szcode (city), typeName, subjectName, createtime}] (users too), "courses" [{id, userId (owner), schoolId, sortId, title, price, describe,
 * cover, createtime}], "micros" [{id, courseId (0 = none), userId, schoolId, sortId, title, describe (html), lable, cover,
 * price, type "1" video / "2" image / "3" audio / "4" file, video, image, isExercis, isAnalyze, viewCount, createtime}],
 * "schoolInfo" [{schoolId, typeName, isSigned, phone, address, describe, latitude, longitude}].
 * Table "courseComments": id, microId, userId, content, audio, audioSize, toUid, commentId (replied question), createtime (ms).
 * Table "apprises": id, courseId, userId, type 0 good / 1 medium / 2 bad, content, addContent, replyContent, createtime (ms).
 * Table "microViews": microId, userId, time (ms): one per getChildInfo.
 */
public class CourseModule {

	static void register(StandInServer s) {
		s.route("/pxs/base/base/newSort.htm", c -> {
			String pid = c.p("pid") == null ? "0" : c.p("pid");
			Object school = HomeModule.school(c.store, c.p("sid"), c.meOrNull()).get("id");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> sort : c.store.seed("courseSorts")) {
				if (pid.equals(String.valueOf(sort.get("pid"))) && (!"0".equals(pid) || school.equals(sort.get("schoolId")))) {
					rows.add(StandInServer.map("id", String.valueOf(sort.get("id")), "name", sort.get("name"), "sortType", sort.get("sortType")));
				}
			}
			return StandInServer.ok("type", "1", "data", c.page(rows));
		});
		s.route("/pxs/mobile/course/getCourseList.htm", c -> {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> course : c.timePage(where(c.store.seed("courses"), "userId", c.p("uid")), "createtime")) {
				data.add(StandInServer.map("long_id", String.valueOf(course.get("id")), "cid", String.valueOf(course.get("id")),
						"title", course.get("title"), "describe", course.get("describe"), "cover", course.get("cover"),
						"price", course.get("price"), "time", course.get("createtime")));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/microlecture/findCourseInfoByCId.htm", c -> searchRows(c, where(c.store.seed("micros"), "courseId", c.p("cid"))));
		s.route("/pxs/microlecture/findCourseInfoByUserId.htm", c -> searchRows(c, where(c.store.seed("micros"), "userId", c.p("uid"))));
		s.route("/pxs/mobile/weicourse/findListByCourseId.htm", c -> {
			Map<String, Object> course = c.store.seedById("courses", c.p("courseId"));
			if (course == null) {
				return StandInServer.fail("课程不存在");
			}
			Store.User me = c.meOrNull();
			boolean paid = me != null && OrderModule.paid(c.store, me.id, course.get("id"));
			List<Map<String, Object>> micros = where(c.store.seed("micros"), "courseId", course.get("id"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : micros) {
				if (c.p("name") == null || String.valueOf(m.get("title")).contains(c.p("name"))) {
					rows.add(m);
				}
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : c.timePage(rows, "createtime")) {
				data.add(StandInServer.map("id", String.valueOf(m.get("id")), "bmchId", String.valueOf(m.get("id")), "bmchTime", m.get("createtime"),
						"bmchTitle", m.get("title"), "bmchCover", m.get("cover"), "bmchLable", m.get("lable"), "bmchDescribe", m.get("describe"),
						"nickname", nickname(c.store, m.get("userId")), "bmchPrice", m.get("price"), "int_is_type", m.get("type"),
						"state", canLearn(c.store, me, m) ? "1" : "0"));
			}
			return StandInServer.ok("payStatus", paid ? "1" : "0", "buinId", String.valueOf(course.get("userId")), "icon", course.get("cover"),
					"title", course.get("title"), "price", course.get("price"), "describe", course.get("describe"),
					"lesson", String.valueOf(micros.size()), "nickname", nickname(c.store, course.get("userId")), "type", "1", "data", data);
		});
		s.route("/pxs/mobile/weicourse/getChildInfo.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> m = c.store.seedById("micros", c.p("wcId"));
			if (m == null) {
				return StandInServer.fail("该课程已删除");
			}
			if (!canLearn(c.store, me, m)) {
				return StandInServer.fail("请先购买该课程");
			}
			c.store.table("microViews").add(StandInServer.map("microId", m.get("id"), "userId", me.id, "time", System.currentTimeMillis()));
			ExerciseModule.learn(c.store, me, m.get("id"));
			Map<String, Object> sort = c.store.seedById("courseSorts", m.get("sortId"));
			boolean video = "1".equals(m.get("type"));
			return StandInServer.ok("data", StandInServer.map("wcId", String.valueOf(m.get("id")), "userId", String.valueOf(m.get("userId")),
					"nickname", nickname(c.store, m.get("userId")), "title", m.get("title"), "describe", m.get("describe"),
					"cover", m.get("cover"), "image", video ? m.get("image") : null, "isExercis", m.get("isExercis"),
					"isAnalyze", m.get("isAnalyze"), "replyNum", String.valueOf(comments(c.store, m.get("id")).size()),
					"aviewNum", String.valueOf(views(c.store, m)), "filedescribe", null,
					"courseCount", String.valueOf(where(c.store.seed("micros"), "courseId", m.get("courseId")).size()),
					"img", m.get("cover"), "videoImg", video ? m.get("image") : null, "file", null, "audio", null,
					"bsorId", String.valueOf(m.get("sortId")), "bsorName", sort == null ? null : sort.get("name")));
		});
		s.route("/pxs/mobile/weicourse/weiCoursePlay.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> m = c.store.seedById("micros", c.p("courseId"));
			if (m == null || !canLearn(c.store, me, m)) {
				return StandInServer.fail("请先购买该课程");
			}
			String host = c.exchange.getRequestURI().getHost();
			return StandInServer.ok("androidUrl", m.get("video") == null || host == null ? null : "http://" + host + m.get("video"));
		});
		s.route("/pxs/microlecture/findHtmlCourseInfo.htm", c -> {
			Map<String, Object> m = c.store.seedById("micros", c.p("courseId"));
			if (m == null) {
				return StandInServer.ok("data", null);
			}
			Store.User me = c.meOrNull();
			Map<String, Object> course = c.store.seedById("courses", m.get("courseId"));
			Map<String, Object> school = c.store.seedById("schools", m.get("schoolId"));
			boolean paid = me != null && (OrderModule.paid(c.store, me.id, m.get("id")) || OrderModule.paid(c.store, me.id, m.get("courseId")));
			return StandInServer.ok("bschType", school == null ? "0" : school.get("isOfficial"), "data", StandInServer.map(
					"bmchId", String.valueOf(m.get("id")), "bcinId", String.valueOf(m.get("courseId")), "buinId", String.valueOf(m.get("userId")),
					"state", paid ? "1" : "0", "bmchPrice", m.get("price"), "bcinPrice", course == null ? "0" : course.get("price"),
					"bmchTitle", m.get("title"), "bcinTitle", course == null ? null : course.get("title"), "bmchCover", m.get("cover"),
					"bmchDescribe", m.get("describe"), "nickname", nickname(c.store, m.get("userId")),
					"bmchComments", String.valueOf(comments(c.store, m.get("id")).size()), "bmchViewcount", String.valueOf(views(c.store, m)),
					"bmchLable", m.get("lable"), "int_is_type", m.get("type")));
		});
		s.route("/pxs/course/CourseController/getCourseList.htm", c -> {
			List<Map<String, Object>> rows = c.store.seed("micros");
			if (c.p("typeId") != null) {
				rows = where(rows, "sortId", c.p("typeId"));
			}
			if (c.p("schoolId") != null) {
				rows = where(rows, "schoolId", c.p("schoolId"));
			}
			return StandInServer.ok("data", microRows(c.store, c.timePage(rows, "createtime")));
		});
		s.route("/pxs/course/CourseController/getCourseHot.htm", c -> {
			final Store st = c.store;
			List<Map<String, Object>> rank = new ArrayList<Map<String, Object>>(st.seed("micros"));
			Collections.sort(rank, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return Long.compare(views(st, b), views(st, a));
				}
			});
			int at = -1;
			for (int i = 0; i < rank.size(); i++) {
				if (String.valueOf(rank.get(i).get("createtime")).equals(c.p("time"))) {
					at = i;
				}
			}
			int results = c.p("results") == null ? 10 : Integer.parseInt(c.p("results"));
			List<Map<String, Object>> page;
			if ("2".equals(c.p("direction"))) {
				page = new ArrayList<Map<String, Object>>(rank.subList(at < 0 ? 0 : Math.max(0, at - results), at < 0 ? Math.min(results, rank.size()) : at));
				Collections.reverse(page);
			} else {
				page = rank.subList(at + 1, Math.min(rank.size(), at + 1 + results));
			}
			return StandInServer.ok("data", microRows(st, page));
		});
		s.route("/pxs/course/CourseController/addCourseReprint.htm", c -> reprint(c, c.store.seedById("courses", c.p("courseId")), "class://"));
		s.route("/pxs/course/CourseController/addWkcReprint.htm", c -> reprint(c, c.store.seedById("micros", c.p("courseId")), "course://"));
		s.route("/pxs/course/CourseCommentController/getCommentList.htm", c -> {
			Map<String, Object> m = c.store.seedById("micros", c.p("courseId"));
			List<Map<String, Object>> all = comments(c.store, c.p("courseId"));
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row : c.timePage(all, "createtime")) {
				Store.User to = c.store.user(row.get("toUid"));
				data.add(StandInServer.map("commentId", String.valueOf(row.get("id")), "uid", String.valueOf(row.get("userId")),
						"userId", String.valueOf(row.get("userId")), "nickname", nickname(c.store, row.get("userId")),
						"content", row.get("content"), "audio", row.get("audio"), "audioSize", row.get("audioSize"),
						"toUid", row.get("toUid") == null ? null : String.valueOf(row.get("toUid")), "toNickname", to == null ? null : to.nickname,
						"createtime", time(row.get("createtime"))));
			}
			return StandInServer.ok("data", data, "commentNum", String.valueOf(all.size()), "aviewNum", m == null ? "0" : String.valueOf(views(c.store, m)));
		});
		s.route("/pxs/course/CourseCommentController/addCourseComment.htm", c -> comment(c, null));
		s.route("/pxs/course/CourseCommentController/addCommentReply.htm", c -> comment(c, c.p("commentId")));
		s.route("/pxs/course/CourseCommentController/deleteCourseComment.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> row = null;
			for (Map<String, Object> r : c.store.table("courseComments")) {
				if (String.valueOf(r.get("id")).equals(c.p("commentId"))) {
					row = r;
				}
			}
			if (row == null || (Long) row.get("userId") != me.id) {
				return StandInServer.fail("只能删除自己的评论");
			}
			c.store.table("courseComments").remove(row);
			return StandInServer.ok("info", "删除成功");
		});
		s.route("/pxs/mobile/courseApprise/isApprise.htm", c -> {
			Map<String, Object> a = apprise(c.store, c.me(), c.p("cid"));
			return StandInServer.ok("type", a == null ? "0" : a.get("addContent") == null ? "1" : "2");
		});
		s.route("/pxs/mobile/courseApprise/getAppriseList.htm", c -> {
			List<Map<String, Object>> all = where(c.store.table("apprises"), "courseId", c.p("cid"));
			int[] counts = new int[3];
			for (Map<String, Object> a : all) {
				counts[(Integer) a.get("type")]++;
			}
			String type = c.p("type") == null ? "0" : c.p("type");
			List<Map<String, Object>> rows = "0".equals(type) ? all : where(all, "type", Integer.parseInt(type) - 1);
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : c.timePage(rows, "createtime")) {
				data.add(StandInServer.map("id", String.valueOf(a.get("id")), "caId", String.valueOf(a.get("id")),
						"buinId", String.valueOf(a.get("userId")), "nickname", nickname(c.store, a.get("userId")),
						"ctime", time(a.get("createtime")), "content", a.get("content"), "addContent", a.get("addContent"),
						"replyContent", a.get("replyContent")));
			}
			return StandInServer.ok("data", data, "dataNum", StandInServer.map("appraiseNum", String.valueOf(all.size()),
					"goodNum", String.valueOf(counts[0]), "middleNum", String.valueOf(counts[1]), "badNum", String.valueOf(counts[2])));
		});
		s.route("/pxs/mobile/courseApprise/addApprise.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> course = c.store.seedById("courses", c.p("cid"));
			if (course == null) {
				return StandInServer.fail("课程不存在");
			}
			if (OrderModule.number(course.get("price")) > 0 && !OrderModule.paid(c.store, me.id, course.get("id"))) {
				return StandInServer.fail("购买后才能发表评价");
			}
			if (apprise(c.store, me, c.p("cid")) != null) {
				return StandInServer.fail("你已经评价过该课程");
			}
			c.store.table("apprises").add(StandInServer.map("id", c.store.nextId(), "courseId", course.get("id"), "userId", me.id,
					"type", Integer.parseInt(c.p("type")), "content", c.p("content"), "addContent", null, "replyContent", null,
					"createtime", System.currentTimeMillis()));
			return StandInServer.ok("info", "评价成功");
		});
		s.route("/pxs/mobile/courseApprise/addChaseApprise.htm", c -> {
			Map<String, Object> a = apprise(c.store, c.me(), c.p("cid"));
			if (a == null || a.get("addContent") != null) {
				return StandInServer.fail("不能追加评价");
			}
			a.put("addContent", c.p("content"));
			return StandInServer.ok("info", "追加评价成功");
		});
		s.route("/pxs/mobile/courseApprise/addAppriseReply.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> a = null;
			for (Map<String, Object> row : c.store.table("apprises")) {
				if (String.valueOf(row.get("id")).equals(c.p("caId"))) {
					a = row;
				}
			}
			Map<String, Object> course = a == null ? null : c.store.seedById("courses", a.get("courseId"));
			if (course == null || !String.valueOf(me.id).equals(String.valueOf(course.get("userId")))) {
				return StandInServer.fail("只有课程提供者可以回复");
			}
			a.put("replyContent", c.p("content"));
			return StandInServer.ok("info", "回复成功");
		});
		s.route("/pxs/school/School/getSchoolTeacher.htm", c -> {
			Object school = HomeModule.school(c.store, c.p("sid"), c.meOrNull()).get("id");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : where(c.store.seed("teachers"), "schoolId", school)) {
				if ((c.p("teacherName") == null || String.valueOf(t.get("nickname")).contains(c.p("teacherName").trim()))
						&& (c.p("szcode") == null || "0".equals(c.p("szcode")) || c.p("szcode").equals(t.get("szcode")))
						&& (c.p("typeName") == null || c.p("typeName").equals(t.get("typeName")))
						&& (c.p("subjectName") == null || c.p("subjectName").equals(t.get("subjectName")))) {
					rows.add(t);
				}
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : c.timePage(rows, "createtime")) {
				data.add(StandInServer.map("id", String.valueOf(t.get("id")), "buinId", String.valueOf(t.get("id")), "createtime", t.get("createtime"),
						"nickname", t.get("nickname"), "signature", t.get("signature"),
						"courseCount", String.valueOf(where(c.store.seed("courses"), "userId", t.get("id")).size())));
			}
			return StandInServer.ok("data", data);
		});
	}

	/** the row of micro-lecture m in the search index's shape (searchcourse, findCourseInfoByCId, findCourseInfoByUserId) */
	static Map<String, Object> searchRow(Store st, Map<String, Object> m) {
		Map<String, Object> course = st.seedById("courses", m.get("courseId"));
		Object type = m.get("type");
		return StandInServer.map("id", String.valueOf(m.get("id")), "long_id", String.valueOf(m.get("id")),
				"long_bcin_id", String.valueOf(m.get("courseId")), "text_title", m.get("title"),
				"string_bcin_title", course == null ? null : course.get("title"), "text_uname", nickname(st, m.get("userId")),
				"string_cover", m.get("cover"), "text_lable", m.get("lable"), "string_price", m.get("price"),
				"string_price_t", course == null ? "0" : course.get("price"), "int_is_video", "1".equals(type) ? "1" : "0",
				"int_is_img", "2".equals(type) ? "1" : "0", "int_is_audio", "3".equals(type) ? "1" : "0",
				"int_is_file", "4".equals(type) ? "1" : "0", "string_time", String.valueOf(m.get("createtime")));
	}

	/** free, bought (the micro-lecture or its course), or one's own */
	static boolean canLearn(Store st, Store.User me, Map<String, Object> m) {
		return OrderModule.number(m.get("price")) <= 0 || me != null && (String.valueOf(me.id).equals(String.valueOf(m.get("userId")))
				|| OrderModule.paid(st, me.id, m.get("id")) || OrderModule.paid(st, me.id, m.get("courseId")));
	}

	private static Map<String, Object> searchRows(Call c, List<Map<String, Object>> micros) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : c.timePage(micros, "createtime")) {
			data.add(searchRow(c.store, m));
		}
		return StandInServer.ok("data", data);
	}

	private static List<Map<String, Object>> microRows(Store st, List<Map<String, Object>> micros) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : micros) {
			data.add(StandInServer.map("courseId", String.valueOf(m.get("id")), "createtime", m.get("createtime"), "title", m.get("title"),
					"cover", m.get("cover"), "nickname", nickname(st, m.get("userId")), "lable", m.get("lable"), "price", m.get("price"),
					"int_is_type", m.get("type")));
		}
		return data;
	}

	/** a topic on my space (TopicModule's "topics") that links to the course or micro-lecture */
	private static Map<String, Object> reprint(Call c, Map<String, Object> item, String scheme) {
		Store.User me = c.me();
		if (item == null) {
			return StandInServer.fail("该课程已删除");
		}
		c.store.table("topics").add(StandInServer.map("topicId", c.store.nextId(), "uid", me.id, "content", item.get("title"),
				"url", scheme + item.get("id"), "createtime", SocialModule.stamp()));
		return StandInServer.ok("info", "分享成功");
	}

	private static Map<String, Object> comment(Call c, String commentId) {
		Store.User me = c.me();
		Map<String, Object> m = c.store.seedById("micros", c.p("courseId"));
		if (m == null) {
			return StandInServer.fail("该课程已删除");
		}
		byte[] audio = c.file("audio");
		if (audio == null && c.p("content") == null) {
			return StandInServer.fail("请输入数据。");
		}
		c.store.table("courseComments").add(StandInServer.map("id", c.store.nextId(), "microId", m.get("id"), "userId", me.id,
				"content", c.p("content"), "audio", audio == null ? null : c.store.upload("audio", audio, c.fileName("audio")),
				"audioSize", c.p("audioSize"), "toUid", commentId == null ? null : Long.valueOf(c.p("toUid")), "commentId", commentId,
				"createtime", System.currentTimeMillis()));
		return StandInServer.ok("info", "操作成功");
	}

	private static Map<String, Object> apprise(Store st, Store.User me, String courseId) {
		for (Map<String, Object> a : where(st.table("apprises"), "courseId", courseId)) {
			if ((Long) a.get("userId") == me.id) {
				return a;
			}
		}
		return null;
	}

	private static List<Map<String, Object>> comments(Store st, Object microId) {
		return where(st.table("courseComments"), "microId", microId);
	}

	private static long views(Store st, Map<String, Object> m) {
		return ((Number) m.get("viewCount")).longValue() + where(st.table("microViews"), "microId", m.get("id")).size();
	}

	private static String nickname(Store st, Object userId) {
		Store.User u = st.user(userId);
		return u == null ? null : u.nickname;
	}

	/** rows whose field equals value (compared as strings) */
	static List<Map<String, Object>> where(List<Map<String, Object>> rows, String field, Object value) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (String.valueOf(row.get(field)).equals(String.valueOf(value))) {
				r.add(row);
			}
		}
		return r;
	}

	private static String time(Object ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(((Number) ms).longValue());
	}
}
