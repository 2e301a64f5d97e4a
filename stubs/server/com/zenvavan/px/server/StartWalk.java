// Stand-in for a device start: opens WelcomeActivity, follows the screens it starts until they settle, prints the screen and its texts.
package com.zenvavan.px.server;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.px.JobTestBase;
import com.zenvavan.px.WelcomeActivity;
import com.zenvavan.px.util.MD5Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartWalk extends JobTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void walk() throws Exception {
		String user = System.getProperty("start.user", System.getenv("START_USER"));
		if (user != null && user.contains(":")) {
			String nickname = user.substring(0, user.indexOf(':'));
			String md5 = MD5Util.encode(user.substring(user.indexOf(':') + 1));
			if (server.store().findLogin(nickname) == null) {
				server.store().addUser(nickname, null, null, md5);
			}
			loginAs(nickname, md5);
			RuntimeEnvironment.getApplication().getSharedPreferences("chache_cleartime", 0).edit().putBoolean("isFirst", true).commit();
		}
		Activity screen = open(WelcomeActivity.class, null);
		StringBuilder walk = new StringBuilder(screen.getClass().getSimpleName());
		long end = System.currentTimeMillis() + 60000;
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 3000 && System.currentTimeMillis() < end) {
			idle();
			Intent intent = next(screen);
			if (intent != null && intent.getComponent() != null) {
				screen = open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				walk.append(" -> ").append(screen.getClass().getSimpleName());
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(10);
		}
		String name = screen.getClass().getSimpleName();
		List<String> texts = new ArrayList<String>();
		texts(screen.getWindow().getDecorView(), texts);
		if (screen instanceof TabActivity) {
			Activity tab = openTab((TabActivity) screen);
			name += " (tab " + ((TabActivity) screen).getTabHost().getCurrentTab() + ": " + tab.getClass().getSimpleName() + ")";
			long settle = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < settle) {
				idle();
				Thread.sleep(10);
			}
			texts(tab.getWindow().getDecorView(), texts);
		}
		System.out.println("Walk: " + walk);
		System.out.println("Screen: " + name);
		if (texts.isEmpty()) {
			System.out.println("  (no texts)");
		}
		for (String t : texts) {
			System.out.println("  " + t);
		}
	}

	private static void texts(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			out.add(((TextView) v).getText().toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
