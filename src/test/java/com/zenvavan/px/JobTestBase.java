package com.zenvavan.px;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import com.zenvavan.px.http.Request;
import com.zenvavan.px.server.StandInServer;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.webservice.LoginAction;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/** Base of the job tests: a fresh server stand-in per test, the app's start state, and looper helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected StandInServer server;

	@Before
	public void startServer() {
		server = StandInServer.start();
		server.reset();
		PXUtils.clear();
		PXUtils.rootService = "http://www.service.example";
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_IN;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Request's static block sets a StrictMode that kills the VM when an earlier test application's database is finalized
		Request.getInstence();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	/** runs what is due on the main looper (a short slice of its clock) */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	protected void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** logs in through login.htm and stores the user_info row as LoginAction does */
	protected void loginAs(final String nickname, final String md5pass) {
		new LoginAction(RuntimeEnvironment.getApplication(), 0) {
			{
				name = nickname;
				psw = md5pass;
			}
		}.send(new Handler(Looper.getMainLooper()));
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** the activity of main's current tab, opened on its own (Robolectric's TabHost starts no tab content) */
	@SuppressWarnings("unchecked")
	protected Activity openTab(TabActivity main) throws ClassNotFoundException {
		ShadowTabHost tabHost = Shadow.extract(main.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabHost.getCurrentTabSpec());
		Intent intent = spec.getContentAsIntent();
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** the next Intent a screen started, or null */
	protected Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
