package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zenvavan.px.util.MD5Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start job: the launcher screen routes a first run to the guide and a returning user to the main tabs. */
public class StartJobsTest extends JobTestBase {

	private Intent startWelcome(Intent intent) {
		final Activity welcome = open(WelcomeActivity.class, intent);
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = next(welcome)) != null, 5000);
		return next[0];
	}

	@Test
	public void firstRunShowsTheGuideWhoseLastPageLeadsToLogin() {
		Intent guide = startWelcome(null);
		assertEquals(WelcomeFirstActivity.class.getName(), guide.getComponent().getClassName());

		Activity first = open(WelcomeFirstActivity.class, guide);
		ViewPager pages = (ViewPager) first.findViewById(R.id.guidePages);
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		idle();
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).hasOnClickListeners()) {
				pages.getChildAt(i).performClick();
			}
		}
		assertEquals(LoginActivity.class.getName(), next(first).getComponent().getClassName());
	}

	@Test
	public void returningUserReachesMainOnTheTabItNames() throws Exception {
		String md5 = MD5Util.encode("123456");
		server.store().addUser("alice", "alice@mail.example", null, md5);
		loginAs("alice", md5);
		RuntimeEnvironment.getApplication().getSharedPreferences("chache_cleartime", 0).edit().putBoolean("isFirst", true).commit();

		Intent main = startWelcome(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("index", 3));
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity tabs = open(MainActivity.class, main);
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		assertNotNull(openTab(tabs).findViewById(R.id.listView));
	}
}
