/*
 * Drives the chat screens through Robolectric against the server's Store: the conversation list,
 * private and group chats, message paging, sending text, emoji, pictures, voice and location, and
 * group settings and members. Helpers chain screens much as a user would: privateChat logs in and
 * opens a chat, send types a message and waits for it to be confirmed, befriend makes friends
 * through the HTTP client, and groupChat builds a group from the friends screen. Several helpers
 * log in as a given user as a side effect, so the order of calls in each test decides who is
 * acting. Assertions read both what the screens show and the raw rows of the Store's tables.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.zenvavan.px.entity.ChatEntity;
import com.zenvavan.px.http.Request;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.ReceiverUtils;
import com.zenvavan.px.widget.ChatRefreshListView;
import com.zenvavan.px.widget.MsgEditPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/** Area 6: conversations, private and group chats, group settings and members (J48-J55). */
public class ChatJobsTest extends JobTestBase {

	/**
	 * This returns the Store's live table list, so adding to it changes what the server serves.
	 */
	private List<Map<String, Object>> rows(String table) {
		return server.store().table(table);
	}

	/** per row of the list, the first text shown inside view id (0: the row) */
	private List<String> shown(ListView lv, int id) {
		// There is one entry per list row, and String.valueOf turns a row with no text into
		// "null".
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < rows(lv); i++) {
			r.add(String.valueOf(firstText(id == 0 ? row(lv, i) : row(lv, i).findViewById(id))));
		}
		return r;
	}

	/**
	 * The search is depth-first and returns the first non-empty TextView text. It returns null
	 * when none is found, so empty TextViews are skipped.
	 */
	private CharSequence firstText(View v) {
		if (v instanceof TextView && ((TextView) v).length() > 0) {
			return ((TextView) v).getText();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CharSequence t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** the camera's or crop tool's picture written where the intent asks */
	private void shoot(Intent taking) throws Exception {
		// The intent must carry an EXTRA_OUTPUT URI, and an 80x60 PNG is written to that path, as
		// a camera or crop tool would.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png",
				new File(((Uri) taking.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
	}

	/** the chat screen from starts, once it has loaded its first page (that reload would mark a message being sent as failed) */
	private ChatActivity chat(Activity from) {
		ChatActivity chat = follow(from, ChatActivity.class);
		idleUntil(() -> chat.isLoaded);
		return chat;
	}

	/** J49 reached from any screen that calls showByUid (the friends row is tested below) */
	private ChatActivity privateChat(Store.User me, Store.User other) {
		// The chat is opened from a MainActivity host through showByUid with type 0, and me stays
		// logged in afterwards.
		loginAs(me.nickname, PASS);
		MainActivity host = open(MainActivity.class, null);
		ChatActivity.showByUid(host, 0, String.valueOf(other.id));
		return chat(host);
	}

	private List<ChatEntity> entities(ChatActivity chat) {
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		List<ChatEntity> r = new ArrayList<ChatEntity>();
		// Header and footer positions are skipped, so index 0 is the first message.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			r.add((ChatEntity) lv.getAdapter().getItem(i));
		}
		return r;
	}

	private View message(ChatActivity chat, int index) {
		return row((ListView) chat.findViewById(R.id.listview), index);
	}

	/**
	 * A null text sends whatever is already in the input.
	 */
	private void send(ChatActivity chat, String text) {
		MsgEditPanel tool = (MsgEditPanel) chat.findViewById(R.id.msg_tool);
		if (text != null) {
			tool.input.setText(text);
		}
		int before = rows("chats").size();
		tool.btnSend.performClick();
		// The wait ends only when the server has a new chats row and the last message on screen is
		// in state 0, so a message that was shown but not yet confirmed does not count.
		idleUntil(() -> rows("chats").size() > before && entities(chat).get(entities(chat).size() - 1).getSate() == 0);
	}

	/** a's friend request through addFriend.htm's own path (the friends screens are area 7's) */
	private void befriend(Store.User a, Store.User b) {
		// Logging in as a is a side effect that remains after the call, and the request goes out
		// with that session.
		loginAs(a.nickname, PASS);
		RequestModel m = new RequestModel();
		m.setUri("http://www.service.example/pxs/base/base/addFriend.htm");
		m.addParam("friendId", String.valueOf(b.id));
		assertTrue(Request.getInstence().send(new HttpPost(m.getUri()), m).contains("\"success\":true"));
	}

	/** J52: admin starts a group chat with friends chosen from the friends screen */
	private ChatActivity groupChat(Store.User admin, Store.User... friends) {
		// The admin is logged in only through befriend, so at least one friend must be passed.
		for (Store.User f : friends) {
			befriend(admin, f);
		}
		FriendsActivity list = open(FriendsActivity.class, null);
		list.findViewById(R.id.textView1).performClick();
		BeginGroupChatActivity begin = follow(list, BeginGroupChatActivity.class);
		ListView lv = listView(begin);
		// The friends list loads asynchronously, and each friend is clicked once, which selects
		// it.
		idleUntil(() -> shown(lv, R.id.title).size() == friends.length);
		for (int i = 0; i < friends.length; i++) {
			row(lv, i).performClick();
		}
		begin.findViewById(R.id.submit).performClick();
		return chat(begin);
	}

	/** J48: the first conversation of the chat tab */
	private ChatActivity firstConversation() {
		ChatGroupActivity list = open(ChatGroupActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		idleUntil(() -> lv.getAdapter().getCount() > 0);
		// The click goes through performItemClick on row 0, as the list's item listener expects.
		lv.performItemClick(row(lv, 0), 0, 0);
		return chat(list);
	}

	private GroupMemberActivity members(ChatActivity chat) {
		// In a chat, textView1 opens the member list.
		chat.findViewById(R.id.textView1).performClick();
		return follow(chat, GroupMemberActivity.class);
	}

	/** the code on u's profile card (J22) as the scanner reads it off the screen */
	private String qrCard(Store.User u) {
		loginAs(u.nickname, PASS);
		MainActivity host = open(MainActivity.class, null);
		UserInformationActivity.showActivity(host, String.valueOf(u.id), 0);
		UserInformationActivity card = follow(host, UserInformationActivity.class);
		Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		int w = qr.getWidth(), h = qr.getHeight();
		int[] px = new int[w * h];
		qr.getPixels(px, 0, w, 0, 0, w, h);
		byte[] nv21 = new byte[w * h * 3 / 2];
		// This builds an NV21 frame as a camera preview would carry it. The first w*h bytes are
		// luminance, taken from each pixel's lowest (blue) byte, which for a black and white code
		// equals its grey level. The remaining w*h/2 chroma bytes stay zero. For example, a
		// 100x100 code gives 15000 bytes, of which 10000 are luminance.
		for (int i = 0; i < px.length; i++) {
			nv21[i] = (byte) (px[i] & 0xff);
		}
		return Scan2DCodeActivity.decode(nv21, w, h);
	}

	@Test
	public void conversationsListShowsTheChatsAndLeavesAPrivateOne() {
		Store.User alice = user("alice"), bob = user("bob");
		// bob writes first, so alice sees one conversation with an unread badge.
		send(privateChat(bob, alice), "你好alice");
		loginAs("alice", PASS);
		ChatGroupActivity list = open(ChatGroupActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		idleUntil(() -> lv.getAdapter().getCount() == 1);
		View row = row(lv, 0);
		assertEquals("bob", text(row, R.id.title));
		assertEquals("你好alice", text(row, R.id.content));
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_num).getVisibility());
		lv.performItemClick(row, 0, 0);
		ChatActivity chat = chat(list);
		idleUntil(() -> entities(chat).size() == 1);
		assertEquals("bob", text(chat, R.id.title));
		// textView is the group settings button, and it is hidden in a private chat.
		assertEquals(View.GONE, chat.findViewById(R.id.textView).getVisibility());

		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
		pick("退出私聊组");
		confirm();
		idleUntil(() -> lv.getAdapter().getCount() == 0);
		assertEquals("已退出该群", toast());
		// Leaving drops only alice's membership, so bob's membership row is still there.
		assertEquals(1, rows("chatMembers").size());
	}

	@Test
	public void privateChatStartsFromAFriendsRowAndIsOneGroupFromEitherSide() {
		Store.User alice = user("alice"), bob = user("bob");
		// befriend leaves bob logged in, so the friends screen is bob's and lists alice.
		befriend(bob, alice);
		FriendsActivity friends = open(FriendsActivity.class, null);
		ListView lv = listView(friends);
		idleUntil(() -> shown(lv, R.id.name).size() == 1);
		row(lv, 0).findViewById(R.id.btn_send_message).performClick();
		ChatActivity chat = chat(friends);
		assertEquals("alice", text(chat, R.id.title));
		send(chat, "hi");
		ChatActivity back = privateChat(alice, bob);
		idleUntil(() -> entities(back).size() == 1);
		assertEquals("bob", text(back, R.id.title));
		// Opening the chat from either side reuses one group rather than making a second one.
		assertEquals(1, rows("chatGroups").size());
	}

	@Test
	public void chatShowsTheNewestMessagesLoadsOlderOnPullAndSendsEmojiText() {
		Store.User alice = user("alice"), bob = user("bob");
		ChatActivity bobs = privateChat(bob, alice);
		for (int i = 1; i <= 11; i++) {
			send(bobs, "m" + i);
		}
		ChatActivity chat = privateChat(alice, bob);
		// Only the newest page of 10 is loaded, so m1 is left out until the pull.
		idleUntil(() -> entities(chat).size() == 10);
		ChatRefreshListView lv = (ChatRefreshListView) chat.findViewById(R.id.listview);
		assertEquals("m2", shown(lv, R.id.panel).get(0));
		assertEquals("m11", shown(lv, R.id.panel).get(9));
		lv.onSlideDown();
		idleUntil(() -> entities(chat).size() == 11);
		assertEquals("m1", shown(lv, R.id.panel).get(0));

		MsgEditPanel tool = (MsgEditPanel) chat.findViewById(R.id.msg_tool);
		// Tool 0 opens the emoji panel, and the grid's first cell inserts its code before the
		// typed text.
		tool.tools.performItemClick(null, 0, 0);
		((GridView) ((ViewGroup) chat.findViewById(R.id.edit_panel)).getChildAt(0)).performItemClick(null, 0, 0);
		tool.input.append("好");
		send(chat, null);
		assertEquals("\ue415好", rows("chats").get(11).get("content"));
		CharSequence shownText = firstText(message(chat, 11).findViewById(R.id.panel));
		// The stored code is shown as exactly one ImageSpan in the sent message.
		assertEquals(1, ((Spanned) shownText).getSpans(0, shownText.length(), ImageSpan.class).length);
	}

	@Test
	public void olderPagesPulledInKeepTheNewestMessagesUpToFiveHundred() {
		ChatActivity chat = privateChat(user("alice"), user("bob"));
		send(chat, "m499");
		// Each copied row gets a new id and a createtime below m499's: i = 498 gives createtime
		// minus 1, and i = 0 gives minus 499. That makes 500 messages in all, with m499 the
		// newest.
		for (int i = 498; i >= 0; i--) { // the chat's older messages
			Map<String, Object> m = new HashMap<String, Object>(rows("chats").get(0));
			m.put("id", server.store().nextId());
			m.put("createtime", (Long) m.get("createtime") - 499 + i);
			m.put("content", "m" + i);
			rows("chats").add(m);
		}
		ChatRefreshListView lv = (ChatRefreshListView) chat.findViewById(R.id.listview);
		// Each pull adds one page of 10, and the target is capped at 500: n goes 1, 11, 21, and so
		// on up to 491, then 500, so the last pull adds 9.
		for (int n = 1; n < 500;) {
			final int size = n = Math.min(n + 10, 500);
			lv.onSlideDown();
			idleUntil(() -> entities(chat).size() == size);
		}
		// After all the pulls the newest message is still at the end of the list.
		assertEquals("m499", entities(chat).get(499).getContent());
	}

	@Test
	public void failedMessageIsResentAndMessagesAreCopiedAndDeleted() {
		Store.User alice = user("alice"), bob = user("bob");
		send(privateChat(bob, alice), "你好");
		ChatActivity chat = privateChat(alice, bob);
		idleUntil(() -> entities(chat).size() == 1);
		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, send fails at once and keeps the message on screen with its
		// error mark.
		shadowOf(cm).setActiveNetworkInfo(null);
		MsgEditPanel tool = (MsgEditPanel) chat.findViewById(R.id.msg_tool);
		tool.input.setText("离线");
		tool.btnSend.performClick();
		assertEquals("网络未连接,请设置网络", toast());
		assertEquals(View.VISIBLE, message(chat, 1).findViewById(R.id.uploadError).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		message(chat, 1).findViewById(R.id.panel).performLongClick();
		pick("重新发送");
		// The resend waits until the server holds both messages and the resent one on screen is
		// confirmed.
		idleUntil(() -> rows("chats").size() == 2 && entities(chat).size() == 2 && entities(chat).get(1).getSate() == 0);
		assertEquals("离线", rows("chats").get(1).get("content"));
		message(chat, 1).findViewById(R.id.panel).performLongClick();
		pick("复制消息");
		assertEquals("离线", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// The messages are deleted from the newest down, so the count falls to 1 and then 0.
		for (int i = 1; i >= 0; i--) {
			message(chat, i).findViewById(R.id.panel).performLongClick();
			pick("删除消息");
			final int left = i;
			idleUntil(() -> entities(chat).size() == left);
			assertEquals("消息删除成功。", toast());
		}
		// alice's own message is gone, bob's is only hidden from her
		assertEquals(1, rows("chats").size());
		assertEquals("你好", rows("chats").get(0).get("content"));
	}

	@Test
	public void incomingMessageIsTakenFromTheAppItselfOnly() throws Exception {
		Store.User bob = user("bob");
		ChatActivity chat = privateChat(user("alice"), bob);
		String gid = chat.getIntent().getStringExtra("groupId");
		// Both broadcasts come from another app, and neither one may add a message or close the
		// chat.
		otherApp().sendBroadcast(new Intent(ReceiverUtils.CHAT_UPDATED).putExtra("id", 7L).putExtra("type", 0).putExtra("content", "假消息")
				.putExtra("gid", gid).putExtra("uid", String.valueOf(bob.id)).putExtra("username", "bob"));
		otherApp().sendBroadcast(new Intent(ReceiverUtils.EXPLAIN_CLOSE).putExtra("app_close", "closeToken"));
		idle();
		assertTrue(entities(chat).isEmpty());
		assertFalse(chat.isFinishing());
		// The same update sent through ReceiverUtils from within the app is shown.
		ReceiverUtils.sendChatUpdated(chat, 8, 0, "在吗", null, null, System.currentTimeMillis(), gid, String.valueOf(bob.id), "bob");
		idle();
		assertEquals("在吗", entities(chat).get(0).getContent());
	}

	@Test
	public void cameraPictureIsSentAsSmallAndBigImageAndOpensBig() throws Exception {
		ChatActivity chat = privateChat(user("alice"), user("bob"));
		MsgEditPanel tool = (MsgEditPanel) chat.findViewById(R.id.msg_tool);
		// Tool 1 opens the picture menu, and that choice takes a photo.
		tool.tools.performItemClick(tool.tools.getAdapter().getView(1, null, tool.tools), 1, 1);
		pick("拍照");
		Intent camera = next(chat);
		shoot(camera);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The photo goes through the image editor, and its saved result is passed back to the chat
		// for upload.
		Intent editing = assertScreen(ImageEditActivity.class, waitNext(chat));
		ImageEditActivity edit = open(ImageEditActivity.class, editing);
		edit.findViewById(R.id.btn_save).performClick();
		shadowOf(chat).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idleUntil(() -> rows("chats").size() == 1 && entities(chat).get(0).getSate() == 0);

		String img = (String) rows("chats").get(0).get("img");
		assertEquals(1, rows("chats").get(0).get("type"));
		// A picture message is type 1. The server stores a small image at img and a larger one at
		// img plus "_big.jpg".
		assertTrue(server.store().file(img).length < server.store().file(img + "_big.jpg").length);
		((ViewGroup) message(chat, 0).findViewById(R.id.panel)).getChildAt(0).performClick();
		assertEquals(img + "_big.jpg", assertScreen(ViewImgActivity.class, waitNext(chat)).getStringArrayExtra("urls")[0]);
	}

	@Test
	public void voiceHeldShorterThanTwoSecondsIsNotSent() {
		ChatActivity chat = privateChat(user("alice"), user("bob"));
		View media = chat.findViewById(R.id.btn_media);
		chat.findViewById(R.id.btn_audio).performClick();
		// All three events carry time 0, so the hold lasts no time at all, well under the
		// two-second minimum.
		media.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Moving up to y -30 switches the popup to the cancel caption.
		media.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, -30, 0));
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("松开手指,取消发送", text(pop.getContentView(), R.id.caption));
		media.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("录音时间太短", toast());
		assertNull(ReflectionHelpers.getField(shadowOf(media).getOnTouchListener(), "mRecorder")); // the microphone is released
		idle();
		assertTrue(entities(chat).isEmpty());
	}

	@Test
	public void locationNeedsAFixAndASentOneOpensOnTheMapAtItsPlace() throws Exception {
		ChatActivity chat = privateChat(user("alice"), user("bob"));
		((MsgEditPanel) chat.findViewById(R.id.msg_tool)).tools.performItemClick(null, 2, 2);
		Intent locating = assertScreen(LocationOverlay.class, waitNext(chat));
		open(LocationOverlay.class, locating).findViewById(R.id.btn_send).performClick();
		// Sending before any location fix gives an alert instead of a result.
		assertEquals("未获取到地图信息", waitAlert());

		ShadowLocationManager locations = shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.915);
		fix.setLongitude(116.404);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The location screen is reopened after the GPS fix is set, so it finds the fix when it
		// starts.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LocationOverlay located = open(LocationOverlay.class, locating);
		idle();
		located.findViewById(R.id.btn_send).performClick();
		BufferedImage snapshot = ImageIO.read(new File(shadowOf(located).getResultIntent().getStringExtra("file")));
		// The send result carries the path of a map snapshot, and the message is stored as type 5.
		assertEquals(Arrays.asList(75, 75), Arrays.asList(snapshot.getWidth(), snapshot.getHeight())); // the map's 75 px square
		shadowOf(chat).receiveResult(locating, shadowOf(located).getResultCode(), shadowOf(located).getResultIntent());
		idleUntil(() -> rows("chats").size() == 1 && entities(chat).get(0).getSate() == 0);
		assertEquals(5, rows("chats").get(0).get("type"));
		ViewGroup panel = (ViewGroup) message(chat, 0).findViewById(R.id.panel);
		panel.getChildAt(0).performClick();
		Intent showing = assertScreen(ShowMapActivity.class, waitNext(chat));
		// The second pass builds the map again after mapSize has been reset, so the place is read
		// from the intent on both passes.
		for (int i = 0; i < 2; i++) {
			ActivityController<ShowMapActivity> map = Robolectric.buildActivity(ShowMapActivity.class, showing).setup();
			OverlayItem place = ((ItemizedOverlay<?>) ((MapView) map.get().findViewById(R.id.bmapView)).getOverlays().get(1)).getItem(0);
			// The overlay stores coordinates as integers times 1e6, so they are divided back and
			// compared within 1e-4 degrees.
			assertEquals(39.915, place.getPoint().getLatitudeE6() / 1e6, 1e-4);
			assertEquals(116.404, place.getPoint().getLongitudeE6() / 1e6, 1e-4);
			int listening = locations.getLocationUpdateListeners().size();
			map.pause(); // the paused map no longer follows the location
			assertEquals(listening - 1, locations.getLocationUpdateListeners().size());
			Field kept = ShowMapActivity.class.getDeclaredField("mapSize"); // then the system recreates the map in a new process, where statics start empty
			kept.setAccessible(true);
			kept.set(null, "");
		}
	}

	@Test
	public void groupChatStartsWithChosenFriendsAndTakesMoreFromTheMemberList() {
		Store.User alice = user("alice"), dave = user("dave");
		ChatActivity chat = groupChat(alice, user("bob"), user("carol"));
		// dave becomes alice's friend only after the group exists, so he is not a member yet.
		befriend(alice, dave);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.textView).getVisibility());
		// In a group chat the settings button is shown, and the title is the group's stored name.
		assertEquals(rows("chatGroups").get(0).get("name"), text(chat, R.id.title));

		GroupMemberActivity members = members(chat);
		assertEquals(3, shown(listView(members), R.id.name).size());
		members.findViewById(R.id.submit).performClick();
		pick("从好友中添加");
		Intent adding = assertScreen(BeginGroupChatActivity.class, waitNext(members));
		BeginGroupChatActivity begin = open(BeginGroupChatActivity.class, adding);
		ListView friends = listView(begin);
		// The add screen lists all three friends: bob, carol and dave.
		idleUntil(() -> shown(friends, R.id.title).size() == 3);
		row(friends, shown(friends, R.id.title).indexOf("dave")).performClick();
		begin.findViewById(R.id.submit).performClick();
		idleUntil(begin::isFinishing);
		// The member list reloads once the add screen's result code is passed back to it.
		shadowOf(members).receiveResult(adding, shadowOf(begin).getResultCode(), null);
		idleUntil(() -> shown(listView(members), R.id.name).contains("dave"));
	}

	@Test
	public void groupChatScreenOutlivesAFailedListAndASubmitWithNoFriendChosen() {
		loginAs(user("alice").nickname, PASS);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent starting = new Intent(RuntimeEnvironment.getApplication(), BeginGroupChatActivity.class).putExtra("type", "0").putExtra("groupId", "0");
		// The screen is opened offline and submitted to check that it survives a list that fails
		// to load.
		open(BeginGroupChatActivity.class, starting).findViewById(R.id.submit).performClick();
		shadowOf(cm).setActiveNetworkInfo(online);
		BeginGroupChatActivity begin = open(BeginGroupChatActivity.class, starting);
		// Submitting only after chatAdapt exists means the list really loaded before the empty
		// choice is sent.
		idleUntil(() -> begin.chatAdapt != null);
		begin.findViewById(R.id.submit).performClick();
		idle();
		assertTrue(rows("chatGroups").isEmpty());
	}

	@Test
	public void adminEditsNameIntroAndLogoWithinTheLimitsAndOthersMayNot() throws Exception {
		ChatActivity chat = groupChat(user("alice"), user("bob"), user("carol"));
		chat.findViewById(R.id.textView).performClick();
		EditGroupActivity edit = follow(chat, EditGroupActivity.class);
		EditText name = (EditText) edit.findViewById(R.id.name), intro = (EditText) edit.findViewById(R.id.content);
		assertEquals(rows("chatGroups").get(0).get("name"), name.getText().toString());
		// The checks run in order: an empty name, a 2-character name against the 4 to 20 rule,
		// then a 71-character intro against the 70 limit.
		String[][] bad = { { "", "", "群组名称不能为空" }, { "小组", "", "请输入4--20个字" },
				{ "周末学习小组", new String(new char[71]).replace('\0', '学'), "输入内容小于70个字" } };
		for (String[] b : bad) {
			name.setText(b[0]);
			intro.setText(b[1]);
			edit.findViewById(R.id.submit).performClick();
			assertEquals(b[2], waitAlert());
		}
		edit.findViewById(R.id.menu_1).performClick();
		pick("拍照");
		for (int i = 0; i < 2; i++) { // the camera, then the crop tool
			Intent taking = next(edit);
			shoot(taking);
			shadowOf(edit).receiveResult(taking, Activity.RESULT_OK, new Intent());
		}
		intro.setText("一起学习");
		edit.findViewById(R.id.imageView).performClick(); // the group icon turns the validation on
		edit.findViewById(R.id.submit).performClick();
		idleUntil(edit::isFinishing);
		Map<String, Object> group = rows("chatGroups").get(0);
		// The name kept from the last failed attempt is the one saved, and the icon click stored
		// validate as "1".
		assertEquals(Arrays.asList("周末学习小组", "一起学习", "1"), Arrays.asList(group.get("name"), group.get("intro"), group.get("validate")));
		assertTrue(server.store().file((String) group.get("logo")).length > 0);

		loginAs("bob", PASS);
		ChatActivity bobs = firstConversation();
		bobs.findViewById(R.id.textView).performClick();
		follow(bobs, EditGroupActivity.class).findViewById(R.id.submit).performClick();
		// The same screen opens for bob, and his submit is refused because only the admin may
		// edit.
		idleUntil(() -> "只有群主可以修改群组".equals(alert()));
	}

	@Test
	public void adminRemarksAndRemovesMembersAndInvitesByQrCodeOrSms() {
		// The card is read first because qrCard logs in as dave. The later groupChat logs alice
		// back in.
		String card = qrCard(user("dave"));
		GroupMemberActivity members = members(groupChat(user("alice"), user("bob"), user("carol")));
		ListView lv = listView(members);
		// The admin's own row, row 0, has no delete button.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.btn_delete).getVisibility());
		row(lv, 1).findViewById(R.id.btn_edit).performClick();
		Intent remarking = assertScreen(EditRemarkActivity.class, waitNext(members));
		EditRemarkActivity remark = open(EditRemarkActivity.class, remarking);
		((EditText) remark.findViewById(R.id.remark)).setText("班长");
		remark.findViewById(R.id.submit).performClick();
		idleUntil(remark::isFinishing);
		// Result 123 makes the member list reload, so the remark replaces bob's name.
		shadowOf(members).receiveResult(remarking, 123, null);
		idleUntil(() -> shown(listView(members), R.id.name).contains("班长"));

		ListView reloaded = listView(members);
		row(reloaded, 2).findViewById(R.id.btn_delete).performClick();
		confirm();
		// The delete needs a confirmation and removes carol, leaving two members.
		idleUntil(() -> shown(reloaded, R.id.name).size() == 2);
		assertEquals("移除成功", toast());

		// An empty JSON object and a plain URL are both rejected, and only dave's card asks to
		// invite him.
		String[][] scans = { { Base64.encodeToString("{}".getBytes(), Base64.DEFAULT), "无效的二维码" }, { "http://www.example.com/", "无效的二维码" },
				{ card, "您是否要邀请[dave]成为您的群成员" } };
		for (String[] scan : scans) {
			members.findViewById(R.id.submit).performClick();
			pick("通过二维码扫描");
			shadowOf(members).receiveResult(assertScreen(Scan2DCodeActivity.class, waitNext(members)), Activity.RESULT_OK,
					new Intent().putExtra("resultValue", scan[0]));
			assertEquals(scan[1], alert());
		}
		confirm();
		idleUntil(() -> "添加成功".equals(alert()));
		// Confirming the last prompt adds dave after the two remaining members.
		idleUntil(() -> shown(listView(members), R.id.name).equals(Arrays.asList("alice", "班长", "dave")));

		members.findViewById(R.id.submit).performClick();
		pick("从通讯录中添加");
		Intent sms = waitNext(members);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Inviting from contacts opens an SMS intent with an invitation in its body.
		assertTrue(sms.getStringExtra("sms_body").contains("接受邀请:"));
	}

	@Test
	public void newMessageLightsTheChatTabUntilTheConversationsAreSeen() throws Exception {
		send(privateChat(user("bob"), user("alice")), "在吗");
		loginAs("alice", PASS);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowTabHost tabs = Shadow.extract(main.get().getTabHost());
		// The dot is child 1 of the indicator on the tab tagged "4".
		View dot = ((ViewGroup) Shadow.<ShadowTabHost.ShadowTabSpec>extract(tabs.getSpecByTag("4")).getIndicatorAsView()).getChildAt(1);
		assertEquals(View.VISIBLE, dot.getVisibility());
		main.get().getTabHost().setCurrentTab(4);
		openTab(main.get());
		// Viewing the tab and then pausing and resuming the screen clears the dot.
		main.pause().resume();
		assertEquals(View.GONE, dot.getVisibility());
		// The same update sent by another app does not light the dot again.
		otherApp().sendBroadcast(new Intent(ReceiverUtils.MAIN_UPDATED).putExtra("chatTime", Long.MAX_VALUE));
		idle();
		assertEquals(View.GONE, dot.getVisibility());
	}
}
