/*
 * Robolectric tests that drive the settings, notice, favourite and subscription screens as a
 * signed-in user, and check what the screens show and what the server's store and the phone's
 * local tables hold afterwards. Data is set up on the store either directly or by posting forms as
 * other users through other. The static helpers find the space tab's red dot and gather every text
 * under a view. inHeader reaches views inside list headers, and subscribeScreen walks from the
 * main screen's school pick to a school's subscribe screen. subscribeScreen runs discover first,
 * which waits until the stored schoolId ends with SCHOOL.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenvavan.px.server.OrderModule;
import com.zenvavan.px.server.StandInServer;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.DataBaseHelper;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.SubsrcibeDao;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** Area 11, settings, notices, favourites and subscriptions: J82-J86. */
public class SettingsJobsTest extends JobTestBase {
	/**
	 * Id of the school whose courses and categories these tests use: discover waits for it as
	 * schoolId, and j86 posts it as schoolId and sid.
	 */
	static final String SCHOOL = "9000000001";

	/** another user's phone: nickname posts the form to path; returns the JSON answer */
	String other(String nickname, String path, String... form) throws Exception {
		// The nickname must belong to a user added earlier in the test, as every caller does with
		// user(...), because the form is posted as the user the store finds for it.
		return as(server.store().findLogin(nickname), path, form);
	}

	/** the red dot on the main screen's space tab (3) */
	static View spaceDot(MainActivity main) {
		// Robolectric's tab host shadow keeps each spec by its tag, which is how the indicator
		// view of tab "3" is reached.
		ShadowTabHost host = Shadow.extract(main.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag("3"));
		// The dot is taken to be child 1 of the indicator, so a change in the order of the
		// indicator layout's children breaks this helper.
		return ((ViewGroup) spec.getIndicatorAsView()).getChildAt(1);
	}

	/** every text shown under v */
	static String texts(View v) {
		// A TextView, including buttons and check boxes, adds its text followed by "|", and any
		// other view adds nothing, so nested texts come out depth first as "a|b|c|"; the contains
		// checks in j84 rely on this separator and order.
		StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		// Only a ViewGroup has children to walk; for any other view the loop body never runs and
		// the recursion ends.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	@Test
	public void j82SettingsHubRemindersAboutCacheAndUpdates() throws Exception {
		user("alice");
		login("alice");
		SetUpActivity setup = open(SetUpActivity.class, null);
		click(setup, R.id.menu_4);
		Activity remind = open(MessageRemidActivity.class, next(setup));
		CheckBox voice = (CheckBox) remind.findViewById(R.id.notice);
		// Voice reminders start checked for a new user; one click unchecks them and stores isVoice
		// as "0" in the phone's parameter table.
		assertTrue(voice.isChecked());
		voice.performClick();
		assertEquals("0", PhoneDAO.getParamValue(remind, "isVoice"));

		click(setup, R.id.menu_8);
		// menu_8 hands the bundled asset text.txt to the next screen through its url extra.
		assertEquals("file:///android_asset/text.txt", next(setup).getStringExtra("url"));

		click(setup, R.id.menu_5);
		TopicActivity help = follow(setup, TopicActivity.class);
		// The help content arrives asynchronously, so the test polls until it begins with the
		// expected heading.
		idleUntil(() -> text(help, R.id.content).startsWith("帮助与反馈"));

		// An empty file in the image cache dir, which menu_9 must delete and then confirm with a
		// toast.
		File cached = new File(ZenvavanContext.getImgCacheDir(), "a.jpgimg");
		new FileOutputStream(cached).close();
		click(setup, R.id.menu_9);
		assertFalse(cached.exists());
		assertEquals("清除缓存成功。", toast());

		click(setup, R.id.menu_7);
		// With no version rows seeded, the check reports the app as current. Seeding a type 0 row
		// with versionNum 3.15 and minNum 3.14 makes the next check start the prompt with
		// max_version 3.15.
		idleUntil(() -> "当前已经是最新版本".equals(toast()));
		server.store().seed("versions").add(StandInServer.map("type", "0", "versionNum", "3.15", "minNum", "3.14",
				"describe", "修复若干问题", "filePath", "/pxs_/apk/px-3.15.apk"));
		click(setup, R.id.menu_7);
		Intent prompt = waitNext(setup);
		assertEquals("3.15", prompt.getStringExtra("max_version"));
		ActivityController<SysUpdateACtivity> update = Robolectric.buildActivity(SysUpdateACtivity.class, prompt).setup();
		assertEquals("修复若干问题", text(update.get(), R.id.update_widget_textView));
		// After cancelling and tearing the update screen down, know_version holds 3.15, and a
		// settings screen opened afresh shows "V3.15" in its type field.
		click(update.get(), R.id.upate_widget_cancel);
		update.pause().stop().destroy();
		assertEquals("3.15", PhoneDAO.getParamValue(setup, "know_version"));
		assertEquals("V3.15", text(open(SetUpActivity.class, null), R.id.type));
	}

	@Test
	public void j83MentionsRepliesAndNoticesWithTheirRedDots() throws Exception {
		Store.User alice = user("alice");
		user("bob");
		// Bob's topic mentions alice by putting her id in warnList. Together with bob's comment on
		// alice's topic and bob's follow, this gives exactly one item to each of the three notice
		// lists opened below.
		other("bob", "/pxs/topic/TopicController/addTopic.htm", "content", "@alice 周末一起学习", "warnList", String.valueOf(alice.id));
		other("alice", "/pxs/topic/TopicController/addTopic.htm", "content", "今天学了雅思");
		// Row 1 is alice's topic because bob's topic was added first, at row 0.
		Object mine = server.store().table("topics").get(1).get("topicId");
		other("bob", "/pxs/topic/TopicCommentController/addTopicComment.htm", "topicId", String.valueOf(mine), "content", "写得好");
		other("bob", "/pxs/base/base/addAttention.htm", "attenId", String.valueOf(alice.id));
		login("alice");

		// The index extra 3 opens the main screen on the space tab, whose dot must show while the
		// notices are unread.
		MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 3));
		assertEquals(View.VISIBLE, spaceDot(main).getVisibility());
		HomeActivity home = (HomeActivity) openTab(main);
		assertEquals(View.VISIBLE, home.findViewById(R.id.red).getVisibility());

		// Expected text in the single row of each list, matched to items 0, 1 and 2 of the mail
		// popup: the mention, the comment and the follow.
		String[] shown = { "周末一起学习", "写得好", "bob 关注了你" };
		for (int i = 0; i < 3; i++) {
			click(home, R.id.btn_mail);
			ListView menu = popupList();
			// The row view for position i comes from the popup's own adapter, and i also serves as
			// the id argument.
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			Intent screen = waitNext(home);
			Activity list = open(screen);
			final PullToRefreshListView lv = (PullToRefreshListView) list.findViewById(R.id.listView);
			// Each list must load exactly one row before its text is checked. A long press and
			// popup item 0 then delete that row, which must leave zero rows and a 删除成功 toast.
			idleUntil(() -> rows(lv) == 1);
			assertTrue(texts(row(lv, 0)), texts(row(lv, 0)).contains(shown[i]));
			longClick(lv, 0);
			ListView del = popupList();
			del.performItemClick(del.getAdapter().getView(0, null, del), 0, 0);
			idleUntil(() -> "删除成功".equals(toast()) && rows(lv) == 0);
		}
		// Once all three lists are emptied, the stored notice values for keys "2" and "1" match,
		// and a main screen opened afresh hides the space tab's dot.
		assertEquals(SysNotifyDao.getNotify(main, "2"), SysNotifyDao.getNotify(main, "1"));
		MainActivity again = open(MainActivity.class, null);
		assertEquals(View.GONE, spaceDot(again).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, opening the notice screen must toast the no-network message and
		// add no footer to its list.
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView offline = listView(open(NoticeActivity.class, null));
		assertEquals("网络未连接,请设置网络", toast());
		assertEquals(0, offline.getFooterViewsCount());
	}

	/** the view id inside the header of a screen's list (headers are laid out only with the list), once the list has its adapter */
	View inHeader(Activity a, int listId, int id) {
		ListView lv = (ListView) a.findViewById(listId);
		// A one-slot array, because the lambda cannot assign a local variable. It keeps the first
		// match across polls, so the loop stops as soon as the slot is filled.
		View[] found = new View[1];
		idleUntil(() -> {
			// Header rows occupy the adapter's first getHeaderViewsCount() positions, so only
			// those positions are built and searched for id.
			for (int i = 0; found[0] == null && i < lv.getHeaderViewsCount(); i++) {
				found[0] = lv.getAdapter().getView(i, null, lv).findViewById(id);
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void j84FavouriteCoursesListedAndDeleted() throws Exception {
		user("alice");
		login("alice");
		discover();
		// Both courses are favourited from their buy screens through the collection view in the
		// list header. The toast is reset each round so that the next wait sees a fresh 收藏成功.
		for (String course : new String[] { "9000000501", "9000000502" }) {
			Activity buy = open(BuyCourseContentActivity.class, new Intent().putExtra("courseId", course));
			inHeader(buy, R.id.listView, R.id.collection).performClick();
			idleUntil(() -> "收藏成功".equals(toast()));
			ShadowToast.reset();
		}
		Activity buy = open(BuyCourseContentActivity.class, new Intent().putExtra("courseId", "9000000502"));
		inHeader(buy, R.id.listView, R.id.collection).performClick();
		// Favouriting 9000000502 a second time is refused with an alert rather than a toast.
		assertEquals("您已经收藏过该课程", waitAlert());

		Activity my = open(MyActivity.class, null);
		click(my, R.id.btn_collecton);
		Activity fav = open(CollectionActivity.class, next(my));
		final ListView lv = listView(fav);
		// The later favourite comes first: row 0 is 9000000502, the free course, and clicking row
		// 1 hands on courseId 9000000501, which is shown priced at ￥199.
		idleUntil(() -> rows(lv) == 2);
		assertTrue(texts(row(lv, 0)).contains("高中数学入门|李老师|教学大纲：函数、数列与几何基础。|免费"));
		assertTrue(texts(row(lv, 1)).contains("雅思口语精讲|王老师|"));
		assertTrue(texts(row(lv, 1)).contains("￥199"));
		clickItem(lv, 1);
		assertEquals("9000000501", next(fav).getStringExtra("courseId"));

		// A hold on row 0 opens only the popup and no screen. Item 0 deletes that one favourite.
		// After the next long press, item 1 asks to delete all of them, which leaves the enshrines
		// table empty.
		hold(lv, 0);
		assertNull(next(fav));
		popupList().performItemClick(null, 0, 0);
		idleUntil(() -> "删除收藏成功".equals(toast()) && rows(lv) == 1);
		ShadowToast.reset();
		longClick(lv, 0);
		popupList().performItemClick(null, 1, 1);
		assertEquals("您确定要删除全部收藏吗？", confirm());
		idleUntil(() -> "删除收藏成功".equals(toast()) && rows(lv) == 0);
		assertTrue(server.store().table("enshrines").isEmpty());
	}

	/** the main screen's first tab, which picks the current school */
	void discover() throws Exception {
		openTab(open(MainActivity.class, null));
		// The value goes through String.valueOf, so a missing parameter reads as "null", fails the
		// endsWith check, and the wait simply continues.
		idleUntil(() -> String.valueOf(PhoneDAO.getParamValue(RuntimeEnvironment.getApplication(), "schoolId")).endsWith(SCHOOL));
	}

	/** from a school's course list (MicroCourseListActivity in school mode) to its subscribe screen */
	SubCourseActivity subscribeScreen() throws Exception {
		discover();
		Activity host = open(MyActivity.class, null);
		// showBySchool is called on a MyActivity host so that the intent it starts can be opened
		// as the school's course list, whose submit button leads on to the subscribe screen.
		MicroCourseListActivity.showBySchool(host, SCHOOL, "PX培训平台");
		Activity list = open(MicroCourseListActivity.class, next(host));
		click(list, R.id.submit);
		return open(SubCourseActivity.class, waitNext(list));
	}

	static View subRow(SubCourseActivity sub, int i) {
		ListView lv = listView(sub);
		// Row i is asked from the adapter with no view to recycle, so each call reflects the data
		// at that moment rather than a view laid out earlier.
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void j85SubscribeToASchoolsCourseCategories() throws Exception {
		Store.User alice = user("alice");
		login("alice");
		final SubCourseActivity sub = subscribeScreen();
		assertEquals("PX培训平台", text(sub, R.id.title));
		// The school has three categories. 雅思 is row 0, and an unsubscribed row shows menu_1.
		assertEquals(3, listView(sub).getAdapter().getCount());
		assertEquals("雅思", ((TextView) subRow(sub, 0).findViewById(R.id.textView)).getText().toString());
		assertEquals(View.VISIBLE, subRow(sub, 0).findViewById(R.id.menu_1).getVisibility());

		// Subscribing row 0 alone swaps its menu_1 for menu_2 and records category 9000000303
		// locally, while row 1 still shows menu_1.
		subRow(sub, 0).findViewById(R.id.menu_1).performClick();
		idleUntil(() -> subRow(sub, 0).findViewById(R.id.menu_2).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, subRow(sub, 1).findViewById(R.id.menu_1).getVisibility());
		assertEquals("9000000303", SubsrcibeDao.findSubsrcibe(sub, "9000000303").get("subId"));
		// submit subscribes the remaining rows: the server then has three subscribes rows, all
		// rows show menu_2, bs_subscribe holds two rows for sub_id 9000000303, and the last server
		// row belongs to alice.
		click(sub, R.id.submit);
		idleUntil(() -> subRow(sub, 2).findViewById(R.id.menu_2).getVisibility() == View.VISIBLE);
		assertEquals(3, server.store().table("subscribes").size());
		assertEquals(2, DatabaseUtils.queryNumEntries(DataBaseHelper.getInstence(sub).getReadableDatabase(), "bs_subscribe", "sub_id=?", new String[] { "9000000303" }));
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, subRow(sub, i).findViewById(R.id.menu_2).getVisibility());
		}
		assertEquals(alice.id, server.store().table("subscribes").get(2).get("userId"));

		// A second trip to the subscribe screen reads the state back: row 2 shows menu_2 and hides
		// menu_1.
		SubCourseActivity again = subscribeScreen();
		assertEquals(View.VISIBLE, subRow(again, 2).findViewById(R.id.menu_2).getVisibility());
		assertEquals(View.GONE, subRow(again, 2).findViewById(R.id.menu_1).getVisibility());
	}

	@Test
	public void j86AUsersBoughtCoursesAndSubscriptions() throws Exception {
		Store.User alice = user("alice");
		user("bob");
		// Alice subscribes to category 9000000303 and orders course 9000000501, and that order is
		// then marked paid, so her bought list shows two rows.
		other("alice", "/pxs/course/CourseController/addCourseSubscribe.htm", "schoolId", SCHOOL, "typeIdList", "9000000303");
		other("alice", "/pxs/eback/IndentController/addIndentInfo.htm", "bcinId", "9000000501", "sid", SCHOOL);
		OrderModule.markPaid(server.store(), server.store().table("orders").get(0).get("id"));
		login("bob");
		SubCourseActivity sub = subscribeScreen();
		// Bob subscribes to the same category, which brings the subscribes table to two rows.
		subRow(sub, 0).findViewById(R.id.menu_1).performClick();
		idleUntil(() -> server.store().table("subscribes").size() == 2);

		HomeOtherActivity.show(sub, String.valueOf(alice.id), 0);
		Activity space = open(HomeOtherActivity.class, waitNext(sub));
		inHeader(space, R.id.listView, R.id.btn_book).performClick();
		Activity bought = open(SubscriptionActivity.class, next(space));
		assertEquals("alice购买的课程", text(bought, R.id.title));
		final ListView lv = listView(bought);
		idleUntil(() -> rows(lv) == 2);
		// The order of the course row and the subscription row is not fixed, so the index of the
		// row showing 雅思口语精讲 is found first, and 1 - course names the other row.
		int course = texts(row(lv, 0)).contains("雅思口语精讲") ? 0 : 1;
		assertFalse(texts(row(lv, 1 - course)).contains("付款"));
		row(lv, course).performClick();
		assertScreen(MyOrderMicroActivity.class, next(bought));
		// Tapping the subscription row hands on typeId 9000000303 and caption 雅思, while tapping
		// the course row opens the order screen.
		clickItem(lv, 1 - course);
		Intent category = next(bought);
		assertEquals("9000000303", category.getStringExtra("typeId"));
		assertEquals("雅思", category.getStringExtra("caption"));

		longClick(lv, 1 - course);
		// Although bob is viewing alice's list, the delete removes bob's own subscription: only
		// alice's row remains, and bob's local record of 9000000303 is gone. A second try is
		// refused because bob no longer subscribes.
		pick("删除订阅");
		assertEquals("已取消订阅", waitAlert());
		assertEquals(1, server.store().table("subscribes").size());
		assertEquals(alice.id, server.store().table("subscribes").get(0).get("userId"));
		assertTrue(SubsrcibeDao.findSubsrcibe(bought, "9000000303").isEmpty());
		longClick(lv, 1 - course);
		pick("删除订阅");
		assertEquals("您没有订阅该分类", waitAlert());

		// Offline, the bought-list screen must toast the no-network message and add no footer.
		shadowOf((ConnectivityManager) sub.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView offline = listView(open(SubscriptionActivity.class, null));
		assertEquals("网络未连接,请设置网络", toast());
		assertEquals(0, offline.getFooterViewsCount());
	}
}
