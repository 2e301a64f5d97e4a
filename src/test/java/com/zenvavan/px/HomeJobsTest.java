/*
 * Exercises home and discovery pages, in-app links, the personal-centre menu, notifications,
 * receivers, location, silent re-login, version updates, cache clearing, the app-wide close
 * broadcast and media downloads against the test server. Most tests open a screen, use idleUntil
 * to wait for content that arrives over the network, and then check the intents the screen starts.
 * They also check the options PhoneDAO stored and the files written under ZenvavanContext's cache
 * directories. Global state is set directly where a test needs it: loginState, the schoolId and
 * schoolType options, the http.proxyPort property, the active network info and the server store's
 * rows.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.FileDownloading;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.ReceiverUtils;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.webservice.InternetReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Area 1: home, channels, links, personal centre and the background jobs (J04-J16). */
public class HomeJobsTest extends JobTestBase {
	/**
	 * The application context, used for system services and for intents not tied to one screen.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Turns the checked IOException into an AssertionError, so the condition lambda at the end of
	 * j16 can call it without a try block.
	 */
	static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads a private field by name. getDeclaredField searches only the runtime class itself, not
	 * its superclasses, so the field must be declared there.
	 */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j04DiscoveryHomeOfTheCurrentSchool() {
		// Logging in stores schoolId as the user id, a comma, then the school id; for example,
		// user id 42 gives "42,9000000001".
		Store.User u = login("小明");
		FindNewActivity a = open(FindNewActivity.class, null);
		ListView list = listView(a);
		idleUntil(() -> "PX培训平台".equals(text(a, R.id.title)) && list.getAdapter().getCount() == 3);
		assertEquals(u.id + ",9000000001", PhoneDAO.getParamValue(a, "schoolId"));
		assertEquals("1", PhoneDAO.getParamValue(a, "schoolType"));
		// The advert panel of row 0 keeps its ImageViews in a private list. Two must appear, and
		// both must receive their pictures.
		List<ImageView> adverts = (List<ImageView>) field(list.getAdapter().getView(0, null, list).findViewById(R.id.adv_panel), "imageViews");
		idleUntil(() -> adverts.size() == 2 && adverts.get(0).getDrawable() != null && adverts.get(1).getDrawable() != null);
		// Row 1's left tile opens the course list for its label.
		list.getAdapter().getView(1, null, list).findViewById(R.id.image_left).performClick();
		Intent tile = next(a);
		assertScreen(CourseListActivity.class, tile);
		assertEquals("英语", tile.getStringExtra("name"));
		click(a, R.id.search);
		Intent search = next(a);
		assertScreen(MainActivity.class, search);
		assertEquals(1, search.getIntExtra("index", -1));
		click(a, R.id.school);
		Intent pick = next(a);
		assertScreen(SchoolSelectActivity.class, pick);
		// Picking a school is simulated by writing the new schoolId and delivering RESULT_OK. The
		// screen then reloads with the other title and 2 rows, and records schoolType 0.
		setParam("schoolId", u.id + ",9000000002");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
		idleUntil(() -> "新知培训学校".equals(text(a, R.id.title)) && list.getAdapter().getCount() == 2);
		assertEquals("0", PhoneDAO.getParamValue(a, "schoolType"));

		// With http.proxyPort set to 1 for an offline start, the test idles two real seconds. The
		// new screen must still show the 2 rows of the last load, and schoolId must stay
		// unchanged.
		System.setProperty("http.proxyPort", "1");
		FindNewActivity offline = open(FindNewActivity.class, null);
		long end = System.currentTimeMillis() + 2000;
		idleUntil(() -> System.currentTimeMillis() > end);
		assertEquals(2, listView(offline).getAdapter().getCount());
		assertEquals(u.id + ",9000000002", PhoneDAO.getParamValue(a, "schoolId"));
	}

	@Test
	public void j05ChannelPage() {
		// The channel id travels in the url extra.
		FindNewColumnActivity a = open(FindNewColumnActivity.class, new Intent(app, FindNewColumnActivity.class).putExtra("url", "9000000101"));
		ListView list = listView(a);
		idleUntil(() -> "职业技能".equals(text(a, R.id.caption)) && list.getAdapter().getCount() == 3);
		// Row 0 carries the channel's advert panel, which must be visible, and its first image
		// opens the linked course by courseId.
		View adverts = list.getAdapter().getView(0, null, list).findViewById(R.id.adv_panel);
		assertEquals(View.VISIBLE, adverts.getVisibility());
		((View) ((List<?>) field(adverts, "imageViews")).get(0)).performClick();
		Intent advert = waitNext(a);
		assertScreen(BuyCourseContentActivity.class, advert);
		assertEquals("9000000501", advert.getStringExtra("courseId"));
		View row = list.getAdapter().getView(2, null, list);
		// Row 2 has only a left tile, and its right tile is INVISIBLE, so it still takes up space.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.image_right).getVisibility());
		row.findViewById(R.id.image_left).performClick();
		assertEquals("设计", next(a).getStringExtra("name"));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void j06OlderFindPage() {
		login("小明");
		FindActivity a = open(FindActivity.class, null);
		// The pager's count comes from data saved at login, so it is right before any network
		// reply.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.guidePages)).getAdapter().getCount()); // the adverts saved at login
		// Tiles are found by their text, and the click goes to the tile's parent view.
		idleUntil(() -> find(a.findViewById(R.id.client), "英语") != null);
		assertEquals(View.GONE, a.findViewById(R.id.footer_back).getVisibility());
		((View) find(a.findViewById(R.id.client), "英语").getParent()).performClick();
		Intent result = waitNext(a);
		assertScreen(SearchResultActivity.class, result);
		assertEquals("4", result.getStringExtra("type"));
		assertTrue(result.getStringExtra("data").contains("\"long_id\":\"9000000601\""));
		((View) find(a.findViewById(R.id.client), "数学").getParent()).performClick();
		// The second tile passes a search as a list: the search URL, then "lable,value" and
		// "isJxsp,1" pairs.
		assertEquals(Arrays.asList("http://www.px-portal.example/pxs/search/course/searchcourse.htm", "lable,数学", "isJxsp,1"),
				waitNext(a).getStringArrayListExtra("findList"));
		click(a, R.id.city);
		Intent pick = next(a);
		assertScreen(CitySelectActivity.class, pick);
		// The picked city returns name and code in the result. The code is persisted through
		// UserDao, and the name is shown and passed on to search.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityName", "北京市").putExtra("citySzcode", "110000"));
		assertEquals("北京市", text(a, R.id.city));
		assertEquals("110000", UserDao.findCity(a).get("city_code"));
		click(a, R.id.search);
		assertEquals("北京市", next(a).getStringExtra("cityName"));
	}

	@Test
	public void j06LoggedOutFindPageAsksToLogIn() {
		// Forcing LOGIN_OUT makes the screen show its login footer. Search is refused with a
		// toast, and the login button opens LoginActivity.
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
		FindActivity a = open(FindActivity.class, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.footer_back).getVisibility());
		click(a, R.id.search);
		assertEquals("您还未登录，请先登录后再访问。", toast());
		click(a, R.id.login);
		assertScreen(LoginActivity.class, next(a));
	}

	@Test
	public void j07LinksOpenTheirScreens() {
		login("小明");
		setParam("schoolType", "0");
		MyActivity a = open(MyActivity.class, null);
		post(a, "今天学习了雅思口语");
		Object topicId = server.store().table("topics").get(0).get("topicId");
		// Each row gives a link, the screen it must open, the extra to check and that extra's
		// expected value.
		Object[][] links = { { "course://9000000601", MicroCourseActivity.class, "id", "9000000601" },
				{ "class://9000000501", BuyCourseContentActivity.class, "courseId", "9000000501" },
				{ "channel://9000000101", FindNewColumnActivity.class, "url", "9000000101" },
				{ "teacherSearch://王", TeacherListActivity.class, "searchText", "王" },
				{ "courseSearch://英语", CourseListActivity.class, "name", "英语" },
				{ "space://9000000002", HomeOtherActivity.class, "homeId", "9000000002" },
				{ "teacher://9000000401", HomeOtherActivity.class, "homeId", "9000000401" },
				{ "topic://" + topicId, TopicActivity.class, null, null },
				{ "http://www.pages.example/about.html", WebViewActivity.class, "url", "http://www.pages.example/about.html" } };
		Intent i = null;
		for (Object[] link : links) {
			PXUtils.paserUrl(a, (String) link[0], 0);
			i = waitNext(a);
			assertScreen((Class<?>) link[1], i);
			// The topic link carries its data as an IntentEntity under result rather than a string
			// extra, so its topic content is checked instead.
			if (link[2] != null) {
				assertEquals(link[3], i.getStringExtra((String) link[2]));
			} else {
				assertEquals("今天学习了雅思口语", ((IntentEntity) i.getParcelableExtra("result")).getMap().get("topicContent"));
			}
		}
		// After the loop, i holds the intent from the last (http) link, which is reused to open
		// the page.
		WebViewActivity web = open(WebViewActivity.class, i);
		assertEquals("http://www.pages.example/about.html", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		// The page shares the app's session: the cookie for its URL carries JSESSIONID equal to
		// PhoneUtils.cookie's value.
		assertTrue(CookieManager.getInstance().getCookie("http://www.pages.example/about.html").contains("JSESSIONID=" + PhoneUtils.cookie.getValue()));
		// a page that fails online shows the WebView's own error; offline, the toast says so
		WebView page = (WebView) web.findViewById(R.id.webView1);
		// Toasts are reset first, so a null result means this error showed none.
		ShadowToast.reset();
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "", "http://www.pages.example/about.html");
		assertNull(toast());
		// Removing the active network info makes the same error show the connection-failed toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "", "http://www.pages.example/about.html");
		assertEquals("网络连接失败，请检查网络设置", toast());
	}

	@Test
	public void j08PersonalCentreMenu() {
		// With schoolType 1 and nobody logged in, linearLayout1 is visible and settings leads to
		// login.
		setParam("schoolType", "1");
		ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
		MyActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout1).getVisibility());
		click(a, R.id.btn_setting);
		assertScreen(LoginActivity.class, next(a));
		login("小明");
		Object[][] menu = { { R.id.btn_book, MyOrderActivity.class }, { R.id.btn_attention, AttentionActivity.class },
				{ R.id.btn_collecton, CollectionActivity.class }, { R.id.btn_sell_order, SellOrderActivity.class },
				{ R.id.btn_learn, MyLearnActivity.class }, { R.id.btn_wallet, MyWalletActivity.class },
				{ R.id.btn_setting, SetUpActivity.class } };
		// After login, each menu button opens its own screen.
		for (Object[] m : menu) {
			click(a, (Integer) m[0]);
			assertScreen((Class<?>) m[1], next(a));
		}
		setParam("schoolType", "0");
		// After schoolType switches to 0, a pause and resume must hide linearLayout1, so the
		// option is applied again on resume.
		c.pause().resume();
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout1).getVisibility());
	}

	@Test
	public void j09PushNotificationsOpenTheirScreens() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each row gives the notification type, the screen its content intent opens, and the index
		// extra, with -1 where none is set.
		Object[][] types = { { 0, WelcomeActivity.class, 3 }, { 1, WelcomeActivity.class, 4 }, { 2, CallMeActivity.class, -1 },
				{ 3, ReplyActivity.class, -1 }, { 4, NoticeActivity.class, -1 }, { 5, WelcomeActivity.class, 1 } };
		int sounds = 0;
		for (Object[] t : types) {
			Notification n = PXUtils.createNotification(app, nm, "小红", "你好", (Integer) t[0]);
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			assertScreen((Class<?>) t[1], i);
			assertEquals(t[2], i.getIntExtra("index", -1));
			// Every notification must cancel itself when tapped.
			assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			sounds += (n.defaults & Notification.DEFAULT_SOUND) != 0 ? 1 : 0;
		}
		// At most one of the six may play the default sound.
		assertTrue(sounds <= 1);
		// At least one of the calls must also broadcast MAIN_UPDATED with a positive chatTime.
		boolean chatTime = false;
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			chatTime |= ReceiverUtils.MAIN_UPDATED.equals(b.getAction()) && b.getLongExtra("chatTime", 0) > 0;
		}
		assertTrue(chatTime);
		// The notification posted under id 1 with null content must use the picture-message ticker
		// checked below.
		PXUtils.notification(app, nm, "小红", 1, null);
		assertEquals("你有图片消息", shadowOf(nm).getNotification(1).tickerText.toString());
	}

	@Test
	public void j10PushServiceStartsOnBootAndNetworkChange() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		Intent net = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
		// The manifest must route boot-completed and connectivity-change broadcasts to these
		// receivers, each as the first match.
		assertEquals(BootBroadcastReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		assertEquals(InternetReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(net, 0).get(0).activityInfo.name);
		// The receivers are then run directly and only have to return without throwing.
		new BootBroadcastReceiver().onReceive(app, boot);
		new InternetReceiver().onReceive(app, net);
	}

	@Test
	public void j11DeviceLocationStoredAsLonLoc() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(106.55);
		fix.setLatitude(29.56);
		// A current time on the location lets it be read as the last known position when
		// WelcomeActivity starts.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		idle();
		// lon_loc is longitude, a comma, then latitude: 106.55 and 29.56 give "106.55,29.56".
		assertEquals("106.55,29.56", PhoneDAO.getParamValue(app, "lon_loc"));
		// A later update with longitude 106.6 must overwrite the option, so updates keep arriving
		// after the first read.
		fix.setLongitude(106.6);
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals("106.6,29.56", PhoneDAO.getParamValue(app, "lon_loc"));
	}

	@Test
	public void j12SilentReloginThenLogoutWhenItFails() {
		Store.User u = login("小明");
		// logged out by an offline start: the next screen's request logs in off the main thread, then closes its dialog
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
		// The first request on this screen has to log in again. Its loaded count shows the request
		// succeeded.
		ExerciseActivity ex = open(ExerciseActivity.class, new Intent(app, ExerciseActivity.class).putExtra("micrId", "9000000603"));
		idleUntil(() -> "3题".equals(text(ex, R.id.course_count)));
		// No shown dialog may still be open, so the progress dialog was closed after the
		// background login.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// Clearing sessions makes the server forget the login. The next screen must log in again
		// silently, leaving a new session for the same user.
		server.store().sessions.clear();
		MySchoolActivity a = open(MySchoolActivity.class, null);
		ListView list = listView(a);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(server.store().sessions.containsValue(u.id));
		server.store().sessions.clear();
		// With sessions cleared and the stored password changed, the silent login fails. The
		// screen then opens LoginActivity, finishes itself and sets LOGIN_OUT.
		u.password = MD5Util.encode("changed");
		MySchoolActivity b = open(MySchoolActivity.class, null);
		assertScreen(LoginActivity.class, waitNext(b));
		assertTrue(b.isFinishing());
		assertEquals(ZenvavanContext.LOGIN_OUT, ZenvavanContext.loginState);
	}

	@Test
	public void j13VersionCheckPromptAndDownload() throws Exception {
		login("小明");
		SetUpActivity set = open(SetUpActivity.class, null);
		click(set, R.id.menu_7);
		// With no newer version seeded, the check reports that this is the latest version.
		idleUntil(() -> "当前已经是最新版本".equals(toast()));
		byte[] apk = "not a signed package".getBytes("UTF-8");
		// A version 3.20 with minimum 3.14 is seeded with its package file at the path it names.
		server.store().storeFile("/pxs_/apk/px-3.20.apk", apk);
		server.store().seed("versions").add(com.zenvavan.px.server.StandInServer.map("type", "0", "versionNum", "3.20", "minNum", "3.14",
				"describe", "修复若干问题", "filePath", "/pxs_/apk/px-3.20.apk"));
		// After logging in as another user, MainActivity must prompt with the update screen, which
		// shows the version's description.
		login("小红");
		MainActivity m = open(MainActivity.class, null);
		Intent prompt = waitNext(m);
		assertScreen(SysUpdateACtivity.class, prompt);
		ActivityController<SysUpdateACtivity> c = Robolectric.buildActivity(SysUpdateACtivity.class, prompt).setup();
		assertEquals("修复若干问题", text(c.get(), R.id.update_widget_textView));
		click(c.get(), R.id.upate_widget_update);
		// The update button's result is fed back to MainActivity, which must download the package
		// byte for byte into the version directory and start no further screen.
		shadowOf(m).receiveResult(prompt, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		File got = new File(ZenvavanContext.getVersionDir(), "px-3.20.apk");
		idleUntil(() -> got.exists());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(got.toPath())));
		idle();
		assertNull(next(m));
		// Cancelling a second prompt stores 3.20 as know_version, after which updateVersion
		// prompts no more.
		ActivityController<SysUpdateACtivity> later = Robolectric.buildActivity(SysUpdateACtivity.class, prompt).setup();
		click(later.get(), R.id.upate_widget_cancel);
		later.destroy();
		assertEquals("3.20", PhoneDAO.getParamValue(app, "know_version"));
		ZenvavanContext.updateVersion(m);
		idle();
		assertNull(next(m));
	}

	@Test
	public void j14CachesClearedDailyAndFromSettings() throws Exception {
		File old = new File(ZenvavanContext.getImgCacheDir(), "old.pngimg");
		new FileOutputStream(old).close();
		// The last clear date lives under cleartime in the chache_cleartime preferences. An old
		// date makes the next screen start empty the image cache and store today's date in shortDf
		// format.
		app.getSharedPreferences("chache_cleartime", 0).edit().putString("cleartime", "2000-01-01").commit();
		open(FindNewActivity.class, null);
		assertFalse(old.exists());
		assertEquals(PXUtils.shortDf.format(new java.util.Date()), app.getSharedPreferences("chache_cleartime", 0).getString("cleartime", null));
		// This recreates the same path as old, so the check below tests whether a second start on
		// the same day leaves the cache alone.
		new FileOutputStream(new File(ZenvavanContext.getImgCacheDir(), "old.pngimg")).close();
		open(FindNewActivity.class, null);
		assertTrue(old.exists());
		login("小明");
		// The settings item clears the cache whatever the date, and confirms with a toast.
		click(open(SetUpActivity.class, null), R.id.menu_9);
		assertFalse(old.exists());
		assertEquals("清除缓存成功。", toast());
	}

	@Test
	public void j15AppWideCloseBroadcastFinishesScreens() {
		setParam("schoolType", "0");
		MyActivity a = open(MyActivity.class, null);
		SearchActivity b = open(SearchActivity.class, null);
		// sendExplain's broadcast must finish both screens, of different classes, after one idle.
		ReceiverUtils.sendExplain(app);
		idle();
		assertTrue(a.isFinishing() && b.isFinishing());
	}

	@Test
	public void j16MediaDownloadedAndCached() throws Exception {
		// A real PNG from the server data files is served at a new upload path.
		byte[] png = Files.readAllBytes(new File("stubs/server-data/files/pxs_/home/adv_9000000001_1.png").toPath());
		server.store().storeFile("/pxs_/upload/t/5f2c.png", png);
		ImageView first = new ImageView(app);
		ZenvavanContext.loadSDCardIcon(app, first, "/pxs_/upload/t/5f2c.png");
		idleUntil(() -> first.getDrawable() != null);
		// The picture must decode at 430 pixels wide and be cached as the last path segment plus
		// an img suffix.
		assertEquals(430, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(ZenvavanContext.getImgCacheDir(), "5f2c.pngimg").exists());
		// With the server's file replaced by null, the second load must still give a drawable,
		// served from the cache.
		server.store().storeFile("/pxs_/upload/t/5f2c.png", null);
		ImageView again = new ImageView(app);
		ZenvavanContext.loadSDCardIcon(app, again, "/pxs_/upload/t/5f2c.png");
		idleUntil(() -> again.getDrawable() != null);

		setParam("schoolType", "0");
		MyActivity a = open(MyActivity.class, null);
		server.store().storeFile("/pxs_/upload/t/talk.amr", png);
		// A 100-byte partial copy is left in the download cache before the download starts.
		File part = new File(ZenvavanContext.getDownloadCacheDir(), "talk.amr");
		FileOutputStream out = new FileOutputStream(part);
		out.write(png, 0, 100);
		out.close();
		new FileDownloading(a, a.getWindow().getDecorView(), ZenvavanContext.getAudioCacheDir()).start("/pxs_/upload/t/talk.amr");
		File got = new File(ZenvavanContext.getAudioCacheDir(), "talk.amr");
		// The download must still end with the full file in the audio cache, identical to the
		// source, so the partial file is not kept as the result.
		idleUntil(() -> got.exists() && Arrays.equals(png, read(got)));
	}
}
