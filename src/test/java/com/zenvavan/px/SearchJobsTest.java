/*
 * Exercises the search screen and the city, area, type, subject and school pickers against the
 * in-process server's store. search() opens SearchActivity for a fixed city, and results() opens
 * whatever screen that search started. Picker results are handed back by hand with receiveResult,
 * because Robolectric does not deliver activity results by itself. Locations and school ids are
 * set through setParam before or between logins, so the order of those calls decides what the
 * server records for each user.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.UserDao;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Area 10: search, and picking a school, city, area, type or subject (J77-J81). */
public class SearchJobsTest extends JobTestBase {
	final Context app = RuntimeEnvironment.getApplication();

	SearchActivity search() {
		// Every search starts from city 重庆市, code 500000.
		return open(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("cityName", "重庆市").putExtra("cityCode", "500000"));
	}

	/** the result screen the search started, and its list once filled */
	ListView results(Activity from) {
		// This waits for the intent the search screen started and opens that activity, so it must
		// follow a search click.
		SearchResultActivity r = open(SearchResultActivity.class, waitNext(from));
		return listView(r);
	}

	@Test
	public void j77SearchMicroCourses() {
		login("小明");
		// Removing the price from seeded lecture 9000000605 makes its result row show 免费; that
		// lecture sits at index 1 below.
		server.store().seedById("micros", "9000000605").remove("price"); // a lecture entered without a price
		SearchActivity a = search();
		((EditText) a.findViewById(R.id.micro_key)).setText("雅思");
		((EditText) a.findViewById(R.id.teacher)).setText("王");
		click(a, R.id.search2);
		Intent first = waitNext(a);
		// A search with both a keyword and a teacher is sent as type "4".
		assertEquals("4", first.getStringExtra("type"));
		((EditText) a.findViewById(R.id.micro_key)).setText("函数");
		((EditText) a.findViewById(R.id.teacher)).setText("");
		click(a, R.id.search2);
		Intent second = waitNext(a);
		// The second search's filters do not carry over the first keyword, so earlier criteria do
		// not leak into later searches.
		assertFalse(second.getStringArrayListExtra("findList").contains("lable,雅思"));
		SearchResultActivity r = open(SearchResultActivity.class, first);
		ListView list = listView(r);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("免费", text(list.getAdapter().getView(1, null, list), R.id.money));
		list.performItemClick(null, 1, 0);
		assertEquals("9000000605", next(r).getStringExtra("id"));
		// A long press on a row opens a popup menu instead of a screen. Its first entry favorites
		// the course, and choosing it again reports that the course is already favorited.
		hold(list, 0);
		assertNull(next(r));
		ListView menu = popupList();
		menu.performItemClick(null, 0, 0);
		assertEquals("课程收藏成功", toast());
		menu.performItemClick(null, 0, 0);
		assertEquals("该课程已经收藏", toast());
	}

	@Test
	public void j77SearchTopicsPeopleAndGroupsNearby() {
		// Each user's location is set just before their login, which is where it is recorded. 小红
		// is 0.01° of longitude east of 小明 at latitude 29.56. That is about 0.01 × 111.2 km × cos
		// 29.56° ≈ 967 m, and 小刚 is twice as far, so 小红 comes first.
		setParam("lon_loc", "106.56,29.56");
		Store.User hong = login("小红");
		setParam("lon_loc", "106.57,29.56");
		Store.User gang = login("小刚");
		setParam("lon_loc", "106.55,29.56");
		login("小明");
		SearchActivity a = search();
		post(a, "周末一起学雅思");
		// This creates a chat group of 小红 and 小刚 with the searcher, so the group search below can
		// find it by a member's name.
		ChatActivity.showByUid(a, 0, hong.id + "," + gang.id);
		assertScreen(ChatActivity.class, waitNext(a));

		click(a, R.id.menu_2);
		assertEquals("查找附近的话题", text(a, R.id.content));
		((EditText) a.findViewById(R.id.key)).setText("雅思");
		click(a, R.id.search1);
		ListView topics = results(a);
		assertEquals("周末一起学雅思", text(topics.getAdapter().getView(1, null, topics), R.id.content));

		click(a, R.id.menu_4);
		click(a, R.id.find);
		ListView people = results(a);
		assertEquals(3, people.getAdapter().getCount());
		View nearest = people.getAdapter().getView(1, null, people);
		assertEquals("小红", text(nearest, R.id.title));
		assertEquals("967m", text(nearest, R.id.time));
		nearest.performClick();
		// Tapping a person opens their home page, keyed by the user's id as homeId.
		assertEquals(String.valueOf(hong.id), waitNext((Activity) people.getContext()).getStringExtra("homeId"));

		click(a, R.id.menu_3);
		((EditText) a.findViewById(R.id.key)).setText("小刚");
		click(a, R.id.search1);
		ListView groups = results(a);
		View group = groups.getAdapter().getView(1, null, groups);
		// The group title lists the members followed by the count in brackets.
		assertEquals("小明、小红、小刚(3人)", text(group, R.id.title));
		group.performClick();
		Intent chat = next((Activity) groups.getContext());
		assertScreen(ChatActivity.class, chat);
		assertEquals(String.valueOf(server.store().table("chatGroups").get(0).get("id")), chat.getStringExtra("groupId"));
	}

	@Test
	public void j78FindUserByAccountNumber() {
		Store.User hong = login("小红");
		login("小明");
		SearchActivity a = search();
		((EditText) a.findViewById(R.id.home_code)).setText("999999");
		click(a, R.id.search);
		// An unknown account number only produces a toast, so the test polls for it.
		idleUntil(() -> "该微讲台号不存在".equals(toast()));
		((EditText) a.findViewById(R.id.home_code)).setText(hong.account);
		click(a, R.id.search);
		assertEquals(String.valueOf(hong.id), waitNext(a).getStringExtra("homeId"));
	}

	@Test
	public void j79PickCityAreaTypeAndSubject() {
		login("小明");
		SearchActivity a = search();
		click(a, R.id.city);
		Intent pick = next(a);
		CitySelectActivity city = open(CitySelectActivity.class, pick);
		ListView cities = listView(city);
		// The city list fills asynchronously with four cities, and typing 北 filters it down to
		// one.
		idleUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 4);
		((EditText) city.findViewById(R.id.search)).setText("北");
		assertEquals(1, cities.getAdapter().getCount());
		cities.getAdapter().getView(0, null, cities).performClick();
		// Feeding the picker's result back stores the city for later use (code 110000) and updates
		// the button text.
		shadowOf(a).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertEquals("北京市", text(a, R.id.city));
		assertEquals("110000", UserDao.findCity(a).get("city_code"));
		CitySelectActivity.showActivity(a, "重庆市", "500000");
		CitySelectActivity again = open(CitySelectActivity.class, next(a));
		// A touch on the cover view closes the picker, which returns the city it was opened with
		// (500000).
		again.findViewById(R.id.slidedout_cover).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idleUntil(() -> again.isFinishing());
		assertEquals("500000", shadowOf(again).getResultIntent().getStringExtra("citySzcode"));

		AddressSelectActivity.showActivity(a, "重庆", "500000", JsonHelper.getObject("[{\"name\":\"渝中区\",\"list\":[]}]", ArrayList.class));
		AddressSelectActivity address = open(AddressSelectActivity.class, next(a));
		click(address, R.id.btn_icon);
		Intent cityPick = next(address);
		Intent shanghai = new Intent().putExtra("cityName", "上海市").putExtra("citySzcode", "310000");
		// Picking 上海市 in the address screen shows it as 上海 and reloads that city's areas,
		// replacing the 渝中区 list passed in.
		shadowOf(address).receiveResult(cityPick, Activity.RESULT_OK, shanghai);
		assertEquals("上海", text(address, R.id.city));
		ListView areas = (ListView) address.findViewById(R.id.listView1);
		idleUntil(() -> areas.getAdapter().getCount() == 1 && find(areas.getAdapter().getView(0, null, areas), "陆家嘴") != null);
		areas.getAdapter().getView(0, null, areas).performClick();
		assertEquals("陆家嘴", shadowOf(address).getResultIntent().getStringExtra("name"));

		TypeSelectActivity type = open(TypeSelectActivity.class, null);
		ListView types = listView(type);
		idleUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
		// The first list picks a category; the first entry of the second list returns 英语.
		types.performItemClick(null, 1, 0);
		ListView kinds = (ListView) type.findViewById(R.id.listView1);
		kinds.getAdapter().getView(0, null, kinds).performClick();
		assertEquals("英语", shadowOf(type).getResultIntent().getStringExtra("name"));

		// With no preset type or subject, picking index 1 in both lists returns 初中 and 数学.
		SubjectSelectActivity.showActivity(a, "", "");
		SubjectSelectActivity subject = open(SubjectSelectActivity.class, next(a));
		ListView stages = listView(subject);
		ListView subjects = (ListView) subject.findViewById(R.id.listView1);
		idleUntil(() -> stages.getAdapter().getCount() == 3 && subjects.getAdapter().getCount() == 3);
		stages.getAdapter().getView(1, null, stages).performClick();
		subjects.getAdapter().getView(1, null, subjects).performClick();
		assertEquals("初中", shadowOf(subject).getResultIntent().getStringExtra("typeName"));
		assertEquals("数学", shadowOf(subject).getResultIntent().getStringExtra("subjectName"));
	}

	/** joins 新知培训学校 through BindSchoolActivity's form, typing u's captcha */
	BindSchoolActivity bind(Store.User u, String code) {
		// The captcha stored on the user under schoolCode goes in the code field, and the code
		// argument goes in the password field, which holds the binding code.
		BindSchoolActivity b = open(BindSchoolActivity.class, null);
		// Filling in before the captcha image loads would race the captcha request.
		idleUntil(() -> ((ImageView) b.findViewById(R.id.image)).getDrawable() != null);
		((EditText) b.findViewById(R.id.code)).setText((String) u.more.get("schoolCode"));
		((EditText) b.findViewById(R.id.password)).setText(code);
		click(b, R.id.ok);
		return b;
	}

	@Test
	public void j80ChooseLeaveAndShortcutASchool() {
		Store.User u = login("小明");
		BindSchoolActivity joined = bind(u, "XZ8888");
		idleUntil(() -> joined.isFinishing());
		// schoolId holds the user id and the current school id separated by a comma; here it
		// points at the platform school.
		setParam("schoolId", u.id + ",9000000001");
		SchoolSelectActivity a = open(SchoolSelectActivity.class, null);
		ListView list = listView(a);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.icon).getVisibility());
		// The long-click listener is called directly on row 1, the newly joined school, to reach
		// its menu.
		list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 0);
		pick("创建快捷方式到桌面");
		Intent[] shortcut = new Intent[1];
		// The single-slot array lets the lambda record the shortcut broadcast once it appears
		// among the broadcasts sent so far.
		idleUntil(() -> {
			for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())) {
					shortcut[0] = b;
				}
			}
			return shortcut[0] != null;
		});
		assertEquals("新知培训学校", shortcut[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent start = (Intent) shortcut[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut starts the app with the school id as sid, sType "0" and a 48-pixel-wide
		// icon.
		assertEquals("9000000002", start.getStringExtra("sid"));
		assertEquals("0", start.getStringExtra("sType"));
		assertEquals(48, ((Bitmap) shortcut[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());

		list.performItemClick(null, 1, 0);
		// Choosing a school rewrites the second part of schoolId and returns RESULT_OK.
		assertEquals(u.id + ",9000000002", PhoneDAO.getParamValue(a, "schoolId"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 0);
		pick("退出学校");
		assertEquals("您确定要退出该学校吗？", confirm());
		// Leaving the joined school drops the list back to one entry.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("退出学校成功", toast());
	}

	@Test
	public void j81JoinASchoolWithAnActivationCode() {
		Store.User u = login("小明");
		// The checks run in order (empty binding code, wrong captcha, wrong binding code), each
		// needing the earlier field corrected first.
		BindSchoolActivity b = bind(u, "");
		assertEquals("请输入绑定码", alert());
		((EditText) b.findViewById(R.id.password)).setText("XZ8888");
		((EditText) b.findViewById(R.id.code)).setText("0000");
		click(b, R.id.ok);
		idleUntil(() -> "验证码错误".equals(alert()));
		((EditText) b.findViewById(R.id.code)).setText((String) u.more.get("schoolCode"));
		((EditText) b.findViewById(R.id.password)).setText("123456");
		click(b, R.id.ok);
		idleUntil(() -> "绑定码不正确".equals(alert()));
		((EditText) b.findViewById(R.id.password)).setText("XZ8888");
		click(b, R.id.ok);
		idleUntil(() -> b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("成功加入新知培训学校", toast());
		MySchoolActivity mine = open(MySchoolActivity.class, null);
		ListView list = listView(mine);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertNotNull(find(list.getAdapter().getView(1, null, list), "新知培训学校"));
		// Binding the same school a second time is refused with an already-joined alert.
		bind(u, "XZ8888");
		idleUntil(() -> "您已经加入了该学校".equals(alert()));
	}
}
