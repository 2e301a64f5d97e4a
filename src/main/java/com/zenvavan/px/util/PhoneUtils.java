/*
 * Groups device helpers: screen size and scale, read from the application object with system
 * metrics as a fallback, plus network and storage checks, the soft keyboard, audio, QR bitmaps,
 * and intents that open files or send SMS. It also holds process-wide static session and
 * foreground flags. onStop clears isActive only when no other app was launched on purpose and the
 * process is not in the foreground.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvavan.px.PXApplication;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

/**
 * 设备相关工具类
 */
public class PhoneUtils {
	/** 最近一次登录返回的 JSESSIONID=... */
	public static String SESSIONID;
	/** 会话cookie */
	public static Cookie cookie;
	/** 应用是否在前台 */
	public static boolean isActive = false;
	/** 正在打开其他应用(拍照、相册、QQ登录) */
	public static boolean isOtherApp = false;

	public static PXApplication getApplication(Activity me) {
		return (PXApplication) me.getApplication();
	}

	public static int DpToPix(Context context, int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives
		// 15.5, which becomes 15, and 3 dp gives 4.5 + 0.5, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int[] getDisplyer(Context context) {
		int[] d = ((PXApplication) context.getApplicationContext()).getDisplyer();
		// A null from the application falls back to the current display metrics, as width then
		// height.
		if (d == null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			d = new int[] { dm.widthPixels, dm.heightPixels };
		}
		return d;
	}

	public static float getScale(Context context) {
		float scale = ((PXApplication) context.getApplicationContext()).getScale();
		// A stored scale of zero or less counts as unset, so the display density is used.
		return scale > 0 ? scale : context.getResources().getDisplayMetrics().density;
	}

	public static float getOSVersion() {
		// Reads the leading number of the release string as a float: 4.4.2 gives 4.4, and a
		// release with no leading digit gives 0. Because it is a float, 4.10 reads as 4.1.
		Matcher m = Pattern.compile("^(\\d+(\\.\\d+)?)").matcher(Build.VERSION.RELEASE);
		return m.find() ? Float.parseFloat(m.group(1)) : 0;
	}

	public static boolean isConnectInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which is treated as offline.
		return info != null && info.isConnected();
	}

	public static boolean existSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void onStop(Activity me) {
		if (!isOtherApp && !isAppOnForeground(me)) {
			isActive = false;
		}
	}

	private static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// A null process list counts as not in the foreground. The match is on the process named
		// after the package, at foreground importance.
		List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
		if (ps != null) {
			for (ActivityManager.RunningAppProcessInfo p : ps) {
				if (p.processName.equals(context.getPackageName())
						&& p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	public static void showKeyWord(EditText input) {
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) input.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus comes first because the input method shows only for the focused view.
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeyWord(Activity me, EditText input) {
		InputMethodManager imm = (InputMethodManager) me
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	/** 暂停其他应用正在播放的音乐 */
	public static void pauseAudio(Context context) {
		// Sends the music service command broadcast; only players that listen for this action will
		// pause.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		context.sendBroadcast(i);
	}

	/** 关闭免提，恢复正常放音模式 */
	public static void closeSpeaker(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		am.setSpeakerphoneOn(false);
	}

	public static Bitmap create2DByNoCode(String text, int w, int h) {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 lets non-ASCII text encode correctly.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix;
		try {
			// An encoding failure returns null instead of a bitmap.
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
		} catch (WriterException e) {
			return null;
		}
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The matrix is indexed x then y, while pixels is row-major: with w 200, point (5,
				// 2) goes to slot 405.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	public static void openFile(Activity me, File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			me.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MessageBox.toast(me, "没有可以打开该文件的应用");
		}
	}

	public static void sms(Activity me, String body) {
		// An empty number opens the SMS composer with no recipient.
		sms(me, "", body);
	}

	public static void sms(Activity me, String number, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", body);
		me.startActivity(intent);
	}
}
