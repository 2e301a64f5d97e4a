// Stand-in for the px backend server: topics and their comments (topic/TopicController, topic/TopicCommentController).
// Table "topics": {topicId L, uid L (whose space shows it), content, topicImg "P1*P2" (big twin at P_big.jpg), topicVideo,
// topicVideoImg, topicAudio, extInfo, longitude, latitude, warnList List<Long>, createtime L, fromTopicId L (a reprint of),
// url (optional, else topic://id)};
// table "topicComments": {commentId L, topicId L, uid L, content, audio, audioSize, toUid L, replyCommentId L, createtime L}.
package com.zenvavan.px.server;

import static com.zenvavan.px.server.StandInServer.fail;
import static com.zenvavan.px.server.StandInServer.map;
import static com.zenvavan.px.server.StandInServer.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TopicModule {

	static void register(StandInServer s) {
		s.route("/pxs/topic/TopicController/addTopic.htm", c -> {
			Store.User me = c.me();
			List<String> imgs = new ArrayList<String>();
			List<byte[]> bigs = c.files("bigImgList");
			for (int i = 0; i < c.files("imgList").size(); i++) {
				imgs.add(picture(c.store, c.files("imgList").get(i), i < bigs.size() ? bigs.get(i) : null));
			}
			List<Long> warns = new ArrayList<Long>();
			for (String w : c.all("warnList")) {
				warns.add(Long.valueOf(w.trim()));
			}
			c.store.table("topics").add(map("topicId", c.store.nextId(), "uid", me.id, "content", c.p("content"),
					"topicImg", String.join("*", imgs), "topicAudio", upload(c, "audio"), "topicVideo", upload(c, "video"),
					"topicVideoImg", c.file("videoImg") == null ? null : picture(c.store, c.file("videoImg"), c.file("bigVideoImg")),
					"extInfo", c.p("extInfo"), "longitude", c.p("longitude"), "latitude", c.p("latitude"), "warnList", warns,
					"createtime", SocialModule.stamp()));
			return ok();
		});
		s.route("/pxs/topic/TopicController/getTopicList.htm", c -> {
			Store.User me = c.me();
			List<Long> uids = new ArrayList<Long>();
			if ("0".equals(c.p("type"))) {
				uids.add(me.id);
				for (Map<String, Object> f : SocialModule.rows(c.store, "follows", "userId", me.id)) {
					uids.add(SocialModule.id(f, "attenId"));
				}
				uids.addAll(SocialModule.friendIds(c.store, me.id));
			} else {
				uids.add(c.p("uid") == null ? me.id : Long.valueOf(c.p("uid")));
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : c.store.table("topics")) {
				if (uids.contains(SocialModule.id(t, "uid"))) {
					rows.add(row(c.store, t));
				}
			}
			return ok("data", c.timePage(rows, "createtime"));
		});
		s.route("/pxs/topic/TopicController/getShareTopicListByAndroid.htm", c -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : c.store.table("topics")) {
				rows.add(row(c.store, t));
			}
			return ok("data", c.timePage(rows, "createtime"));
		});
		s.route("/pxs/topic/TopicController/getTopicInfo.htm", c -> {
			Map<String, Object> t = topic(c.store, c.p("topicId"));
			if (t != null && t.get("fromTopicId") != null && topic(c.store, t.get("fromTopicId")) != null) {
				t = topic(c.store, t.get("fromTopicId"));
			}
			if (t == null) {
				return fail("话题不存在或已被删除");
			}
			return ok("data", row(c.store, t));
		});
		s.route("/pxs/topic/TopicController/addReprint.htm", c -> {
			Store.User me = c.me();
			Map<String, Object> t = topic(c.store, c.p("topicId"));
			if (t == null) {
				return fail("话题不存在或已被删除");
			}
			Object from = t.get("fromTopicId") != null ? t.get("fromTopicId") : t.get("topicId");
			c.store.table("topics").add(map("topicId", c.store.nextId(), "uid", me.id, "fromTopicId", from,
					"createtime", SocialModule.stamp()));
			return ok();
		});
		s.route("/pxs/topic/TopicController/deleteTopic.htm", c -> {
			Map<String, Object> t = topic(c.store, c.p("topicId"));
			if (t == null || SocialModule.id(t, "uid") != c.me().id) {
				return fail("只能删除自己的话题");
			}
			Object id = t.get("topicId");
			c.store.table("topics").removeIf(r -> r == t || id.equals(r.get("fromTopicId")));
			c.store.table("topicComments").removeIf(r -> id.equals(r.get("topicId")));
			return ok();
		});
		s.route("/pxs/topic/TopicCommentController/getTopicComment.htm", c -> {
			Map<String, Object> t = topic(c.store, c.p("topicId"));
			if (t == null) {
				return fail("话题不存在或已被删除");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> r : comments(c.store, t.get("topicId"))) {
				Store.User u = c.store.user(r.get("uid"));
				Store.User to = c.store.user(r.get("toUid"));
				rows.add(map("commentId", String.valueOf(r.get("commentId")), "uid", String.valueOf(u.id), "userId", String.valueOf(u.id),
						"nickname", u.nickname, "topicId", String.valueOf(r.get("topicId")), "content", r.get("content"),
						"audio", r.get("audio"), "audioSize", r.get("audioSize"), "toUid", to == null ? null : String.valueOf(to.id),
						"toNickname", to == null ? null : to.nickname, "time", r.get("createtime")));
			}
			rows = c.timePage(rows, "time");
			for (Map<String, Object> r : rows) {
				r.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date((Long) r.remove("time"))));
			}
			return ok("data", rows, "commentNum", String.valueOf(comments(c.store, t.get("topicId")).size()),
					"reprintNum", String.valueOf(reprints(c.store, t.get("topicId"))));
		});
		s.route("/pxs/topic/TopicCommentController/addTopicComment.htm", c -> comment(c, null));
		s.route("/pxs/topic/TopicCommentController/addTopicCommentReply.htm", c -> {
			Store.User to = c.store.user(c.p("toUid"));
			if (to == null && c.p("toNickname") != null) {
				to = c.store.findLogin(c.p("toNickname"));
			}
			return comment(c, to);
		});
		s.route("/pxs/topic/TopicCommentController/deleteTopicComment.htm", c -> {
			long me = c.me().id;
			boolean removed = c.store.table("topicComments").removeIf(r -> String.valueOf(r.get("commentId")).equals(c.p("commentId"))
					&& SocialModule.id(r, "uid") == me);
			return removed ? ok() : fail("只能删除自己的评论");
		});
	}

	/** a topic of the table, or of the seed (the platform's help topic) */
	static Map<String, Object> topic(Store st, Object topicId) {
		for (Map<String, Object> t : st.table("topics")) {
			if (String.valueOf(t.get("topicId")).equals(String.valueOf(topicId))) {
				return t;
			}
		}
		return st.seedFind("topics", "topicId", topicId);
	}

	/** a topic as the lists and the topic screen read it; a reprint shows its original's content and author */
	static Map<String, Object> row(Store st, Map<String, Object> t) {
		Map<String, Object> src = t.get("fromTopicId") != null ? topic(st, t.get("fromTopicId")) : t;
		if (src == null) {
			src = t;
		}
		Store.User u = st.user(t.get("uid"));
		Store.User author = st.user(src.get("uid"));
		List<String> warns = new ArrayList<String>();
		if (src.get("warnList") != null) {
			for (Object w : (List<?>) src.get("warnList")) {
				warns.add(String.valueOf(w));
			}
		}
		Object id = t.get("topicId");
		return map("topicId", String.valueOf(id), "uid", String.valueOf(u.id), "userId", String.valueOf(author.id),
				"nickname", u.nickname, "createtime", t.get("createtime"),
				"url", t.get("url") != null ? t.get("url") : "topic://" + (src.get("topicId")),
				"topicCreatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long) t.get("createtime"))),
				"topicContent", src.get("content"), "topicImg", src.get("topicImg"), "topicVideo", src.get("topicVideo"),
				"topicVideoImg", src.get("topicVideoImg"), "topicAudio", src.get("topicAudio"), "extInfo", src.get("extInfo"),
				"topicToUsers", String.join("*", warns), "fromUserId", src == t ? null : String.valueOf(author.id),
				"fromNickname", src == t ? null : author.nickname,
				"commentNum", String.valueOf(comments(st, src.get("topicId")).size()),
				"reprintNum", String.valueOf(reprints(st, src.get("topicId"))));
	}

	private static List<Map<String, Object>> comments(Store st, Object topicId) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> cm : st.table("topicComments")) {
			if (String.valueOf(topicId).equals(String.valueOf(cm.get("topicId")))) {
				r.add(cm);
			}
		}
		return r;
	}

	private static int reprints(Store st, Object topicId) {
		int n = 0;
		for (Map<String, Object> t : st.table("topics")) {
			if (String.valueOf(topicId).equals(String.valueOf(t.get("fromTopicId")))) {
				n++;
			}
		}
		return n;
	}

	private static Map<String, Object> comment(Call c, Store.User to) {
		Store.User me = c.me();
		Map<String, Object> t = topic(c.store, c.p("topicId"));
		if (t == null) {
			return fail("话题不存在或已被删除");
		}
		String audio = upload(c, "audio");
		c.store.table("topicComments").add(map("commentId", c.store.nextId(), "topicId", t.get("topicId"), "uid", me.id,
				"content", audio == null ? c.p("content") : null, "audio", audio, "audioSize", audio == null ? null : c.p("audioSize"),
				"toUid", to == null ? null : to.id, "replyCommentId", c.p("commentId") == null ? null : Long.valueOf(c.p("commentId")),
				"createtime", SocialModule.stamp()));
		return ok();
	}

	private static String upload(Call c, String part) {
		return c.file(part) == null ? null : c.store.upload("topic", c.file(part), c.fileName(part));
	}

	/** small picture at P, the big one (or the same) at P_big.jpg */
	private static String picture(Store st, byte[] small, byte[] big) {
		String p = st.upload("topic", small, "x.jpg");
		st.storeFile(p + "_big.jpg", big != null ? big : small);
		return p;
	}
}
