/*
 * Drives the course, teacher and institution screens end to end under Robolectric. Each test seeds
 * or edits rows in the server's store, sets the user and school with login and school, opens a
 * screen with an Intent, clicks its views, and checks the texts, visibilities, toasts, alerts and
 * Intents that come back. CourseScreens holds the shared helpers: screen builds an Intent from
 * name/value extras, openCourse opens a course page, and popupItem/popupTexts read the lines of
 * the newest popup window. Store edits and login/school calls are made before opening the screen
 * that should see them.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.zenvavan.px.server.StandInServer;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.QQLoginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Screens, lists and messages the course and media job tests share. */
abstract class CourseScreens extends JobTestBase {

	/**
	 * Ids shared by the tests: PLATFORM is passed to school() and as a schoolId, IELTS is the paid
	 * course (opened at 199) and MATH the free one (opened at 0).
	 */
	static final String PLATFORM = "9000000001", IELTS = "9000000501", MATH = "9000000502";

	/** the screen opened with its starter's extras (name, value pairs) */
	<T extends Activity> T screen(Class<T> cls, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras are read in pairs; the k + 1 bound drops a trailing name that has no value, so
		// screen(cls, "a", "b", "c") puts only a=b.
		for (int k = 0; k + 1 < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return open(cls, i);
	}

	BuyCourseContentActivity openCourse(String id, String money) {
		return screen(BuyCourseContentActivity.class, "courseId", id, "courseMoney", money);
	}

	/** line i (0 = the title) of the newest choice pop-up (PopupWinDialog) */
	static TextView popupItem(int i) {
		// Reads whichever PopupWindow the application shadow saw last; the children of
		// setting_openup_opencontent are the title at 0 and the choices after it, and getChildAt
		// gives null past the end.
		return (TextView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.setting_openup_opencontent)).getChildAt(i);
	}

	static List<String> popupTexts() {
		List<String> texts = new ArrayList<String>();
		// The first null child marks the end of the list; popupItem is called twice per line, each
		// time looking up the latest popup again.
		for (int i = 0; popupItem(i) != null; i++) {
			texts.add(popupItem(i).getText().toString());
		}
		return texts;
	}
}

/** Area 3, courses, teachers and institutions: J28-J35 through the app's screens and the server stand-in. */
public class CourseJobsTest extends CourseScreens {

	@Test
	public void j28BrowseCategoriesLevelByLevelDownToACourseList() {
		// Walks the category tree: level one on CourseTypeActivity, deeper levels on
		// FindMoreActivity, whose lable joins the chosen names with spaces.
		school(PLATFORM, "1");
		List<Map<String, Object>> sorts = server.store().seed("courseSorts");
		// Gives category 9000000304 (日语, as the labels later show) sortType 1 and adds N1级 under
		// it and 真题 under N1级, so that branch is two levels deep.
		server.store().seedById("courseSorts", "9000000304").put("sortType", "1");
		sorts.add(StandInServer.map("id", 9000000307L, "pid", 9000000304L, "schoolId", 9000000001L, "name", "N1级", "sortType", "1"));
		sorts.add(StandInServer.map("id", 9000000308L, "pid", 9000000307L, "schoolId", 9000000001L, "name", "真题", "sortType", "0"));
		CourseTypeActivity types = open(CourseTypeActivity.class, null);
		ListView top = list(types, 2);
		assertEquals("外语", text(row(top, 0), R.id.name));
		// A top-level row with nothing below it (数学, row 1) goes straight to the course list named
		// after it, while 外语 (row 0) opens the next level.
		clickItem(top, 1);
		assertEquals("数学", assertScreen(CourseListActivity.class, waitNext(types)).getStringExtra("name"));

		clickItem(top, 0);
		FindMoreActivity more = open(FindMoreActivity.class, waitNext(types));
		ListView lv = list(more, 2);
		assertEquals("外语", text(more, R.id.lable));
		assertEquals("日语", text(row(lv, 1), R.id.name));
		row(lv, 0).performClick();
		idleUntil(() -> "外语 英语".equals(text(more, R.id.lable)) && rows(lv) == 1);
		// 英语 has one child; choosing 雅思 there leaves the screen with the whole path as the course
		// list's name.
		row(lv, 0).performClick();
		assertEquals("外语 英语 雅思", waitNext(more).getStringExtra("name"));
		// cancel steps back one level, to 外语 and its two rows.
		more.findViewById(R.id.cancel).performClick();
		assertEquals("外语", text(more, R.id.lable));
		assertEquals(2, rows(lv));
		row(lv, 1).performClick();
		idleUntil(() -> "外语 日语".equals(text(more, R.id.lable)) && rows(lv) == 1);
		// Choosing N1级 shows a one-row level (真题); cancel then returns to 日语's level, whose single
		// row is N1级.
		row(lv, 0).performClick();
		idleUntil(() -> "外语 日语 N1级".equals(text(more, R.id.lable)) && rows(lv) == 1);
		more.findViewById(R.id.cancel).performClick();
		assertEquals("N1级", text(row(lv, 0), R.id.name));

		// A second school with a different flag gets its own tree, whose first top-level row is
		// 会计.
		school("9000000002", "0");
		CourseTypeActivity other = open(CourseTypeActivity.class, null);
		assertEquals("会计", text(row(list(other, 1), 0), R.id.name));
	}

	@Test
	public void j29SearchSortAndFilterACourseList() {
		school(PLATFORM, "1");
		CourseListActivity search = screen(CourseListActivity.class, "name", "雅思");
		ListView lv = list(search, 3);
		// The bar linearLayout1 is visible for school(PLATFORM, "1") and gone for "0", as the end
		// of the test checks.
		assertEquals(View.VISIBLE, search.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals("雅思听力技巧", text(row(lv, 0), R.id.title));
		assertEquals("￥9.9", text(row(lv, 0), R.id.price));
		// Each click on price reorders the three rows; the waits look for a changed first row
		// because the count stays 3, and the second click puts the first click's top course last.
		search.findViewById(R.id.price).performClick();
		idleUntil(() -> rows(lv) == 3 && !"雅思听力技巧".equals(text(row(lv, 0), R.id.title)));
		String cheapest = text(row(lv, 0), R.id.title);
		search.findViewById(R.id.price).performClick();
		idleUntil(() -> rows(lv) == 3 && !cheapest.equals(text(row(lv, 0), R.id.title)));
		assertEquals(cheapest, text(row(lv, 2), R.id.title));
		row(lv, 2).performClick();
		assertEquals(IELTS, assertScreen(BuyCourseContentActivity.class, next(search)).getStringExtra("courseId"));

		search.findViewById(R.id.address).performClick();
		Intent city = waitNext(search);
		assertScreen(CitySelectActivity.class, city);
		// A city no course matches empties the list and leaves no footer, and the address view
		// takes the city name.
		shadowOf(search).receiveResult(city, Activity.RESULT_OK, new Intent().putExtra("cityName", "上海市").putExtra("citySzcode", "310000"));
		idleUntil(() -> rows(lv) == 0 && lv.getFooterViewsCount() == 0);
		assertEquals("上海市", text(search, R.id.address));
		// An empty cityName drops the city filter, bringing back the three rows.
		shadowOf(search).receiveResult(city, Activity.RESULT_OK, new Intent().putExtra("cityName", ""));
		idleUntil(() -> rows(lv) == 3);

		server.store().seedById("micros", "9000000604").remove("price"); // a lecture entered without a price
		((TextView) search.findViewById(R.id.search_text)).setText("数学");
		search.findViewById(R.id.searchs).performClick();
		idleUntil(() -> rows(lv) == 2);
		// A lecture whose price was removed shows 免费 instead of a figure.
		assertEquals("免费", text(row(lv, 0), R.id.price));

		school(PLATFORM, "0");
		CourseListActivity plain = screen(CourseListActivity.class, "name", "会计");
		assertEquals(View.GONE, plain.findViewById(R.id.linearLayout1).getVisibility());
	}

	@Test
	public void j30FindTeachersByNameAndOpenTheirSpace() {
		login("bob");
		school(PLATFORM, "1");
		// An empty searchText extra starts the list with every teacher; later searches come from
		// the search_text box.
		TeacherListActivity teachers = screen(TeacherListActivity.class, "searchText", "");
		ListView lv = list(teachers, 2);
		assertEquals("李老师", text(row(lv, 0), R.id.name));
		assertEquals("课程：1", text(row(lv, 1), R.id.course_count));
		assertEquals(View.VISIBLE, teachers.findViewById(R.id.subject).getVisibility());
		((TextView) teachers.findViewById(R.id.search_text)).setText("王");
		teachers.findViewById(R.id.searchs).performClick();
		idleUntil(() -> rows(lv) == 1 && "王老师".equals(text(row(lv, 0), R.id.name)));
		clickItem(lv, 0);
		assertEquals("9000000401", assertScreen(HomeOtherActivity.class, waitNext(teachers)).getStringExtra("homeId"));

		((TextView) teachers.findViewById(R.id.search_text)).setText("");
		click(teachers, R.id.address);
		Intent city = next(teachers);
		// The teacher list is sent result code 3006 from the city picker, where the course list
		// got RESULT_OK.
		shadowOf(teachers).receiveResult(city, 3006, new Intent().putExtra("cityName", "上海市").putExtra("citySzcode", "310000"));
		idleUntil(() -> rows(lv) == 1 && "王老师".equals(text(row(lv, 0), R.id.name)));
		// Clearing the city brings back both teachers, so the subject filter after it narrows to
		// 李老师 on its own.
		shadowOf(teachers).receiveResult(city, 3006, new Intent().putExtra("cityName", ""));
		idleUntil(() -> rows(lv) == 2);
		click(teachers, R.id.subject);
		shadowOf(teachers).receiveResult(next(teachers), Activity.RESULT_OK, new Intent().putExtra("typeName", "高中").putExtra("subjectName", "数学"));
		idleUntil(() -> rows(lv) == 1 && "李老师".equals(text(row(lv, 0), R.id.name)));
	}

	@Test
	public void j31ASeriesCourseShowsItsLessonsReviewsAndConsulting() {
		login("bob");
		BuyCourseContentActivity course = screen(BuyCourseContentActivity.class, "courseId", IELTS, "courseMoney", "199");
		ListView lv = list(course, 2);
		View h = head(lv);
		// Header of the paid series course: name, money shown as ￥199.0, lesson count and teacher,
		// with the buy button visible.
		assertEquals("雅思口语精讲 ￥199.0 2 王老师", text(h, R.id.name) + " " + text(h, R.id.money) + " " + text(h, R.id.course_count)
				+ " " + text(h, R.id.teacher));
		assertEquals(View.VISIBLE, h.findViewById(R.id.buy).getVisibility());
		assertEquals("雅思口语Part2", text(row(lv, 0), R.id.title));
		// A lesson of the paid course opens MicroCourseActivity, whereas a lesson of the free
		// course below opens CourseContentActivity.
		row(lv, 0).performClick();
		assertEquals("9000000602", assertScreen(MicroCourseActivity.class, waitNext(course)).getStringExtra("id"));

		// Switching to comments empties the list; menu_3 shows the total, 全部(0).
		h.findViewById(R.id.comment).performClick();
		idleUntil(() -> "全部(0)".equals(text(h, R.id.menu_3)));
		assertEquals(0, rows(lv));

		h.findViewById(R.id.btn_request).performClick();
		assertScreen(ChatActivity.class, waitNext(course));
		school(PLATFORM, "1");
		h.findViewById(R.id.collection).performClick();
		assertEquals("收藏成功", waitToast());

		BuyCourseContentActivity free = screen(BuyCourseContentActivity.class, "courseId", MATH, "courseMoney", "0");
		ListView fl = list(free, 2);
		// With money 0 both the price and the buy button are hidden.
		assertEquals(View.GONE, head(fl).findViewById(R.id.money).getVisibility());
		assertEquals(View.GONE, head(fl).findViewById(R.id.buy).getVisibility());
		row(fl, 0).performClick();
		assertEquals("9000000604", assertScreen(CourseContentActivity.class, waitNext(free)).getStringExtra("id"));
	}

	@Test
	public void j32AReviewAFollowUpAndTheProvidersReply() {
		login("bob");
		ListView paid = list(openCourse(IELTS, "199"), 2);
		// A paid course refuses a review from a user who has not bought it.
		head(paid).findViewById(R.id.send_comment).performClick();
		assertEquals("购买后才能发表评价", waitToast());

		ListView lv = list(openCourse(MATH, "0"), 2);
		View h = head(lv);
		// On the free course send_comment shows the form (menu_2), and ok with empty content is
		// refused.
		h.findViewById(R.id.send_comment).performClick();
		assertEquals(View.VISIBLE, h.findViewById(R.id.menu_2).getVisibility());
		h.findViewById(R.id.ok).performClick();
		assertEquals("请输入评论内容", waitToast());
		// menu_7 takes the radio_select drawable when chosen; menu_8 is picked after it, and the
		// review then counts under 中评 in menu_5.
		h.findViewById(R.id.menu_7).performClick();
		assertEquals(R.drawable.radio_select, shadowOf(h.findViewById(R.id.menu_7).getBackground()).getCreatedFromResId());
		h.findViewById(R.id.menu_8).performClick();
		((TextView) h.findViewById(R.id.comment_content)).setText("讲得清楚");
		h.findViewById(R.id.ok).performClick();
		assertEquals("评价成功", waitToast());
		idleUntil(() -> rows(lv) == 1 && "中评(1)".equals(text(head(lv), R.id.menu_5)));
		// After one review the button reads 追加评价; after the follow-up it is hidden, so a user gets
		// one review and one follow-up.
		assertEquals("追加评价", text(h, R.id.send_comment));
		assertEquals("讲得清楚", text(row(lv, 0), R.id.content));
		h.findViewById(R.id.send_comment).performClick();
		((TextView) h.findViewById(R.id.comment_content)).setText("例题很多");
		h.findViewById(R.id.ok).performClick();
		assertEquals("追加评价成功", waitToast());
		idleUntil(() -> rows(lv) == 1 && "例题很多".equals(text(row(lv, 0), R.id.again_comment)));
		assertEquals(View.GONE, h.findViewById(R.id.send_comment).getVisibility());
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.reply).getVisibility());

		// As the course's teacher the review button is hidden, and reply opens
		// ReplyCommentActivity titled with the reviewer's name.
		login("李老师");
		BuyCourseContentActivity own = openCourse(MATH, "0");
		ListView ol = list(own, 2);
		assertEquals(View.GONE, head(ol).findViewById(R.id.send_comment).getVisibility());
		head(ol).findViewById(R.id.comment).performClick();
		idleUntil(() -> rows(ol) == 1);
		row(ol, 0).findViewById(R.id.reply).performClick();
		Intent ask = waitNext(own);
		ReplyCommentActivity reply = open(ReplyCommentActivity.class, ask);
		assertEquals("bob", text(reply, R.id.title));
		((TextView) reply.findViewById(R.id.content)).setText("谢谢支持");
		reply.findViewById(R.id.send).performClick();
		// The reply screen's result code and Intent are passed to the course page's
		// onActivityResult by hand; only then does it toast and show the reply text.
		shadowOf(own).receiveResult(ask, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		assertEquals("回复成功", waitToast());
		idleUntil(() -> rows(ol) == 1 && "谢谢支持".equals(text(row(ol, 0), R.id.reply_comment)));
	}

	@Test
	public void j33ShareACourseOrAMicroLectureToMySpaceOrQq() {
		Store.User bob = login("bob");
		BuyCourseContentActivity course = openCourse(IELTS, "199");
		ListView lv = list(course, 2);
		// The share menu has five items; item 2 posts to the user's space, items 0 and 1 go
		// through QQ.
		head(lv).findViewById(R.id.share).performClick();
		ListView menu = popupList();
		assertEquals(5, menu.getAdapter().getCount());
		menu.performItemClick(null, 2, 0);
		assertEquals("分享成功。", waitToast());
		menu.performItemClick(null, 0, 0);
		// With no QQ sign-in either alert may come first, so both texts are accepted.
		assertTrue(waitAlert().matches("未登录QQ|分享未发送"));
		// no QQ linked yet: the share binds the signed-in QQ first, then posts (the stand-in does not send it)
		QQLoginHelper.mQQAuth = null;
		// The QQ sign-in is cleared again at the end of the QQ part so the rest of the test runs
		// signed out of QQ.
		Tencent.signInForTest("QQBOB", "t1", "bob");
		menu.performItemClick(null, 0, 0);
		assertEquals("分享未发送", waitAlert());
		assertEquals("操作成功", waitAlert());
		// The binding path ends with two alerts and leaves the course page open.
		assertFalse(course.isFinishing());
		Tencent.signInForTest(null, null, null);

		BuyCourseContentActivity free = openCourse(MATH, "0");
		ListView fl = list(free, 2);
		row(fl, 1).performClick();
		CourseContentActivity lecture = open(CourseContentActivity.class, waitNext(free));
		lecture.findViewById(R.id.share).performClick();
		menu = popupList();
		menu.performItemClick(null, 2, 0);
		assertEquals("分享成功。", waitToast());
		menu.performItemClick(null, 1, 0);
		assertEquals("分享未发送", waitAlert());
		shadowOf(lecture).callOnActivityResult(10103, Activity.RESULT_OK, new Intent());

		assertEquals(Arrays.asList(bob.id + " class://" + IELTS, bob.id + " course://9000000603"),
				server.store().table("topics").stream().map(t -> t.get("uid") + " " + t.get("url")).collect(Collectors.toList()));
	}

	@Test
	public void j34AUsersCoursesAndACoursesMicroLectures() {
		login("bob");
		// Another user's course list, opened by userId; its title still reads 我的课程.
		HomeCourseActivity courses = screen(HomeCourseActivity.class, "userId", "9000000402");
		ListView lv = list(courses, 1);
		assertEquals("我的课程", text(courses, R.id.title));
		assertEquals("免费", text(row(lv, 0), R.id.money));
		row(lv, 0).performClick();
		assertEquals(MATH, assertScreen(BuyCourseContentActivity.class, next(courses)).getStringExtra("courseId"));

		HomeMicroCourseActivity micros = screen(HomeMicroCourseActivity.class, "courseId", MATH, "courseName", "高中数学入门");
		ListView ml = list(micros, 2);
		assertEquals("数列", text(row(ml, 0), R.id.title));
		assertEquals("李老师", text(row(ml, 0), R.id.teacher));
		row(ml, 1).performClick();
		assertEquals("9000000603", next(micros).getStringExtra("id"));

		// The variant opened with userName titles the list after that name and prefixes each row
		// with 微课名：.
		HomeOtherCourseActivity other = screen(HomeOtherCourseActivity.class, "userId", "9000000401", "userName", "王老师");
		ListView ol = list(other, 3);
		assertEquals("王老师的课程", text(other, R.id.title));
		assertEquals("微课名：雅思听力技巧", text(row(ol, 0), R.id.title));
	}

	/** the screen a school row of the search results opens (SearchAdapter: AgencyActivity.showActivity) */
	AgencyActivity agency(String schoolId) {
		// A bare set-up Activity acts as the caller, so showActivity starts AgencyActivity from it
		// as a search row would; the started Intent is then opened as the real screen.
		Activity results = Robolectric.buildActivity(Activity.class).setup().get();
		AgencyActivity.showActivity(results, schoolId, R.id.imageView);
		return open(AgencyActivity.class, waitNext(results));
	}

	@Test
	public void j35AnInstitutionsInformation() {
		AgencyActivity guest = agency(PLATFORM);
		// As a guest, menu_1 asks the user to log in first.
		guest.findViewById(R.id.menu_1).performClick();
		assertEquals("请先登录", waitAlert());

		login("bob");
		AgencyActivity signed = agency(PLATFORM);
		View v = signed.getWindow().getDecorView();
		assertEquals("PX培训平台", text(v, R.id.title));
		assertEquals("综合培训", text(v, R.id.typeName));
		assertEquals(View.VISIBLE, signed.findViewById(R.id.layout).getVisibility());
		signed.findViewById(R.id.menu_3).performClick();
		// menu_3 pops up a title followed by the school's two numbers.
		assertEquals(Arrays.asList("请选择 要拨打的号码", "010-62345678", "13800138000"), popupTexts());
		signed.findViewById(R.id.menu_4).performClick();
		assertScreen(ShowMapActivity.class, next(signed));
		signed.findViewById(R.id.menu_2).performClick();
		assertEquals(PLATFORM, assertScreen(MicroCourseListActivity.class, next(signed)).getStringExtra("schoolId"));
		signed.findViewById(R.id.menu_1).performClick();
		assertEquals(PLATFORM, waitNext(signed).getStringExtra("homeId"));

		// The second school is given an empty phone before its page opens; layout is then hidden
		// for it.
		server.store().seedFind("schoolInfo", "schoolId", "9000000002").put("phone", "");
		AgencyActivity unsigned = agency("9000000002");
		assertEquals(View.GONE, unsigned.findViewById(R.id.layout).getVisibility());
		// menu_3 is clicked with the empty phone before menu_2, and the alert that follows is
		// menu_2's uncertified message.
		unsigned.findViewById(R.id.menu_3).performClick();
		unsigned.findViewById(R.id.menu_2).performClick();
		assertEquals("该机构还没有认证", waitAlert());
	}
}
