package com.zenvavan.px;

import static com.zenvavan.px.HomeJobsTest.alert;
import static com.zenvavan.px.HomeJobsTest.assertScreen;
import static com.zenvavan.px.HomeJobsTest.click;
import static com.zenvavan.px.HomeJobsTest.findText;
import static com.zenvavan.px.HomeJobsTest.login;
import static com.zenvavan.px.HomeJobsTest.setParam;
import static com.zenvavan.px.HomeJobsTest.waitNext;
import static com.zenvavan.px.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.UserDao;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Area 10: search, and picking a school, city, area, type or subject (J77-J81). */
public class SearchJobsTest extends JobTestBase {
	final Context app = RuntimeEnvironment.getApplication();


	SearchActivity search() {
		return open(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("cityName", "重庆市").putExtra("cityCode", "500000"));
	}

	/** the result screen the search started, and its list once filled */
	ListView results(Activity from) {
		SearchResultActivity r = open(SearchResultActivity.class, waitNext(this, from));
		return (ListView) r.findViewById(R.id.listView);
	}

	@Test
	public void j77SearchMicroCourses() {
		login(this, "小明");
		SearchActivity a = search();
		((EditText) a.findViewById(R.id.micro_key)).setText("雅思");
		((EditText) a.findViewById(R.id.teacher)).setText("王");
		click(a, R.id.search2);
		Intent first = waitNext(this, a);
		assertEquals("4", first.getStringExtra("type"));
		((EditText) a.findViewById(R.id.micro_key)).setText("函数");
		((EditText) a.findViewById(R.id.teacher)).setText("");
		click(a, R.id.search2);
		Intent second = waitNext(this, a);
		assertFalse(second.getStringArrayListExtra("findList").contains("lable,雅思"));
		SearchResultActivity r = open(SearchResultActivity.class, first);
		ListView list = (ListView) r.findViewById(R.id.listView);
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		assertEquals("9000000605", next(r).getStringExtra("id"));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 0);
		ListView menu = ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_panel));
		menu.performItemClick(null, 0, 0);
		assertEquals("课程收藏成功", ShadowToast.getTextOfLatestToast());
		menu.performItemClick(null, 0, 0);
		assertEquals("该课程已经收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j77SearchTopicsPeopleAndGroupsNearby() {
		setParam("lon_loc", "106.56,29.56");
		Store.User hong = login(this, "小红");
		setParam("lon_loc", "106.57,29.56");
		Store.User gang = login(this, "小刚");
		setParam("lon_loc", "106.55,29.56");
		login(this, "小明");
		SearchActivity a = search();
		HomeJobsTest.post(this, a, "周末一起学雅思");
		ChatActivity.showByUid(a, 0, hong.id + "," + gang.id);
		assertScreen(ChatActivity.class, waitNext(this, a));

		click(a, R.id.menu_2);
		assertEquals("查找附近的话题", text(a, R.id.content));
		((EditText) a.findViewById(R.id.key)).setText("雅思");
		click(a, R.id.search1);
		ListView topics = results(a);
		assertEquals("周末一起学雅思", label(topics.getAdapter().getView(1, null, topics), R.id.content));

		click(a, R.id.menu_4);
		click(a, R.id.find);
		ListView people = results(a);
		assertEquals(3, people.getAdapter().getCount());
		View nearest = people.getAdapter().getView(1, null, people);
		assertEquals("小红", label(nearest, R.id.title));
		assertEquals("967m", label(nearest, R.id.time));
		nearest.performClick();
		assertEquals(String.valueOf(hong.id), waitNext(this, (Activity) people.getContext()).getStringExtra("homeId"));

		click(a, R.id.menu_3);
		((EditText) a.findViewById(R.id.key)).setText("小刚");
		click(a, R.id.search1);
		ListView groups = results(a);
		View group = groups.getAdapter().getView(1, null, groups);
		assertEquals("小明、小红、小刚(3人)", label(group, R.id.title));
		group.performClick();
		Intent chat = next((Activity) groups.getContext());
		assertScreen(ChatActivity.class, chat);
		assertEquals(String.valueOf(server.store().table("chatGroups").get(0).get("id")), chat.getStringExtra("groupId"));
	}

	static String label(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void j78FindUserByAccountNumber() {
		Store.User hong = login(this, "小红");
		login(this, "小明");
		SearchActivity a = search();
		((EditText) a.findViewById(R.id.home_code)).setText("999999");
		click(a, R.id.search);
		idleUntil(() -> "该微讲台号不存在".equals(ShadowToast.getTextOfLatestToast()), 8000);
		((EditText) a.findViewById(R.id.home_code)).setText(hong.account);
		click(a, R.id.search);
		assertEquals(String.valueOf(hong.id), waitNext(this, a).getStringExtra("homeId"));
	}

	@Test
	public void j79PickCityAreaTypeAndSubject() {
		login(this, "小明");
		SearchActivity a = search();
		click(a, R.id.city);
		Intent pick = next(a);
		CitySelectActivity city = open(CitySelectActivity.class, pick);
		ListView cities = (ListView) city.findViewById(R.id.listView);
		idleUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 4, 8000);
		((EditText) city.findViewById(R.id.search)).setText("北");
		assertEquals(1, cities.getAdapter().getCount());
		cities.getAdapter().getView(0, null, cities).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertEquals("北京市", text(a, R.id.city));
		assertEquals("110000", UserDao.findCity(a).get("city_code"));

		AddressSelectActivity.showActivity(a, "重庆", "500000", JsonHelper.getObject("[{\"name\":\"渝中区\",\"list\":[]}]", ArrayList.class));
		AddressSelectActivity address = open(AddressSelectActivity.class, next(a));
		click(address, R.id.btn_icon);
		Intent cityPick = next(address);
		Intent shanghai = new Intent().putExtra("cityName", "上海市").putExtra("citySzcode", "310000");
		shadowOf(address).receiveResult(cityPick, Activity.RESULT_OK, shanghai);
		assertEquals("上海", text(address, R.id.city));
		ListView areas = (ListView) address.findViewById(R.id.listView1);
		idleUntil(() -> areas.getAdapter().getCount() == 1 && findText(areas.getAdapter().getView(0, null, areas), "陆家嘴") != null, 8000);
		areas.getAdapter().getView(0, null, areas).performClick();
		assertEquals("陆家嘴", shadowOf(address).getResultIntent().getStringExtra("name"));

		TypeSelectActivity type = open(TypeSelectActivity.class, null);
		ListView types = (ListView) type.findViewById(R.id.listView);
		idleUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2, 8000);
		types.performItemClick(null, 1, 0);
		ListView kinds = (ListView) type.findViewById(R.id.listView1);
		kinds.getAdapter().getView(0, null, kinds).performClick();
		assertEquals("英语", shadowOf(type).getResultIntent().getStringExtra("name"));

		SubjectSelectActivity.showActivity(a, "", "");
		SubjectSelectActivity subject = open(SubjectSelectActivity.class, next(a));
		ListView stages = (ListView) subject.findViewById(R.id.listView);
		ListView subjects = (ListView) subject.findViewById(R.id.listView1);
		idleUntil(() -> stages.getAdapter().getCount() == 3 && subjects.getAdapter().getCount() == 3, 8000);
		stages.getAdapter().getView(1, null, stages).performClick();
		subjects.getAdapter().getView(1, null, subjects).performClick();
		assertEquals("初中", shadowOf(subject).getResultIntent().getStringExtra("typeName"));
		assertEquals("数学", shadowOf(subject).getResultIntent().getStringExtra("subjectName"));
	}

	/** joins 新知培训学校 through BindSchoolActivity's form */
	BindSchoolActivity bind(String code) {
		BindSchoolActivity b = open(BindSchoolActivity.class, null);
		((EditText) b.findViewById(R.id.password)).setText(code);
		click(b, R.id.ok);
		return b;
	}

	@Test
	public void j80ChooseLeaveAndShortcutASchool() {
		Store.User u = login(this, "小明");
		BindSchoolActivity joined = bind("XZ8888");
		idleUntil(() -> joined.isFinishing(), 8000);
		setParam("schoolId", u.id + ",9000000001");
		SchoolSelectActivity a = open(SchoolSelectActivity.class, null);
		ListView list = (ListView) a.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter().getCount() == 2, 8000);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.icon).getVisibility());
		list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 0);
		findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "创建快捷方式到桌面").performClick();
		Intent[] shortcut = new Intent[1];
		idleUntil(() -> {
			for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())) {
					shortcut[0] = b;
				}
			}
			return shortcut[0] != null;
		}, 8000);
		assertEquals("新知培训学校", shortcut[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent start = (Intent) shortcut[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("9000000002", start.getStringExtra("sid"));
		assertEquals("0", start.getStringExtra("sType"));
		assertEquals(48, ((Bitmap) shortcut[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());

		list.performItemClick(null, 1, 0);
		assertEquals(u.id + ",9000000002", PhoneDAO.getParamValue(a, "schoolId"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		list.getOnItemLongClickListener().onItemLongClick(list, list, 1, 0);
		findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "退出学校").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出该学校吗？", String.valueOf(shadowOf(confirm).getMessage()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 1, 8000);
		assertEquals("退出学校成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j81JoinASchoolWithAnActivationCode() {
		login(this, "小明");
		BindSchoolActivity b = bind("");
		assertEquals("请输入绑定码", alert());
		idleUntil(() -> ((ImageView) b.findViewById(R.id.image)).getDrawable() != null, 8000);
		((EditText) b.findViewById(R.id.password)).setText("123456");
		click(b, R.id.ok);
		idleUntil(() -> "绑定码不正确".equals(alert()), 8000);
		((EditText) b.findViewById(R.id.password)).setText("XZ8888");
		click(b, R.id.ok);
		idleUntil(() -> b.isFinishing(), 8000);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("成功加入新知培训学校", ShadowToast.getTextOfLatestToast());
		MySchoolActivity mine = open(MySchoolActivity.class, null);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter().getCount() == 2, 8000);
		assertNotNull(findText(list.getAdapter().getView(1, null, list), "新知培训学校"));
		bind("XZ8888");
		idleUntil(() -> "您已经加入了该学校".equals(alert()), 8000);
	}
}
