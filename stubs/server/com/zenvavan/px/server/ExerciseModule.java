// Stand-in for the px backend server: exercises and answers (mobile/exercis), learning records and a course's exercise list (microlecture).
package com.zenvavan.px.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Seed "exerciseSets": [{microId, createtime, items: [{xtId, num, img, isRadio "0"/"1", count, result "a"/"ac",
 * analysis: {id, type "1" video / "0" image, video, img} | null}]}], one set per micro-lecture.
 * Table "answers": id, userId, microId, courseId, right (correct answers), answered, createtime (ms); one per user and micro-lecture.
 * Table "learnt": id, userId, microId, learnTime (ms); one per user and micro-lecture, from answering and from learn().
 */
public class ExerciseModule {

	static void register(StandInServer s) {
		s.route("/pxs/mobile/exercis/exercisList.htm", c -> {
			c.me();
			Map<String, Object> micro = OrderModule.micro(c.store, c.p("cid"));
			if (micro == null) {
				return StandInServer.fail("微课不存在");
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> x : items(c.store, c.p("cid"))) {
				data.add(StandInServer.map("xtId", String.valueOf(x.get("xtId")), "xtImg", x.get("img"), "xtIsradio", x.get("isRadio"),
						"xtAscount", String.valueOf(x.get("count")), "xtResult", x.get("result")));
			}
			Store.User teacher = c.store.user(micro.get(OrderModule.OWNER));
			return StandInServer.ok("bmchCover", micro.get(OrderModule.COVER), "buinNickname", teacher == null ? "" : teacher.nickname,
					"data", data);
		});
		s.route("/pxs/mobile/exercis/anwserExercis.htm", c -> {
			Store.User me = c.me();
			String microId = c.p("wcId");
			Map<String, Object> micro = OrderModule.micro(c.store, microId);
			List<Map<String, Object>> items = items(c.store, microId);
			if (micro == null || items.isEmpty()) {
				return StandInServer.fail("该微课没有习题");
			}
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> answers = new ObjectMapper().readValue(c.p("jsonData"), List.class);
			int right = 0;
			for (Map<String, Object> a : answers) {
				Map<String, Object> x = item(c.store, a.get("xtId"));
				if (x != null && sorted(x.get("result")).equals(sorted(a.get("anwser")))) {
					right++;
				}
			}
			long now = System.currentTimeMillis();
			Map<String, Object> row = mine(c.store.table("answers"), me, microId);
			if (row == null) {
				row = StandInServer.map("id", c.store.nextId(), "userId", me.id, "microId", microId);
				c.store.table("answers").add(row);
			}
			row.put("courseId", String.valueOf(micro.get(OrderModule.COURSE)));
			row.put("right", right);
			row.put("answered", answers.size());
			row.put("createtime", now);
			learn(c.store, me, microId);
			return StandInServer.ok("info", "答对" + right + "题，共" + items.size() + "题", "correct", percent(right, answers.size()));
		});
		s.route("/pxs/mobile/exercis/anwserList.htm", c -> {
			c.me();
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> x : items(c.store, c.p("wcId"))) {
				@SuppressWarnings("unchecked")
				Map<String, Object> analysis = (Map<String, Object>) x.get("analysis");
				data.add(StandInServer.map("xtId", String.valueOf(x.get("xtId")), "xtNum", String.valueOf(x.get("num")),
						"xtResult", String.valueOf(x.get("result")).toUpperCase(), "jxId", analysis == null ? "0" : String.valueOf(analysis.get("id"))));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/mobile/exercis/playAnalyze.htm", c -> {
			c.me();
			Map<String, Object> x = item(c.store, c.p("xtId"));
			@SuppressWarnings("unchecked")
			Map<String, Object> analysis = x == null ? null : (Map<String, Object>) x.get("analysis");
			if (analysis == null) {
				return StandInServer.fail("该习题暂无解析");
			}
			Object video = analysis.get("video");
			return StandInServer.ok("type", analysis.get("type"), "androidUrl", video == null ? null : "http://" + c.exchange.getRequestHeaders().getFirst("Host") + video,
					"imgUrl", analysis.get("img"));
		});
		s.route("/pxs/mobile/exercis/myAnwserList.htm", c -> {
			Store.User me = c.me();
			Map<String, Map<String, Object>> courses = new LinkedHashMap<String, Map<String, Object>>();
			for (Map<String, Object> a : c.store.table("answers")) {
				Map<String, Object> course = OrderModule.course(c.store, a.get("courseId"));
				if (me.id != (Long) a.get("userId") || course == null) {
					continue;
				}
				Map<String, Object> row = courses.get(a.get("courseId"));
				if (row == null) {
					row = StandInServer.map("courseId", a.get("courseId"), "right", 0, "answered", 0, "ms", 0L);
					courses.put((String) a.get("courseId"), row);
				}
				row.put("right", (Integer) row.get("right") + (Integer) a.get("right"));
				row.put("answered", (Integer) row.get("answered") + (Integer) a.get("answered"));
				row.put("ms", Math.max((Long) row.get("ms"), (Long) a.get("createtime")));
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row : c.timePage(new ArrayList<Map<String, Object>>(courses.values()), "ms")) {
				String courseId = (String) row.get("courseId");
				Map<String, Object> course = OrderModule.course(c.store, courseId);
				int total = 0;
				for (Map<String, Object> m : micros(c.store, courseId)) {
					total += items(c.store, m.get("id")).size();
				}
				Store.User teacher = c.store.user(course.get(OrderModule.OWNER));
				int answered = (Integer) row.get("answered");
				data.add(StandInServer.map("id", courseId, "courseId", courseId, "courseTime", OrderModule.time(row.get("ms")),
						"courseCover", course.get(OrderModule.COVER), "courseTitle", String.valueOf(course.get(OrderModule.TITLE)),
						"courseTeacher", teacher == null ? "" : teacher.nickname, "type", "1",
						"correct", percent((Integer) row.get("right"), answered), "complete", percent(answered, total)));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/mobile/exercis/myAnwserListByCid.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> course = OrderModule.course(c.store, c.p("cid"));
			if (course == null) {
				return StandInServer.fail("课程不存在");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : c.store.table("answers")) {
				if (me.id == (Long) a.get("userId") && a.get("courseId").equals(c.p("cid"))) {
					rows.add(a);
				}
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : c.timePage(rows, "createtime")) {
				Map<String, Object> micro = OrderModule.micro(c.store, a.get("microId"));
				data.add(StandInServer.map("id", String.valueOf(a.get("id")), "microId", a.get("microId"), "microTime", OrderModule.time(a.get("createtime")),
						"microCover", micro.get(OrderModule.COVER), "microTitle", micro.get(OrderModule.TITLE), "type", "1",
						"correct", percent((Integer) a.get("right"), (Integer) a.get("answered"))));
			}
			Store.User teacher = c.store.user(course.get(OrderModule.OWNER));
			return StandInServer.ok("courseCover", course.get(OrderModule.COVER), "courseTitle", course.get(OrderModule.TITLE),
					"courseTeacher", teacher == null ? "" : teacher.nickname, "data", data);
		});
		s.route("/pxs/microlecture/findHtmlProblemList.htm", c -> {
			c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : micros(c.store, c.p("courseId"))) {
				Map<String, Object> set = c.store.seedFind("exerciseSets", "microId", m.get("id"));
				if (set != null) {
					rows.add(StandInServer.map("bmchId", String.valueOf(m.get("id")), "bmchTitle", m.get(OrderModule.TITLE),
							"ms", Call.parseTime((String) set.get("createtime"))));
				}
			}
			List<Map<String, Object>> data = c.timePage(rows, "ms");
			for (Map<String, Object> row : data) {
				row.put("bpinCreatetime", OrderModule.time(row.remove("ms")));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/microlecture/findLearntList.htm", c -> {
			Store.User me = c.me();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> l : c.store.table("learnt")) {
				if (me.id == (Long) l.get("userId")) {
					rows.add(l);
				}
			}
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> l : c.timePage(rows, "learnTime")) {
				Map<String, Object> micro = OrderModule.micro(c.store, l.get("microId"));
				Store.User teacher = c.store.user(micro.get(OrderModule.OWNER));
				data.add(StandInServer.map("id", String.valueOf(l.get("id")), "microId", l.get("microId"), "learnTime", OrderModule.time(l.get("learnTime")),
						"title", micro.get(OrderModule.TITLE), "cover", micro.get(OrderModule.COVER), "nickname", teacher == null ? "" : teacher.nickname));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/microlecture/delLearnt.htm", c -> {
			Store.User me = c.me();
			boolean all = "1".equals(c.p("type"));
			boolean found = c.store.table("learnt").removeIf(
					l -> me.id == (Long) l.get("userId") && (all || String.valueOf(l.get("id")).equals(c.p("id"))));
			return found || all ? StandInServer.ok("info", "删除成功") : StandInServer.fail("学习记录不存在");
		});
	}

	/** a learning record of user u for the micro-lecture: new, or its time moved to now */
	public static void learn(Store st, Store.User u, Object microId) {
		Map<String, Object> row = mine(st.table("learnt"), u, microId);
		if (row == null) {
			row = StandInServer.map("id", st.nextId(), "userId", u.id, "microId", String.valueOf(microId));
			st.table("learnt").add(row);
		}
		row.put("learnTime", System.currentTimeMillis());
	}

	private static Map<String, Object> mine(List<Map<String, Object>> table, Store.User u, Object microId) {
		for (Map<String, Object> row : table) {
			if (u.id == (Long) row.get("userId") && String.valueOf(microId).equals(row.get("microId"))) {
				return row;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> items(Store st, Object microId) {
		Map<String, Object> set = st.seedFind("exerciseSets", "microId", microId);
		return set == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) set.get("items");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(Store st, Object xtId) {
		for (Map<String, Object> set : st.seed("exerciseSets")) {
			for (Map<String, Object> x : (List<Map<String, Object>>) set.get("items")) {
				if (String.valueOf(x.get("xtId")).equals(String.valueOf(xtId))) {
					return x;
				}
			}
		}
		return null;
	}

	/** the seeded micro-lectures of a course */
	private static List<Map<String, Object>> micros(Store st, Object courseId) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : st.seed("micros")) {
			if (String.valueOf(m.get(OrderModule.COURSE)).equals(String.valueOf(courseId))) {
				r.add(m);
			}
		}
		return r;
	}

	private static String sorted(Object answer) {
		char[] c = String.valueOf(answer).toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	private static String percent(int part, int whole) {
		return String.valueOf(whole == 0 ? 0 : part * 100 / whole);
	}
}
