/*
 * Shows an alert or a short toast from any thread by running the work on the main looper. The work
 * runs directly when the caller is already on that looper and is posted to it otherwise.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenvavan.px.R;

/**
 * 提示框/Toast，可在任意线程调用
 */
public class MessageBox {

	public static void alert(final Context c, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Only an Activity can host a dialog, so any other context gets a toast instead.
				// An Activity that is finishing gets nothing.
				if (c instanceof Activity) {
					if (((Activity) c).isFinishing())
						return;
					new AlertDialog.Builder(c).setTitle(R.string.alert)
							.setMessage(msg)
							.setPositiveButton(R.string.confirm, null).show();
				} else {
					Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void toast(Context c, int resId) {
		// The string is resolved on the calling thread, before any hop to the main thread.
		toast(c, c.getString(resId));
	}

	public static void toast(final Context c, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
