/*
 * Checks for and creates home-screen shortcuts that start WelcomeActivity with a school's id and
 * type extras. The check queries the launcher's favorites provider, and creation sends the
 * launcher's install-shortcut broadcast.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zenvavan.px.R;
import com.zenvavan.px.WelcomeActivity;

/**
 * 桌面快捷方式(直接进入某个学校)
 */
public class ShortcutHelper {

	private static final String FAVORITES_URI = "content://com.android.launcher.settings/favorites?notify=true";

	public static boolean hasShortcut(Activity me, String title) {
		Cursor c = null;
		try {
			// Matches the title exactly. A launcher without this provider, or a denied query,
			// throws or returns null, and both read as no shortcut.
			c = me.getContentResolver().query(Uri.parse(FAVORITES_URI),
					new String[] { "title" }, "title=?", new String[] { title },
					null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public static void addShortcut(Activity me, Bitmap icon, String schoolName,
			String schoolId, String isOfficial) {
		Intent target = new Intent(me, WelcomeActivity.class);
		target.setAction(Intent.ACTION_MAIN);
		target.putExtra("sid", schoolId);
		target.putExtra("sType", isOfficial);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, schoolName);
		// Asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		// Without a bitmap, the app icon resource is used instead.
		if (icon != null) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(me, R.drawable.appicon));
		}
		me.sendBroadcast(shortcut);
	}
}
