// Stand-in for the px backend server: search, schools, areas and front helpers (search/, school/, sys/area, front/).
package com.zenvavan.px.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Seed: "cities" [{id, name}], "areas" [{szcode, data:[{name, list:[{name}]}]}], "schoolTypes" [{name, list:[{name}]}],
 * "classTypes"/"subjects" [{name}], "activationCodes" [{code, schoolId}], schools with "schoolInfo" (CourseModule's).
 * Table "userSchool" {userId, schoolId, createtime}: the schools a user joined (HomeModule reads it too).
 * Store.User.more "schoolCode": the captcha of the user's last schoolCode.htm, checked by addUserSchool.
 */
public class SearchModule {

	static void register(StandInServer s) {
		s.route("/pxs/search/course/searchcourse.htm", c -> {
			String lable = c.p("lable"), lecturer = c.p("lecturer"), city = c.p("city");
			String sid = c.p("sid") == null ? null : c.p("sid").trim();
			boolean knownSchool = c.store.seedById("schools", sid) != null;
			List<Map<String, Object>> micros = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : c.store.seed("micros")) {
				Map<String, Object> course = c.store.seedById("courses", m.get("courseId"));
				Map<String, Object> info = c.store.seedFind("schoolInfo", "schoolId", m.get("schoolId"));
				Store.User teacher = c.store.user(m.get("userId"));
				if ((lable == null || has(m.get("title"), lable) || has(m.get("lable"), lable) || course != null && has(course.get("title"), lable))
						&& (lecturer == null || teacher != null && has(teacher.nickname, lecturer))
						&& (!knownSchool || sid.equals(String.valueOf(m.get("schoolId"))))
						&& (city == null || info != null && has(info.get("address"), city))) {
					micros.add(m);
				}
			}
			final String order = c.p("ordertype") == null ? "0" : c.p("ordertype");
			final Store st = c.store;
			Collections.sort(micros, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					switch (order) {
					case "1": return Long.compare(views(st, b), views(st, a));
					case "2": return Long.compare(views(st, a), views(st, b));
					case "3": return Double.compare(OrderModule.number(b.get("price")), OrderModule.number(a.get("price")));
					case "4": return Double.compare(OrderModule.number(a.get("price")), OrderModule.number(b.get("price")));
					default: return Long.compare(((Number) b.get("createtime")).longValue(), ((Number) a.get("createtime")).longValue());
					}
				}
			});
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : c.page(micros)) {
				data.add(CourseModule.searchRow(c.store, m));
			}
			return StandInServer.ok("data", data);
		});
		s.route("/pxs/search/course/searchschool.htm", c -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> school : c.store.seed("schools")) {
				Map<String, Object> info = c.store.seedFind("schoolInfo", "schoolId", school.get("id"));
				rows.add(StandInServer.map("long_id", String.valueOf(school.get("id")), "schoolId", String.valueOf(school.get("id")),
						"schoolName", school.get("name"), "typeName", info == null ? null : info.get("typeName"),
						"range", info == null ? null : metres(c, info.get("longitude"), info.get("latitude"))));
			}
			return StandInServer.ok("data", c.page(nearest(c, rows)));
		});
		s.route("/pxs/search/course/searchtopic.htm", c -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : c.store.table("topics")) {
				if (t.get("content") != null && (c.p("keywords") == null || has(t.get("content"), c.p("keywords")))) {
					Store.User u = c.store.user(t.get("uid"));
					rows.add(0, StandInServer.map("long_id", String.valueOf(t.get("topicId")), "topicId", String.valueOf(t.get("topicId")),
							"topicUserId", String.valueOf(u.id), "topicUserName", u.nickname, "topicContent", t.get("content"),
							"range", metres(c, t.get("longitude"), t.get("latitude"))));
				}
			}
			return StandInServer.ok("data", c.page(nearest(c, rows)));
		});
		s.route("/pxs/search/course/searchgroups.htm", c -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : c.store.table("chatGroups")) {
				if (Long.valueOf(0).equals(g.get("bigUid"))
						&& (c.p("keywords") == null || has(g.get("name"), c.p("keywords")) || has(g.get("intro"), c.p("keywords")))) {
					String m = metres(c, g.get("longitude"), g.get("latitude"));
					rows.add(0, StandInServer.map("long_id", String.valueOf(g.get("id")), "groupName", g.get("name"),
							"count", String.valueOf(CourseModule.where(c.store.table("chatMembers"), "groupId", g.get("id")).size()),
							"groupDescribe", g.get("intro"), "range", m, "km", m == null ? null : String.format("%.3f", Double.parseDouble(m) / 1000)));
				}
			}
			List<Map<String, Object>> page = c.page(nearest(c, rows));
			for (Map<String, Object> row : page) {
				row.put("range", row.remove("km"));
			}
			return StandInServer.ok("data", page);
		});
		s.route("/pxs/search/course/searchuser.htm", c -> {
			Store.User me = c.meOrNull();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Store.User u : c.store.users.values()) {
				if (u.userType == 0 && u != me && (c.p("keywords") == null || has(u.nickname, c.p("keywords")))) {
					rows.add(StandInServer.map("long_id", String.valueOf(u.id), "userId", String.valueOf(u.id), "userName", u.nickname,
							"signature", u.signature, "range", metres(c, u.longitude, u.latitude)));
				}
			}
			return StandInServer.ok("data", c.page(nearest(c, rows)));
		});
		s.route("/pxs/search/course/lookschoolinfo.htm", c -> {
			Map<String, Object> school = c.store.seedById("schools", c.p("schoolId"));
			Map<String, Object> info = c.store.seedFind("schoolInfo", "schoolId", c.p("schoolId"));
			if (school == null || info == null) {
				return StandInServer.fail("机构不存在");
			}
			return StandInServer.ok("data", StandInServer.map("schoolId", String.valueOf(school.get("id")), "schoolName", school.get("name"),
					"typeName", info.get("typeName"), "isSigned", info.get("isSigned"), "phone", info.get("phone"),
					"address", info.get("address"), "describe", info.get("describe"), "latitude", info.get("latitude"),
					"longitude", info.get("longitude")));
		});
		s.route("/pxs/search/course/findschoolarea.htm", c -> {
			Map<String, Object> areas = c.store.seedFind("areas", "szcode", c.p("szcode"));
			if (areas == null) {
				return StandInServer.fail("该城市没有地区信息");
			}
			return StandInServer.ok("data", areas.get("data"));
		});
		s.route("/pxs/search/course/findschooltype.htm", c -> StandInServer.ok("data", c.store.seed("schoolTypes")));
		s.route("/pxs/front/apply/getUserId.htm", c -> {
			c.me();
			for (Store.User u : c.store.users.values()) {
				if (u.account != null && u.account.equals(c.p("account") == null ? null : c.p("account").trim())) {
					return StandInServer.ok("buinId", String.valueOf(u.id));
				}
			}
			return StandInServer.ok("buinId", "0");
		});
		s.route("/pxs/front/famous/getClassType.htm", c -> StandInServer.ok("data", c.store.seed("classTypes"),
				"dataSubject", c.store.seed("subjects")));
		s.route("/pxs/sys/area/city.htm", c -> StandInServer.ok("data", c.store.seed("cities")));
		s.route("/pxs/school/School/getUserSchoolList.htm", c -> StandInServer.ok("data", schools(c.store, c.me())));
		s.route("/pxs/school/UserSchool/delUserSchool.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> bound = binding(c.store, me, c.p("schoolId"));
			if (bound == null) {
				return StandInServer.fail("您没有加入该学校");
			}
			c.store.table("userSchool").remove(bound);
			return StandInServer.ok("info", "退出学校成功", "schList", schools(c.store, me));
		});
		s.route("/pxs/school/UserSchool/addUserSchool.htm", c -> {
			Store.User me = c.me();
			if (c.p("chm") == null || !c.p("chm").equals(me.more.get("schoolCode"))) {
				return StandInServer.fail("验证码错误");
			}
			Map<String, Object> code = c.store.seedFind("activationCodes", "code", c.p("activationCode"));
			if (code == null) {
				return StandInServer.fail("绑定码不正确");
			}
			if (binding(c.store, me, code.get("schoolId")) != null) {
				return StandInServer.fail("您已经加入了该学校");
			}
			c.store.table("userSchool").add(StandInServer.map("userId", me.id, "schoolId", ((Number) code.get("schoolId")).longValue(),
					"createtime", System.currentTimeMillis()));
			return StandInServer.ok("info", "成功加入" + c.store.seedById("schools", code.get("schoolId")).get("name"));
		});
		s.route("/pxs/school/UserSchool/schoolCode.htm", c -> {
			String code = String.valueOf(1000 + new Random().nextInt(9000));
			c.me().more.put("schoolCode", code);
			return captcha(code);
		});
	}

	/** the platform school, then the schools the user joined */
	static List<Map<String, Object>> schools(Store st, Store.User me) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		List<Object> ids = new ArrayList<Object>();
		ids.add(st.seed("schools").get(0).get("id"));
		for (Map<String, Object> row : CourseModule.where(st.table("userSchool"), "userId", me.id)) {
			ids.add(row.get("schoolId"));
		}
		for (Object id : ids) {
			Map<String, Object> school = st.seedById("schools", id);
			rows.add(StandInServer.map("schoolId", String.valueOf(school.get("id")), "schoolName", school.get("name"),
					"isOfficial", school.get("isOfficial")));
		}
		return rows;
	}

	private static Map<String, Object> binding(Store st, Store.User me, Object schoolId) {
		for (Map<String, Object> row : CourseModule.where(st.table("userSchool"), "userId", me.id)) {
			if (String.valueOf(row.get("schoolId")).equals(String.valueOf(schoolId).trim())) {
				return row;
			}
		}
		return null;
	}

	private static boolean has(Object text, String key) {
		return text != null && String.valueOf(text).toLowerCase().contains(key.trim().toLowerCase());
	}

	private static long views(Store st, Map<String, Object> m) {
		return ((Number) m.get("viewCount")).longValue() + CourseModule.where(st.table("microViews"), "microId", m.get("id")).size();
	}

	/** "nearby" (searchType 1): the rows with a range, nearest first; otherwise all rows as they are */
	private static List<Map<String, Object>> nearest(Call c, List<Map<String, Object>> rows) {
		if (!"1".equals(c.p("searchType"))) {
			return rows;
		}
		List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (row.get("range") != null) {
				near.add(row);
			}
		}
		Collections.sort(near, (a, b) -> Double.compare(Double.parseDouble((String) a.get("range")), Double.parseDouble((String) b.get("range"))));
		return near;
	}

	/** metres from the request's longitude/latitude to the point, as "1234.0"; null if either is unknown */
	private static String metres(Call c, Object lon, Object lat) {
		Double lon1 = coordinate(c.p("longitude")), lat1 = coordinate(c.p("latitude")), lon2 = coordinate(lon), lat2 = coordinate(lat);
		if (lon1 == null || lat1 == null || lon2 == null || lat2 == null) {
			return null;
		}
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return String.valueOf((double) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
	}

	private static Double coordinate(Object v) {
		try {
			double d = Double.parseDouble(String.valueOf(v));
			return d == 0 ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** the 4-digit captcha code drawn as seven-segment digits into a grey PNG (the client sends the typed text back as chm) */
	private static byte[] captcha(String code) throws Exception {
		int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int[][] bars = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 }, { 0, 12, 2, 8 }, { 0, 2, 2, 8 }, { 2, 10, 8, 2 } };
		int w = 80, h = 30;
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			java.util.Arrays.fill(raw, y * (w + 1) + 1, (y + 1) * (w + 1), (byte) 0xFF);
		}
		for (int i = 0; i < 4; i++) {
			int digit = code.charAt(i) - '0';
			for (int b = 0; b < 7; b++) {
				for (int y = 0; (segments[digit] >> b & 1) != 0 && y < bars[b][3]; y++) {
					java.util.Arrays.fill(raw, (4 + bars[b][1] + y) * (w + 1) + 1 + 6 + i * 18 + bars[b][0],
							(4 + bars[b][1] + y) * (w + 1) + 1 + 6 + i * 18 + bars[b][0] + bars[b][2], (byte) 0x40);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 0).array());
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw);
		d.close();
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(type.getBytes("US-ASCII"));
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
