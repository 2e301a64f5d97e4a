/*
 * Robolectric tests of the topic screens: personal space, posting, comments, other users' spaces
 * and the newest shares. Before each test, alice and bob are added to the server's store, alice
 * signs in, and bob posts one topic, so every test starts with that topic at row 0 of the topics
 * table. Tests drive the screens with clicks, popups and hand-fed activity results, using the
 * request codes the screens expect. They then check the rows shown, toasts and dialogs, and the
 * server's tables and stored files.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.server.Store;
import com.zenvavan.px.widget.MsgEditPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Area 5, topics and personal space: J42-J47 through the app's screens and the server stand-in. */
public class TopicJobsTest extends JobTestBase {
	/**
	 * Set anew by signIn before each test; bob's id is used for follows, friends and mentions.
	 */
	Store.User alice, bob;

	@Before
	public void signIn() throws Exception {
		alice = server.store().addUser("alice", null, null, PASS);
		bob = server.store().addUser("bob", null, null, PASS);
		loginAs("alice", PASS);
		// Bob's topic is posted through as(bob, ...), outside alice's screens.
		as(bob, "/pxs/topic/TopicController/addTopic.htm", "content", "bob的话题");
	}

	List<Map<String, Object>> topics() {
		return server.store().table("topics");
	}

	void toast(String text) {
		// Polls until the current toast text equals text exactly.
		idleUntil(() -> text.equals(toast()));
	}

	static String rowText(Activity a, int p, int id) {
		return ((TextView) row(a, p).findViewById(id)).getText().toString();
	}

	static File file(String name, byte[] data) throws Exception {
		// FileOutputStream truncates, so an earlier file with the same name is replaced by data.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Test
	public void j42MySpaceFeedAndTopics() throws Exception {
		// Alice follows bob, so her space lists bob's one topic and her attention count reads "1".
		as(alice, "/pxs/base/base/addAttention.htm", "attenId", String.valueOf(bob.id));
		HomeActivity home = open(HomeActivity.class, null);
		idleUntil(() -> rows(home) == 1 && "1".equals(text(home, R.id.attention)));
		assertEquals("alice", text(home, R.id.call_me));
		assertEquals("bob的话题", rowText(home, 0, R.id.content));
		ListView lv = listView(home); // a tap and a long press on the profile header row open nothing
		// The profile header sits at position getHeaderViewsCount() - 1. Tapping it starts
		// nothing, and the long-press listener returns false.
		lv.performItemClick(head(lv), lv.getHeaderViewsCount() - 1, 0);
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, head(lv), lv.getHeaderViewsCount() - 1, 0));
		assertEquals(null, next(home));

		home.findViewById(R.id.btn_edit).performClick();
		TopicEditActivity edit = open(TopicEditActivity.class, waitNext(home));
		((EditText) edit.findViewById(R.id.content)).setText("alice的话题");
		edit.findViewById(R.id.save_btn).performClick();
		assertEquals("提交完成", confirm());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Request code 3015 is fed back to the space screen as the editor's result, after which
		// the list reloads to two rows with alice's new topic first.
		shadowOf(home).callOnActivityResult(3015, Activity.RESULT_OK, null);
		idleUntil(() -> rows(home) == 2);
		assertEquals("alice的话题", rowText(home, 0, R.id.content));

		// Deleting alice's topic leaves bob's. Reprinting bob's topic then adds a row headed 转载自
		// bob with a reprint count of 1.
		longClick(listView(home), 0);
		pick("删除");
		toast("删除成功");
		assertEquals(1, rows(home));
		longClick(listView(home), 0);
		pick("转载");
		toast("转载成功");
		idleUntil(() -> rows(home) == 2);
		assertEquals("转载自 bob", rowText(home, 0, R.id.content_txt_top));
		assertEquals("转载 1", rowText(home, 0, R.id.reprint_count));

		// The title popup's 我的话题 keeps only alice's own topics, which by now is just the reprint.
		home.findViewById(R.id.title).performClick();
		pick("我的话题");
		idleUntil(() -> rows(home) == 1 && rowText(home, 0, R.id.name).equals("alice"));

		// Buttons and expected screens are paired by index.
		int[] buttons = { R.id.btn_attention, R.id.btn_fans, R.id.btn_family, R.id.btn_friend, R.id.btn_course };
		Class<?>[] screens = { AttentionActivity.class, FansActivity.class, FamilyActivity.class, FriendsActivity.class,
				HomeCourseActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertScreen(screens[i], waitNext(home));
		}
	}

	@Test
	public void j42CoverAndNewMessageDot() throws Exception {
		HomeActivity home = open(HomeActivity.class, null);
		home.findViewById(R.id.background).performClick();
		pick("拍照");
		// After 拍照, result 3002 makes the screen start an intent carrying an output uri. The test
		// writes the four cover bytes there before sending 3004, and the same bytes must then be
		// stored as alice's background.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(home).getAction());
		shadowOf(home).callOnActivityResult(3002, Activity.RESULT_OK, null);
		Uri cropped = next(home).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] cover = { 1, 2, 3, 4 };
		file("c", cover).renameTo(new File(cropped.getPath()));
		shadowOf(home).callOnActivityResult(3004, Activity.RESULT_OK, null);
		idleUntil(() -> alice.background != null);
		assertArrayEquals(cover, server.store().file(alice.background));

		assertEquals(View.GONE, home.findViewById(R.id.red).getVisibility());
		// A home_updated broadcast sent through otherApp() leaves the red dot hidden, while the
		// same broadcast sent from the space screen itself shows it.
		otherApp().sendBroadcast(new Intent("home_updated"));
		idle();
		assertEquals(View.GONE, home.findViewById(R.id.red).getVisibility());
		home.sendBroadcast(new Intent("home_updated"));
		idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.red).getVisibility());
	}

	@Test
	public void j43PostTopicWithPictureAndMention() throws Exception {
		// Alice befriends bob, so the friend picker lists exactly one user.
		as(alice, "/pxs/base/base/addFriend.htm", "friendId", String.valueOf(bob.id));
		TopicEditActivity edit = open(TopicEditActivity.class, null);
		((EditText) edit.findViewById(R.id.content)).setText("我的第一个话题");
		edit.findViewById(R.id.btn_location).performClick();
		edit.findViewById(R.id.btn_face).performClick(); // the emoticons show after the location panel
		ViewGroup panel = (ViewGroup) edit.findViewById(R.id.edit_panel);
		// After location and then face, the panel holds a single visible child, so the second
		// button replaces the first panel.
		assertTrue(panel.getChildCount() == 1 && panel.getChildAt(0).isShown());

		edit.findViewById(R.id.btn_camera).performClick();
		// Result 3005 hands back a small and a big picture path. The big file's bytes {2, 2} are
		// checked on the server under topicImg + "_big.jpg".
		shadowOf(edit).callOnActivityResult(3005, Activity.RESULT_OK, new Intent() // ImageEditActivity's answer
				.putExtra("samllImg", file("s.jpg", new byte[] { 1 }).getPath()).putExtra("bigImg", file("b.jpg", new byte[] { 2, 2 }).getPath()));
		assertTrue(text(edit, R.id.btn_camera_num).length() > 0); // the count badge

		edit.findViewById(R.id.btn_at).performClick();
		GridView at = (GridView) ((ViewGroup) edit.findViewById(R.id.edit_panel)).getChildAt(0);
		// Item 0 of the @ grid opens a popup, and 我的好友 leads to the user picker. Its one friend is
		// picked and fed back through result 3014, so warnList becomes [bob.id].
		at.performItemClick(at, 0, 0);
		pick("我的好友");
		UserSelActivity sel = open(UserSelActivity.class, next(edit));
		idleUntil(() -> sel.datas.size() == 1);
		sel.mListView.performItemClick(null, 0, 0);
		sel.findViewById(R.id.submit).performClick();
		shadowOf(edit).callOnActivityResult(3014, Activity.RESULT_OK, shadowOf(sel).getResultIntent());

		edit.findViewById(R.id.btn_voice).performClick();
		View hold = edit.findViewById(R.id.btn_audio);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same moment make a recording too short to keep. Result 3009 with an
		// empty intent then fails to import, so topicAudio stays null.
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		toast("录音时间太短");
		shadowOf(edit).callOnActivityResult(3009, Activity.RESULT_OK, new Intent());
		toast("导入失败.");

		edit.findViewById(R.id.save_btn).performClick();
		assertEquals("提交完成", confirm());
		// Row 1, because bob's topic from signIn is row 0.
		Map<String, Object> topic = topics().get(1);
		assertEquals("我的第一个话题", topic.get("content"));
		assertEquals(java.util.Arrays.asList(bob.id), topic.get("warnList"));
		assertEquals(null, topic.get("topicAudio")); // the too short recording is not sent
		assertArrayEquals(new byte[] { 2, 2 }, server.store().file(topic.get("topicImg") + "_big.jpg"));
	}

	@Test
	public void j44ReadCommentReplyDeleteReprint() throws Exception {
		Object id = topics().get(0).get("topicId");
		NewShareActivity share = open(NewShareActivity.class, null);
		idleUntil(() -> rows(share) == 1);
		clickItem(listView(share), 0);
		TopicActivity topic = open(TopicActivity.class, waitNext(share));
		assertEquals("bob", text(topic, R.id.author_text));
		assertEquals("bob的话题", text(topic, R.id.content));

		MsgEditPanel tool = (MsgEditPanel) topic.findViewById(R.id.msg_tool);
		tool.input.setText("说得好");
		tool.btnSend.performClick();
		toast("操作成功.");
		// The comment shows in the list and in the count label as 评论 1.
		idleUntil(() -> rows(topic) == 1 && text(topic, R.id.comment_count).equals("评论 1"));
		row(topic, 0).findViewById(R.id.reply).performClick();
		// Replying to row 0 targets alice, and the reply then appears at row 0, so the newest
		// comment is listed first.
		assertEquals("回复:alice", text(topic, R.id.reply_text));
		tool.input.setText("再补充");
		tool.btnSend.performClick();
		idleUntil(() -> rows(topic) == 2);
		assertEquals("回复alice：再补充", rowText(topic, 0, R.id.content));

		// Deleting row 0, the reply, leaves one comment both on screen and in topicComments.
		longClick(listView(topic), 0);
		pick("删除");
		assertEquals("删除成功。", confirm());
		assertEquals(1, rows(topic));
		assertEquals(1, server.store().table("topicComments").size());

		topic.findViewById(R.id.share).performClick();
		pick("分享到我的空间");
		toast("分享成功。");
		// Sharing reprints bob's topic as row 1, whose fromTopicId is the original topic's id.
		assertEquals(id, topics().get(1).get("fromTopicId"));
	}

	@Test
	public void j45OtherUsersSpace() throws Exception {
		NewShareActivity share = open(NewShareActivity.class, null);
		idleUntil(() -> rows(share) == 1);
		// Tapping the author icon on bob's row opens bob's space.
		row(share, 0).findViewById(R.id.icon).performClick();
		HomeOtherActivity other = open(HomeOtherActivity.class, waitNext(share));
		assertEquals("bob", text(other, R.id.title));
		idleUntil(() -> rows(other) == 1);

		View follow = other.findViewById(R.id.btn_add_att);
		follow.performClick();
		toast("关注成功");
		// The follow button's tag tracks the state: "1" with one follows row after the first
		// click, and "0" with none after the second.
		assertEquals("1", follow.getTag());
		assertEquals(1, server.store().table("follows").size());
		follow.performClick();
		toast("已取消关注");
		assertEquals("0", follow.getTag());
		assertTrue(server.store().table("follows").isEmpty());

		other.findViewById(R.id.btn_fans).performClick();
		// The fans button hands on bob's id as userId.
		assertEquals(String.valueOf(bob.id), waitNext(other).getStringExtra("userId"));
		clickItem(listView(other), 0);
		assertScreen(TopicActivity.class, waitNext(other));
		longClick(listView(other), 0);
		pick("转载");
		toast("转载成功");
		HomeOtherActivity.show(other, String.valueOf(alice.id), 0);
		assertEquals(3, waitNext(other).getIntExtra("index", -1)); // my own space is the main screen's tab 3
	}

	@Test
	public void j46NewestShares() throws Exception {
		as(alice, "/pxs/topic/TopicController/addTopic.htm", "content", "alice的话题");
		NewShareActivity share = open(NewShareActivity.class, null);
		// The newest topic, alice's, comes first.
		idleUntil(() -> rows(share) == 2);
		assertEquals("alice的话题", rowText(share, 0, R.id.content));
		assertEquals("bob的话题", rowText(share, 1, R.id.content));
		clickItem(listView(share), 1);
		// Row 1 is bob's topic, which is row 0 in the store. Its id reaches the next screen as
		// topicId inside the map of the IntentEntity in the result extra.
		assertEquals(String.valueOf(topics().get(0).get("topicId")),
				((java.util.HashMap<?, ?>) ((com.zenvavan.px.entity.IntentEntity) waitNext(share).getParcelableExtra("result")).getMap()).get("topicId"));
	}
}
