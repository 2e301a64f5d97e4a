/*
 * Drives the friend, family, following and fan screens end to end against the test server, with
 * two users created and the first signed in before each test. cardCode produces a real
 * profile-card QR text by reading back the card's picture and decoding it. scanned delivers that
 * text as the scanner's result. befriend chains both with the menu pick and two confirmations.
 * Server effects are checked through the server store's tables, and screen effects through row
 * counts, titles, view visibility and the intents each screen starts.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvavan.px.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Area 7, friends, family and following: J56-J63 through the app's screens and the server stand-in. */
public class FriendsJobsTest extends JobTestBase {
	/**
	 * Created in signIn. Tests use their ids to build requests and to match table rows.
	 */
	Store.User alice, bob;

	@Before
	public void signIn() {
		// Both accounts use the base class's password, so loginAs can sign in as the first one.
		alice = server.store().addUser("alice", null, null, PASS);
		bob = server.store().addUser("bob", null, null, PASS);
		loginAs("alice", PASS);
	}

	/** the text of u's profile-card QR code (J22), decoded from its picture as Scan2DCodeActivity decodes a camera frame */
	String cardCode(Activity from, Store.User u) {
		UserInformationActivity.showActivity(from, String.valueOf(u.id), 0);
		Activity card = follow(from, UserInformationActivity.class);
		// The card's ImageView must hold a BitmapDrawable, or the cast fails.
		Bitmap b = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// A luminance-only buffer of width × height bytes, with no chroma plane, is enough for
		// decode.
		byte[] y = new byte[b.getWidth() * b.getHeight()];
		for (int i = 0; i < y.length; i++) {
			// The low byte of each pixel (its blue channel) stands in for luminance, which equals
			// the grey level for a black-and-white code: white 0xFFFFFFFF gives 0xff, black gives
			// 0x00. Index i maps to column i % width and row i / width, so in a 300-wide picture i
			// = 301 is pixel (1, 1).
			y[i] = (byte) (b.getPixel(i % b.getWidth(), i / b.getWidth()) & 0xff);
		}
		return Scan2DCodeActivity.decode(y, b.getWidth(), b.getHeight());
	}

	/** the scanner a screen opened (request 3013) answers with that QR text */
	void scanned(Activity a, String code) {
		// The screen must have started the scanner first. The result then goes straight to its
		// onActivityResult with request code 3013 and the text under resultValue.
		assertScreen(Scan2DCodeActivity.class, waitNext(a));
		shadowOf(a).callOnActivityResult(3013, Activity.RESULT_OK, new Intent().putExtra("resultValue", code));
	}

	/** J58 in the friends screen: scan u's card and confirm; returns the stand-in's answer */
	String befriend(FriendsActivity f, Store.User u) {
		// The card is read before the menu opens, so the card screen's start is consumed before
		// the scanner start that scanned waits for.
		String code = cardCode(f, u);
		f.findViewById(R.id.textView).performClick();
		pick("通过二维码扫描");
		scanned(f, code);
		// The first confirm answers the invitation prompt; the second closes the server's reply,
		// whose text befriend returns, as j59 shows step by step.
		confirm();
		return confirm();
	}

	@Test
	public void j56ManageFriends() {
		FriendsActivity f = open(FriendsActivity.class, null);
		// The title carries the friend count. Waiting for a count of 0 makes sure the first load
		// has finished before a friend is added.
		idleUntil(() -> text(f, R.id.title).equals("好友(0)"));
		assertEquals("已添加为好友", befriend(f, bob));
		idleUntil(() -> rows(f) == 1);
		assertEquals("好友(1)", text(f, R.id.title));
		assertEquals("bob", text(row(f, 0), R.id.name));

		// The edit button opens the remark editor for that row's user id.
		row(f, 0).findViewById(R.id.btn_edit).performClick();
		Intent remark = next(f);
		assertScreen(EditRemarkActivity.class, remark);
		assertEquals(String.valueOf(bob.id), remark.getStringExtra("userId"));
		// The header's second text view opens a screen started with type "0".
		f.findViewById(R.id.textView1).performClick();
		assertEquals("0", next(f).getStringExtra("type"));
		// A row click opens the friend's space, keyed by homeId.
		clickItem(listView(f), 0);
		Intent space = waitNext(f);
		assertScreen(HomeOtherActivity.class, space);
		assertEquals(String.valueOf(bob.id), space.getStringExtra("homeId"));

		// Long-press offers deletion. After the server answers, both the list and the title count
		// must drop to zero.
		longClick(listView(f), 0);
		pick("删除");
		assertEquals("删除成功", confirm());
		idleUntil(() -> rows(f) == 0 && "好友(0)".equals(text(f, R.id.title)));
		assertTrue(server.store().table("friends").isEmpty());
	}

	@Test
	public void j57InviteBySmsQqOrWeChat() {
		FriendsActivity f = open(FriendsActivity.class, null);
		// The first invite way builds an ACTION_SENDTO message whose body names the signed-in user
		// and carries an http invitation link.
		f.findViewById(R.id.textView).performClick();
		pick("从通讯录中添加");
		Intent sms = waitNext(f);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.startsWith("alice邀请你在乐享圈成为TA的好友") && body.contains("接受邀请:http://"));
		for (String way : new String[] { "QQ好友中添加", "微信好友中添加" }) {
			f.findViewById(R.id.textView).performClick();
			pick(way);
			// Each of the other two ways adds one row to invites. The SMS path has already added
			// the first, so the count reaches 2 and then 3.
			idleUntil(() -> server.store().table("invites").size() == (way.startsWith("QQ") ? 2 : 3));
			idle();
			assertNull(next(f)); // the QQ and WeChat stand-ins send nothing
		}

		// The family screen shows the same invite menu from its submit button, with family wording
		// in the body.
		FamilyActivity fam = open(FamilyActivity.class, null);
		fam.findViewById(R.id.submit).performClick();
		pick("从通讯录中添加");
		assertTrue(waitNext(fam).getStringExtra("sms_body").contains("成为TA的家人"));
	}

	@Test
	public void j58AddByScanningTheProfileCard() throws Exception {
		FriendsActivity f = open(FriendsActivity.class, null);
		String code = cardCode(f, bob);
		f.findViewById(R.id.textView).performClick();
		pick("通过二维码扫描");
		scanned(f, code);
		idleUntil(() -> dialog() != null);
		assertEquals("您是否要邀请[bob]成为您的好友", String.valueOf(shadowOf(dialog()).getMessage()));
		// Cancelling the invitation prompt sends nothing, so the friends table stays empty.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(server.store().table("friends").isEmpty());

		assertEquals("已添加为好友", befriend(f, bob));
		idleUntil(() -> rows(f) == 1);
		// Scanning the same card after the friendship exists gets the already-friends answer
		// instead of a second row.
		assertEquals("对方已经是您的好友", befriend(f, bob));

		f.findViewById(R.id.textView).performClick();
		pick("通过二维码扫描");
		// Two inputs that are not profile cards, an encoded userId text and a plain URL, both end
		// in the same invalid-code message.
		scanned(f, Base64.encodeToString("{\"userId\":\"1\"}".getBytes(), Base64.DEFAULT));
		assertEquals("无效的二维码", confirm());
		f.findViewById(R.id.textView).performClick();
		pick("通过二维码扫描");
		scanned(f, "http://www.example.com/"); // an ordinary code, not a profile card
		assertEquals("无效的二维码", confirm());

		// The regex keeps only the digits after "groupId": in the create-group reply; a reply such
		// as {"success":true,"groupId":42} yields "42".
		String group = as(alice, "/pxs/chat/groups/createChatGroup.htm", "userIds", String.valueOf(bob.id))
				.replaceAll(".*\"groupId\":(\\d+).*", "$1");
		GroupMemberActivity.showActivity(f, group);
		GroupMemberActivity members = open(GroupMemberActivity.class, waitNext(f));
		// The member screen has its own scan entry, and a card scanned there prompts an invitation
		// to the group rather than to friendship.
		code = cardCode(members, server.store().addUser("carol", null, null, PASS));
		members.findViewById(R.id.submit).performClick();
		pick("通过二维码扫描");
		scanned(members, code);
		assertEquals("您是否要邀请[carol]成为您的群成员", confirm());
	}

	@Test
	public void j59ManageFamily() {
		// An invalid code is tried first. The valid card then prompts for family, and the second
		// confirm shows the added-as-family reply.
		FamilyActivity f = open(FamilyActivity.class, null);
		f.findViewById(R.id.submit).performClick();
		pick("通过二维码扫描");
		scanned(f, "http://www.example.com/");
		assertEquals("无效的二维码", confirm());
		String code = cardCode(f, bob);
		f.findViewById(R.id.submit).performClick();
		pick("通过二维码扫描");
		scanned(f, code);
		assertEquals("您是否要邀请[bob]成为您的家人", confirm());
		assertEquals("已添加为家人", confirm());
		idleUntil(() -> rows(f) == 1);
		assertEquals("家人(1)", text(f, R.id.title));

		// Family rows have the same actions as friend rows: edit opens type "0", a click opens the
		// space, and long-press deletes.
		row(f, 0).findViewById(R.id.btn_edit).performClick();
		assertEquals("0", next(f).getStringExtra("type"));
		clickItem(listView(f), 0);
		assertScreen(HomeOtherActivity.class, waitNext(f));
		longClick(listView(f), 0);
		pick("删除");
		assertEquals("删除成功", confirm());
		idleUntil(() -> text(f, R.id.title).equals("家人(0)") && rows(f) == 0);
	}

	@Test
	public void j60FollowingListAndUnfollow() throws Exception {
		// The follow is created directly with the server's addAttention request, so the screen
		// only has to load it.
		as(alice, "/pxs/base/base/addAttention.htm", "attenId", String.valueOf(bob.id));
		AttentionActivity a = open(AttentionActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttentionActivity.class)
				.putExtra("userId", String.valueOf(alice.id)));
		idleUntil(() -> rows(a) == 1);
		assertEquals("关注(1)", text(a, R.id.title));
		View r = row(a, 0);
		// On the signed-in user's own list, the row shows its unfollow layout.
		assertEquals(View.VISIBLE, r.findViewById(R.id.layout).getVisibility());
		r.findViewById(R.id.remark).performClick();
		assertEquals("已取消关注", confirm());
		idleUntil(() -> rows(a) == 0 && text(a, R.id.title).equals("关注(0)"));

		as(bob, "/pxs/base/base/addAttention.htm", "attenId", String.valueOf(alice.id));
		AttentionActivity other = open(AttentionActivity.class, new Intent(RuntimeEnvironment.getApplication(), AttentionActivity.class)
				.putExtra("userId", String.valueOf(bob.id)));
		idleUntil(() -> rows(other) == 1);
		// On another user's list the layout is INVISIBLE, which hides it but keeps its space in
		// the row.
		assertEquals(View.INVISIBLE, row(other, 0).findViewById(R.id.layout).getVisibility());
	}

	@Test
	public void j61FansAndFollowBack() throws Exception {
		// Here the second user follows the first, so the first user's fan list has one row.
		as(bob, "/pxs/base/base/addAttention.htm", "attenId", String.valueOf(alice.id));
		FansActivity fans = open(FansActivity.class, new Intent(RuntimeEnvironment.getApplication(), FansActivity.class)
				.putExtra("userId", String.valueOf(alice.id)));
		idleUntil(() -> rows(fans) == 1);
		assertEquals("粉丝(1)", text(fans, R.id.title));
		View r = row(fans, 0);
		// remark1 stays GONE until the follow-back succeeds, then turns VISIBLE on the same row.
		assertEquals(View.GONE, r.findViewById(R.id.remark1).getVisibility());
		r.findViewById(R.id.remark).performClick();
		assertEquals("关注成功", confirm());
		assertEquals(View.VISIBLE, r.findViewById(R.id.remark1).getVisibility());
		// Reopening with the same intent reloads from the server, where the relation is now
		// mutual.
		FansActivity again = open(FansActivity.class, fans.getIntent());
		idleUntil(() -> rows(again) == 1);
		assertEquals(View.GONE, row(again, 0).findViewById(R.id.remark).getVisibility()); // followed back: no "加关注"
		// A repeated follow request is refused with success false.
		assertTrue(as(alice, "/pxs/base/base/addAttention.htm", "attenId", String.valueOf(bob.id)).contains("\"success\":false"));
	}

	@Test
	public void j62RemarkNames() {
		FriendsActivity f = open(FriendsActivity.class, null);
		befriend(f, bob);
		idleUntil(() -> rows(f) == 1);
		row(f, 0).findViewById(R.id.btn_edit).performClick();
		Intent i = next(f);
		EditRemarkActivity e = open(EditRemarkActivity.class, i);
		// An empty remark closes the editor without a request.
		e.findViewById(R.id.submit).performClick();
		assertTrue(e.isFinishing()); // empty: nothing sent
		e = open(EditRemarkActivity.class, i);
		((EditText) e.findViewById(R.id.remark)).setText("老鲍");
		e.findViewById(R.id.submit).performClick();
		EditRemarkActivity done = e;
		idleUntil(() -> done.isFinishing());
		// With text, the editor finishes with result code 123.
		assertEquals(123, shadowOf(e).getResultCode());
		// Delivering request and result 123 to the friends screen makes it reload, and the row
		// must then show the remark in place of the name.
		shadowOf(f).callOnActivityResult(123, 123, null);
		idleUntil(() -> rows(f) == 1 && "老鲍".equals(text(row(f, 0), R.id.name)));
	}

	@Test
	public void j63AddMemberScreen() throws Exception {
		FriendsActivity f = open(FriendsActivity.class, null);
		befriend(f, bob);
		AddMemberActivity family = open(AddMemberActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddMemberActivity.class)
				.putExtra("type", "2").putExtra("groupId", ""));
		// Type "2" makes the add-member screen add family, and menu_1 opens the pick-from-friends
		// list.
		family.findViewById(R.id.menu_1).performClick();
		AddByFriendActivity pickFriends = open(AddByFriendActivity.class, next(family));
		pickFriends.findViewById(R.id.submit).performClick(); // before the list has loaded, or with no friend chosen: nothing is sent
		idleUntil(() -> rows(pickFriends) == 1);
		// Submit is pressed before loading, then with nothing chosen, then after choosing the one
		// row. Only the last press may send and finish the screen.
		pickFriends.findViewById(R.id.submit).performClick();
		row(pickFriends, 0).performClick();
		pickFriends.findViewById(R.id.submit).performClick();
		idleUntil(() -> pickFriends.isFinishing());
		// The family table must hold exactly 2 rows after this one addition.
		assertEquals(2, server.store().table("family").size());
		AddByFriendActivity again = open(AddByFriendActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddByFriendActivity.class));
		idleUntil(() -> again.chatAdapt != null);
		// The only friend is family now, so a fresh pick list offers nobody.
		assertEquals(0, rows(again)); // bob is family already
		family.findViewById(R.id.menu_2).performClick();
		assertScreen(AddByBookActivity.class, next(family));

		Store.User carol = server.store().addUser("carol", null, null, PASS);
		AddMemberActivity friend = open(AddMemberActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddMemberActivity.class)
				.putExtra("type", "1").putExtra("groupId", ""));
		// Type "1" (friends) hides the pick-from-friends entry.
		assertEquals(View.GONE, friend.findViewById(R.id.menu_1).getVisibility());
		String code = cardCode(friend, carol);
		// menu_3 goes straight to the scanner without a menu pick, and its results behave as on
		// the friends screen.
		friend.findViewById(R.id.menu_3).performClick();
		scanned(friend, "http://www.example.com/");
		assertEquals("无效的二维码", confirm());
		friend.findViewById(R.id.menu_3).performClick();
		scanned(friend, code);
		assertEquals("您是否要邀请[carol]成为您的好友", confirm());
		assertEquals("已添加为好友", confirm());
		// The friends table is searched for a row whose id equals the newly scanned user's id.
		assertNotNull(server.store().table("friends").stream().filter(r -> r.get("id").equals(carol.id)).findAny().orElse(null));

		// A group with two further users is created through the server, and its id is cut from the
		// reply as above.
		String group = as(alice, "/pxs/chat/groups/createChatGroup.htm", "userIds", server.store().addUser("dave", null, null, PASS).id + ","
				+ server.store().addUser("erin", null, null, PASS).id).replaceAll(".*\"groupId\":(\\d+).*", "$1");
		AddMemberActivity toGroup = open(AddMemberActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddMemberActivity.class)
				.putExtra("type", "3").putExtra("groupId", group));
		toGroup.findViewById(R.id.menu_1).performClick();
		AddByFriendActivity groupPick = open(AddByFriendActivity.class, next(toGroup));
		// In group mode both friends are offered, including the one who is already family, unlike
		// the family pick list above.
		idleUntil(() -> rows(groupPick) == 2);
		row(groupPick, 0).performClick();
		groupPick.findViewById(R.id.submit).performClick();
		idleUntil(() -> groupPick.isFinishing());
		// chatMembers must reach 4 while family stays at 2, so the pick went to the group and not
		// to family.
		assertEquals(4, server.store().table("chatMembers").size());
		assertEquals(2, server.store().table("family").size());
	}
}
