package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.Request;
import com.zenvavan.px.server.StandInServer;
import com.zenvavan.px.server.Store;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.webservice.LoginAction;
import com.zenvavan.px.webservice.TopicCreateForm;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** Base of the job tests: a fresh server stand-in per test, the app's start state, and the looper, screen and list helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	/**
	 * MD5 of "123456", the form in which loginAs sends the password.
	 */
	static final String PASS = MD5Util.encode("123456");
	/**
	 * The default wait for idleUntil, in milliseconds of wall time.
	 */
	static final long WAIT = 10000;
	protected StandInServer server;

	@Before
	public void startServer() {
		server = StandInServer.start();
		server.reset();
		PXUtils.clear();
		// as() sends to the same host, so the two must match.
		PXUtils.rootService = "http://www.service.example";
		// Every test starts logged in unless it says otherwise.
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_IN;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Request's static block sets a StrictMode that kills the VM when an earlier test application's database is finalized
		Request.getInstence();
		// This must follow getInstence(), because the static block runs on first use and would
		// otherwise replace this policy.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	/** lets the app's requests still under way finish in this test (their answers would land in the next one) */
	@After
	public void settle() {
		// The test ends only when the shared AsyncTask pool has nothing active or queued.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		idle();
	}

	/** runs what is due on the main looper (a short slice of its clock) */
	protected void idle() {
		// Advances the looper clock by 20 ms; a post delayed longer needs several calls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** idles until cond holds; a cond that throws counts as "not yet" (the screen is still loading) until the time-out */
	protected void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			RuntimeException failed = null;
			try {
				if (cond.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				// Kept so that a time-out reports the real cause, not a bare time-out.
				failed = e;
			}
			if (System.currentTimeMillis() > end) {
				if (failed != null) {
					throw failed;
				}
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			try {
				// The sleep gives background threads real time before the next slice.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void idleUntil(BooleanSupplier cond) {
		idleUntil(cond, WAIT);
	}

	/** logs in through login.htm and stores the user_info row as LoginAction does */
	protected void loginAs(final String nickname, final String md5pass) {
		// The initializer sets the inherited name and psw before send. The answer is handled on
		// the main looper, so it runs only while the test idles.
		new LoginAction(RuntimeEnvironment.getApplication(), 0) {
			{
				name = nickname;
				psw = md5pass;
			}
		}.send(new Handler(Looper.getMainLooper()));
	}

	/** a new account with a mail address and password 123456 */
	protected Store.User user(String nickname) {
		return server.store().addUser(nickname, nickname + "@mail.example", null, PASS);
	}

	/** signs in as the user (a new account, or a seeded one), password 123456 */
	protected Store.User login(String nickname) {
		Store.User u = server.store().findLogin(nickname);
		// A seeded account keeps its row, but its password is forced to 123456 so the login
		// matches.
		u = u != null ? u : server.store().addUser(nickname, null, null, null);
		u.password = PASS;
		loginAs(nickname, PASS);
		idle();
		return u;
	}

	static void setParam(String key, String value) {
		// The key is deleted first so that it ends up holding only this value.
		PhoneDAO.delParam(RuntimeEnvironment.getApplication(), key);
		PhoneDAO.insertParam(RuntimeEnvironment.getApplication(), key, value);
	}

	/** the school the find tab stores (FindNewActivity: "uid,schoolId" and its type) */
	static void school(String sid, String type) {
		// Example: uid 7 and sid 9000000001 store "7,9000000001".
		setParam("schoolId", PXUtils.getUid(RuntimeEnvironment.getApplication()) + "," + sid);
		setParam("schoolType", type);
	}

	/** u's own call of the stand-in from u's device; the JSON answer */
	String as(Store.User u, String path, String... kv) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL("http://www.service.example" + path).openConnection();
		// Each call opens a new session for u, apart from the app's own.
		h.setRequestProperty("Cookie", "JSESSIONID=" + server.store().newSession(u));
		h.setDoOutput(true);
		StringBuilder b = new StringBuilder();
		// kv holds name, value pairs, and a trailing name without a value is dropped. Example:
		// "a","1","b","x y" gives a=1&b=x+y.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		h.getOutputStream().write(b.toString().getBytes("UTF-8"));
		// "\\A" makes the whole body one token; an empty body throws NoSuchElementException.
		return new Scanner(h.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** another app installed beside this one, to send broadcasts from */
	static Context otherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installing the package is what lets createPackageContext find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
	}

	/** posts a text topic through the app's TopicCreateForm (at the stored location) */
	void post(Activity a, String content) {
		TopicCreateForm post = new TopicCreateForm(a);
		post.setContent(content);
		post.setPics(new ArrayList<String>());
		post.setBigPics(new ArrayList<String>());
		post.setWarns(new ArrayList<Long>());
		post.initParams();
		post.start();
		idleUntil(() -> !server.store().table("topics").isEmpty());
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		// A null intent means a plain one naming the class.
		return Robolectric.buildActivity(cls, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** the screen the intent names */
	@SuppressWarnings("unchecked")
	protected Activity open(Intent intent) {
		try {
			// The intent needs an explicit component.
			return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** the activity of main's current tab, opened on its own (Robolectric's TabHost starts no tab content) */
	protected Activity openTab(TabActivity main) {
		ShadowTabHost tabHost = Shadow.extract(main.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabHost.getCurrentTabSpec());
		return open(spec.getContentAsIntent());
	}

	/** the next Intent a screen started, or null */
	protected Intent next(Activity activity) {
		// Each call takes one Intent off the queue, so a second call returns the one after.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** the next Intent a screen starts */
	protected Intent waitNext(Activity a) {
		Intent[] n = new Intent[1];
		// The one-element array carries the value out of the lambda.
		idleUntil(() -> (n[0] = next(a)) != null);
		return n[0];
	}

	/** the screen of class cls that from starts next */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		return open(cls, assertScreen(cls, waitNext(from)));
	}

	static Intent assertScreen(Class<?> cls, Intent i) {
		// Only the class name is compared; extras are left to the caller.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** the newest alert on screen (not a request's «请求中,请稍等...» progress dialog), or null */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first. ProgressDialog extends AlertDialog, so it has to be excluded by
		// type.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** the message of the alert on screen, or null */
	static String alert() {
		AlertDialog d = dialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** the message of the next alert, which is then closed */
	protected String waitAlert() {
		idleUntil(() -> dialog() != null);
		String m = alert();
		dialog().dismiss();
		return m;
	}

	/** the message of the next alert or confirmation, which is then closed with its positive button */
	protected String confirm() {
		idleUntil(() -> dialog() != null);
		String m = alert();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button's handler posted.
		idle();
		return m;
	}

	/** the newest toast's text, or null */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** the next toast's text */
	protected String waitToast() {
		idleUntil(() -> toast() != null);
		String t = toast();
		// Reset so the next waitToast waits for a new toast instead of returning this one.
		ShadowToast.reset();
		return t;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** the text view under v showing text, or null */
	static TextView find(View v, String text) {
		// Matches the whole text exactly, depth-first, returning the first hit in child order.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** the list of the newest menu pop-up (PopMenuView, PopListView) */
	static ListView popupList() {
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_panel);
	}

	/** picks the item with that text in the newest pop-up (a PopupWinDialog button or a menu row) */
	static void pick(String text) {
		View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// A direct button or label wins over list rows.
		if (find(root, text) != null) {
			find(root, text).performClick();
			return;
		}
		ListView l = popupList();
		for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
			// Rows are built by the adapter, so they need not be on screen.
			View v = l.getAdapter().getView(i, null, l);
			if (find(v, text) != null) {
				l.performItemClick(v, i, 0);
				return;
			}
		}
		throw new AssertionError("no popup item " + text);
	}

	/** the rows of a list between its headers and footers (0 while it has no adapter) */
	static int rows(ListView lv) {
		// The adapter's count includes headers and footers: 1 header, 3 rows and 1 footer give 5,
		// so this returns 3.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** row i as the list draws it */
	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** the screen's own list header (the last one added) */
	static View head(ListView lv) {
		// Needs at least one header.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() - 1, null, lv);
	}

	static void clickItem(ListView lv, int i) {
		lv.performItemClick(row(lv, i), lv.getHeaderViewsCount() + i, 0);
	}

	static void longClick(ListView lv, int i) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, i), lv.getHeaderViewsCount() + i, 0);
	}

	/** holds a finger on row i past the long-press time, then lifts it */
	protected void hold(ListView lv, int i) {
		// getChildAt counts from the first visible row, so the row must be laid out and on screen.
		View v = lv.getChildAt(lv.getHeaderViewsCount() + i - lv.getFirstVisiblePosition());
		float x = v.getLeft() + 5, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Waits past the tap and long-press times plus 100 ms on the looper clock, so the long
		// press fires before the lift.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static ListView listView(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	static int rows(Activity a) {
		return rows(listView(a));
	}

	static View row(Activity a, int i) {
		return row(listView(a), i);
	}

	/** the screen's list once it has an adapter and count rows */
	protected ListView list(Activity a, int count) {
		ListView lv = listView(a);
		idleUntil(() -> lv.getAdapter() != null && rows(lv) == count);
		return lv;
	}
}
