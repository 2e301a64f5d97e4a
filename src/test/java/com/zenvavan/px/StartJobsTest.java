/*
 * Robolectric tests of the launcher screen. On a first run it leads to the guide pages, where a
 * clickable page on the last page leads to login. A user who has signed in and has isFirst set is
 * sent instead to the main tabs, with the index extra passed on.
 */
package com.zenvavan.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The start job: the launcher screen routes a first run to the guide and a returning user to the main tabs. */
public class StartJobsTest extends JobTestBase {

	@Test
	public void firstRunShowsTheGuideWhoseLastPageLeadsToLogin() {
		Intent guide = waitNext(open(WelcomeActivity.class, null));
		assertScreen(WelcomeFirstActivity.class, guide);

		Activity first = open(WelcomeFirstActivity.class, guide);
		ViewPager pages = (ViewPager) first.findViewById(R.id.guidePages);
		// Jumps to the last guide page. After idle, only children that have a click listener are
		// checked, and each must show its caption before it is clicked.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		idle();
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).hasOnClickListeners()) {
				assertEquals(View.VISIBLE, pages.getChildAt(i).findViewById(R.id.caption).getVisibility());
				pages.getChildAt(i).performClick();
			}
		}
		assertScreen(LoginActivity.class, next(first));
	}

	@Test
	public void returningUserReachesMainOnTheTabItNames() throws Exception {
		server.store().addUser("alice", "alice@mail.example", null, PASS);
		loginAs("alice", PASS);
		// With isFirst stored as true in chache_cleartime and the user signed in, the launcher
		// must start MainActivity and keep index 3, so the main screen opens on tab 3.
		RuntimeEnvironment.getApplication().getSharedPreferences("chache_cleartime", 0).edit().putBoolean("isFirst", true).commit();

		Intent main = waitNext(open(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("index", 3)));
		assertScreen(MainActivity.class, main);
		MainActivity tabs = open(MainActivity.class, main);
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		ShadowTabHost.ShadowTabSpec chat = Shadow.extract(((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag("4"));
		assertNotNull(find(chat.getIndicatorAsView(), "聊天"));
		assertNotNull(openTab(tabs).findViewById(R.id.listView));
	}
}
