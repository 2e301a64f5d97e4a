/*
 * Shared static helpers for the app's screens: a cached current-user lookup, text spans that swap
 * characters for face images or append badge images, media probes for pictures, audio and video,
 * server URL building, relative time labels, notification posting and in-app link routing. State
 * lives in static fields. The user map is filled lazily by getUserInfo, dropped by clear and
 * replaced by reloadUser. The sound and vibration pair is cached by getNoiteSet until
 * reSetNoiteSet is raised, and a timestamp throttles notification sound. rootService must be set
 * before getUrl is given relative paths.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.BuyCourseContentActivity;
import com.zenvavan.px.CallMeActivity;
import com.zenvavan.px.CourseListActivity;
import com.zenvavan.px.FindNewColumnActivity;
import com.zenvavan.px.HomeOtherActivity;
import com.zenvavan.px.LoginActivity;
import com.zenvavan.px.MicroCourseActivity;
import com.zenvavan.px.NoticeActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.ReplyActivity;
import com.zenvavan.px.TeacherListActivity;
import com.zenvavan.px.TopicActivity;
import com.zenvavan.px.WebViewActivity;
import com.zenvavan.px.WelcomeActivity;
import com.zenvavan.px.entity.AudioProperty;
import com.zenvavan.px.entity.PicProperty;
import com.zenvavan.px.entity.VideoProperty;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * 系统工具类
 */
public class PXUtils {

	/**
	 * Every notification from createNotification is posted under this one ID, so a new one
	 * replaces the previous one instead of stacking.
	 */
	private static final int NOTIFY_ID = 1;
	/**
	 * 当前登陆用户的信息
	 */
	private static HashMap<String, String> userInfo;
	/**
	 * 服务器设置
	 */
	public static String rootService = null;
	/**
	 * 聊天页签时间格式(yyyy-MM-dd HH:mm:ss.SSS)
	 */
	public static SimpleDateFormat df = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * parseTime(String) picks this format for 19-character input, which is exactly the length of
	 * this pattern's output.
	 */
	public static SimpleDateFormat simpleDf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public static SimpleDateFormat shortDf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());

	/**
	 * 评论时间格式化
	 */
	public static SimpleDateFormat yearDF = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());
	/**
	 * 评论时间格式化
	 */
	public static SimpleDateFormat dateDF = new SimpleDateFormat("MM-dd HH:mm",
			Locale.getDefault());

	/**
	 * 最后一次播放通知声音的时间
	 */
	private static long NOTIF_TIME = 0;

	/**
	 * 记录静音等设置 0-声音 1-振动
	 */
	private static int[] noiteSet = null;

	/**
	 * Setting this true makes the next getNoiteSet re-read the stored settings; getNoiteSet sets
	 * it back to false.
	 */
	public static boolean reSetNoiteSet = false;

	/**
	 * Loads the user from UserDao once and caches it; synchronized so concurrent first calls do a
	 * single load. If UserDao yields null, the next call tries again.
	 */
	public static synchronized HashMap<String, String> getUserInfo(Context me) {
		if (userInfo == null) {
			userInfo = UserDao.getCurrentUser(me);
		}
		return userInfo;
	}

	/**
	 * Null means either no stored user or a map without "user_id"; assertUser treats null as
	 * logged out.
	 */
	public static String getUid(Context me) {
		HashMap<String, String> user = getUserInfo(me);
		return user != null ? user.get("user_id") : null;
	}

	public static String getNickName(Context me) {
		HashMap<String, String> user = getUserInfo(me);
		return user != null ? user.get("user_nickname") : null;
	}

	/**
	 * 处理表情(查找EMOJI)
	 * 
	 * @param context
	 * @param text
	 * @return
	 */
	public static CharSequence getFaceText(Context context,
			final CharSequence text) {
		// Null or empty input returns an empty string rather than a span.
		if (text == null || text.length() == 0)
			return "";
		// The appended space lets the loop condition i + 1 < length reach every original
		// character; the final subSequence strips it again.
		SpannableString span = new SpannableString(text + " ");
		for (int i = 0; i + 1 < span.length(); i++) {
			// Each UTF-16 char is turned into lowercase hex, e.g. 0xE001 gives "e001", and a code
			// starting with "e" is looked up as a drawable of that name.
			int dd = span.charAt(i);
			String hex = Integer.toHexString(dd);
			if (hex.startsWith("e") || hex.startsWith("E")) {
				int r = getDrawable(context, hex);
				// getIdentifier returns 0 when no drawable matches, so such characters stay as
				// plain text.
				if (r > 0) {
					Bitmap face = BitmapCache.getInstance().getFaceById(
							context, r);
					span.setSpan(new ImageSpan(context, face), i, i + 1,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return span.subSequence(0, span.length() - 1);
	}

	/**
	 * 取得 资源ID
	 * 
	 * @param _name
	 * @return
	 */
	public static int getDrawable(Context context, String _name) {
		// Searches drawables in the package of the R class; 0 means not found.
		return context.getResources().getIdentifier(_name, "drawable",
				R.class.getPackage().getName());
	}

	public static CharSequence setNewText(Context context,
			final CharSequence text) {
		CharSequence str = text;
		if (str == null || str.length() == 0)
			str = "";
		// Two spaces are appended: the first is covered by the badge image span and the second is
		// cut off by subSequence, leaving the text plus one image character.
		SpannableString span = new SpannableString(str + "  ");
		Bitmap pic = BitmapFactory.decodeResource(context
				.getResources(), R.drawable.new_icon);
		// The badge is scaled to 34 x 20 dp.
		Bitmap face = Bitmap.createScaledBitmap(pic, PhoneUtils.DpToPix(
				context, 34), PhoneUtils.DpToPix(context, 20), true);
		span.setSpan(new ImageSpan(context, face), str.length(), str
				.length()
				+ 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return span.subSequence(0, span.length() - 1);
	}

	/**
	 * Decodes bounds only (inJustDecodeBounds), so no pixel memory is allocated. If opening the
	 * file throws, the exception is swallowed and the result carries whatever the Options hold.
	 */
	public static PicProperty getPicProperty(String path) {
		PicProperty pp = new PicProperty();
		File file = new File(path);
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		InputStream temp;
		try {
			temp = new FileInputStream(file);
			pp.setSize(file.length());
			BitmapFactory.decodeStream(temp, null, op);
			temp.close();
		} catch (IOException e) {
		}
		int w = op.outWidth;
		int h = op.outHeight;
		pp.setW(w);
		pp.setH(h);
		op.inJustDecodeBounds = false;
		return pp;
	}

	/**
	 * Same bounds-only probe for a raw resource; size is set to -1 because a resource has no file
	 * length here.
	 */
	public static PicProperty getPicProperty(Context me, int id) {
		PicProperty pp = new PicProperty();
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		InputStream temp;
		try {
			temp = me.getResources().openRawResource(id);
			pp.setSize(-1L);
			BitmapFactory.decodeStream(temp, null, op);
			temp.close();
		} catch (IOException e) {
		}
		int w = op.outWidth;
		int h = op.outHeight;
		pp.setW(w);
		pp.setH(h);
		op.inJustDecodeBounds = false;
		return pp;
	}

	/**
	 * Duration comes from getSecond; size is File.length, which is 0 for a missing file.
	 */
	public static AudioProperty getAudioProperty(String path) {
		int second = getSecond(path);
		File file = new File(path);
		long size = file.length();
		AudioProperty ap = new AudioProperty();
		ap.setSecond(second);
		ap.setSize(size);
		return ap;
	}

	/**
	 * Integer division truncates, so 2999 ms gives 2 seconds.
	 */
	public static int getSecond(String videoPath) {
		return getMillSecond(videoPath) / 1000;
	}

	/**
	 * Returns 0 when the source cannot be opened or the duration is absent or not numeric;
	 * Integer.valueOf(null) throws NumberFormatException, a RuntimeException caught here. The
	 * retriever is released in finally on every path.
	 */
	public static int getMillSecond(String videoPath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		int re = 0;
		try {
			mmr.setDataSource(videoPath);
			String temp = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			re = Integer.valueOf(temp);
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
		return re;
	}

	/**
	 * A frame (time -1 lets the retriever choose) supplies pixel width and height. Steps run in
	 * order, so any exception leaves the later fields unset in the returned object.
	 */
	public static VideoProperty getVideoProperty(String videoPath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		VideoProperty vp = new VideoProperty();
		try {
			mmr.setDataSource(videoPath);
			Bitmap pic = mmr.getFrameAtTime(-1);
			String temp = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			int second = Integer.valueOf(temp);
			vp.setSecond(second / 1000);
			File file = new File(videoPath);
			vp.setSize(file.length());
			vp.setH(pic.getHeight());
			vp.setW(pic.getWidth());
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
		return vp;
	}

	/**
	 * Marks the app as in the foreground for PhoneUtils and reports the resume to the analytics
	 * agent; onPause must be called from the matching lifecycle method so sessions pair up.
	 */
	public static void onResume(Activity context) {
		PhoneUtils.isActive = true;
		PhoneUtils.isOtherApp = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
		MobclickAgent.onResume(context);
	}

	public static void onPause(Activity context) {
		MobclickAgent.onPause(context);
	}

	/**
	 * URLs starting with "http" pass through; others get a leading slash if missing and the
	 * rootService prefix. Example: "img/a.jpg" becomes rootService + "/img/a.jpg", and null
	 * becomes rootService + "/null".
	 */
	public static String getUrl(String path) {
		if (path == null || !path.startsWith("http")) {
			if (path == null || !path.startsWith("/")) {
				path = "/" + path;
			}
			path = rootService + path;
		}
		return path;
	}

	/**
	 * Splits an id into two directory levels. Example: 12345678901 gives p1 = 12 and p2 =
	 * 345678901 / 10000000 = 34, so "12/34/".
	 */
	public static String getDirById(long id) {
		long p1 = id / 1000000000;
		long p2 = (id - p1 * 1000000000) / 10000000;
		return p1 + "/" + p2 + "/";
	}

	/**
	 * Example: id 5 gives "/pxs_/avater/0/0/5.jpg".
	 */
	public static String getHeaderUrl(long id) {
		return "/pxs_/avater/" + getDirById(id) + id + ".jpg";
	}

	/**
	 * Same split at a smaller scale: 1234 gives p1 = 1 and p2 = 234 / 100 = 2, so
	 * "/pxs_/school_logo/1/2/"; no file name is appended.
	 */
	public static String getSchoolUrl(long id) {
		long p1 = id / 1000;
		long p2 = (id - p1 * 1000) / 100;
		return "/pxs_/school_logo/" + p1 + "/" + p2 + "/";
	}

	/**
	 * Text is returned unchanged when count is 0 or less; counts above 99 are capped at 99. The
	 * context must be an Activity because of the casts below.
	 */
	public static CharSequence setCountText(Context context,
			final CharSequence text, int count) {
		CharSequence re = text;
		if (count <= 0)
			return re;
		if (count > 99) {
			count = 99;
		}
		CharSequence str = text;
		if (str == null || str.length() == 0)
			str = "";
		SpannableString span = new SpannableString(str + "  ");
		Bitmap pic = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.content_news);
		Bitmap face = Bitmap.createScaledBitmap(pic, PhoneUtils.DpToPix(
				(Activity) context, 22), PhoneUtils.DpToPix(
				(Activity) context, 21), true);
		// The count is drawn into the scaled bitmap itself, so the number becomes part of the
		// badge image.
		Canvas canvasTemp = new Canvas(face);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		p.setARGB(255, 255, 255, 255);
		p.setTextSize(PhoneUtils.DpToPix((Activity) context, 10));
		p.setTextAlign(Paint.Align.CENTER);
		float scale = PhoneUtils.getScale((Activity) context);
		// x = 11 * scale is half the 22 used for the badge width, and the paint is centre-aligned.
		if (count > 9) {
			canvasTemp.drawText(count + "", (int) (11 * scale),
					(int) (14 * scale), p);
		} else {
			canvasTemp.drawText(count + "", (int) (11 * scale),
					(int) (14 * scale), p);
		}
		// Same two-space scheme as setNewText: the image covers the first appended space and the
		// second is cut off.
		span
				.setSpan(new ImageSpan(context, face), str.length(), str
						.length()
						+ 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		re = span.subSequence(0, span.length() - 1);
		return re;

	}

	/**
	 * Inflates a voice-message row. The AudioTool tag on the icon carries the animation, an
	 * AudioHelper and the icon for whatever handles playback. The seconds are stored as the row's
	 * tag.
	 */
	public static View createAudioPanel(Activity me, String data, int ss) {
		View convertView = me.getLayoutInflater().inflate(
				R.layout.replay_audio_item, null);
		ImageView audioIcon = (ImageView) convertView
				.findViewById(R.id.audio_image);
		AnimationDrawable _animaition = (AnimationDrawable) audioIcon
				.getDrawable();
		AudioTool tps = new AudioTool();
		tps._animaition = (AnimationDrawable) audioIcon.getDrawable();
		tps.ah = new AudioHelper();
		tps.icon = audioIcon;
		audioIcon.setTag(tps);
		audioIcon.setImageResource(R.drawable.voice_green);
		_animaition.stop();
		_animaition.selectDrawable(0);

		TextView tvAudio = (TextView) convertView
				.findViewById(R.id.tv_audio_second);
		ImageView delPic = (ImageView) convertView
				.findViewById(R.id.btn_delete);
		delPic.setVisibility(View.GONE);

		String s = "秒";
		int second = ss;
		// A negative ss means the duration is unknown, so it is read from the file at data; a
		// failed probe yields 0 seconds.
		if (ss < 0) {
			AudioProperty ap = PXUtils.getAudioProperty(data);
			if (ap != null) {
				second = ap.getSecond();
				s = second + s;
			}
		} else {
			s = ss + s;
		}
		convertView.setTag(second);
		tvAudio.setText(s);
		return convertView;
	}

	/**
	 * 处理跳转链接
	 * 
	 * @param me
	 * @param url
	 * @param resId
	 */
	public static void paserUrl(Activity me, String url, int resId) {
		if (StringUtils.isNotBlank(url)) {
			int index = url.indexOf("://");
			if (index >= 0) {
				String prefix = url.substring(0, index);
				String suffix = url.substring(index + 3);
				if ("space".equals(prefix) || "teacher".equals(prefix)) {
					HomeOtherActivity.show(me, suffix, R.id.listview);
				} else if ("topic".equals(prefix)) {
					TopicActivity.showActivity(me, resId, suffix);
				} else if ("course".equals(prefix)) {
					Intent intent = new Intent();
					intent.putExtra("id", suffix);
					MicroCourseActivity.showActivity(me, intent);
				} else if ("http".equals(prefix) || "https".equals(prefix)) {
					WebViewActivity.show(me, url);
				} else if ("channel".equals(prefix)) {
					FindNewColumnActivity.showActivity(me, suffix);
				} else if ("class".equals(prefix)) {
					Intent intent = new Intent();
					intent.putExtra("courseId", suffix + "");
					intent.putExtra("microId", "0");
					BuyCourseContentActivity.showActivity(me, intent);
				} else if ("teacherSearch".equals(prefix)) {
					TeacherListActivity.showActivity(me, suffix + "");
				} else if ("courseSearch".equals(prefix)) {
					CourseListActivity.showActivity(me, suffix + "");
				}
			}
		}
	}

	/**
	 * 返回用户的评论时间,
	 * 
	 * 一年以上显示 yyyy-MM-dd, 7-365天显示 MM-dd HH:mm, 1-7天显示 N天前,
	 * 
	 * 1小时-24小时显示 N小时前, 1小时以内显示 N分钟前 或 刚才
	 * 
	 * @param begin
	 * @return
	 */
	public static String parseTime(Date begin) {
		// 当前时间
		Date end = new Date();
		// Bands are checked from largest to smallest, and hours and minutes are remainders.
		// Example: 90000 s gives day1 = 1, so "1天前"; 5400 s gives hour1 = 1, so "1小时前". A future
		// begin makes every value negative and yields "刚才".
		long between = (end.getTime() - begin.getTime()) / 1000; // 除以1000是为了转换成秒
		long day1 = between / (24 * 3600);
		long hour1 = between % (24 * 3600) / 3600;
		long minute1 = between % 3600 / 60;
		String result = "";
		if (day1 >= 365) {
			result = yearDF.format(begin);
		} else if (day1 >= 7) {
			result = dateDF.format(begin);
		} else if (day1 >= 1) {
			result = day1 + "天前";
		} else if (hour1 >= 1) {
			result = hour1 + "小时前";
		} else if (minute1 >= 1) {
			result = minute1 + "分钟前";
		} else {
			result = "刚才";
		}
		return result;
	}

	/**
	 * A 19-character string is parsed with the seconds pattern and anything else with the
	 * milliseconds pattern. An unparsable string is returned unchanged.
	 */
	public static String parseTime(String begin) {
		String result = begin;
		Date date = null;
		try {
			if (begin.length() == 19) {
				date = simpleDf.parse(begin);
			} else {
				date = df.parse(begin);
			}
		} catch (ParseException e) {
			return result;
		}
		result = parseTime(date);
		return result;
	}

	public static String parseTime(long bengin) {
		Date date = new Date(bengin);
		return parseTime(date);
	}

	/**
	 * Drops the cached user so the next getUserInfo reloads it.
	 */
	public static void clear() {
		userInfo = null;
	}

	public static void reloadUser(Context me) {
		userInfo = UserDao.getCurrentUser(me);
	}

	/**
	 * 创建通知
	 * 
	 * @param me
	 * @param notificationManager
	 * @param title
	 * @param content
	 * @param type
	 * @return
	 */
	public static Notification createNotification(Context me,
			NotificationManager notificationManager, String title,
			String content, int type) {
		// Sound is added only when enabled and more than a minute has passed since the last sound,
		// so a burst of messages rings at most once a minute. Vibration has no throttle.
		noiteSet = getNoiteSet(me);
		Notification notification = new Notification();
		notification.icon = R.drawable.appicon;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		long now = System.currentTimeMillis();
		if (noiteSet[0] == 1 && (now - NOTIF_TIME) > 1000 * 60) {
			NOTIF_TIME = now;
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (noiteSet[1] == 1) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();

		// Empty content or the literal "null" falls back to the title.
		if (StringUtils.isEmpty(content) || "null".equals(content)) {
			content = title;
		}
		notification.tickerText = content;

		Intent intent = new Intent();
		intent.setClass(me, WelcomeActivity.class);
		// Types 0, 1 and 5 open WelcomeActivity with index 3, 4 or 1; types 2 to 4 open their own
		// screens. Types 1 to 4 also send sendMainUpdate with the current time in a different
		// argument position. Other types open WelcomeActivity with no index.
		switch (type) {
		case 0:
			intent.putExtra("index", 3);
			break;
		case 1:
			intent.putExtra("index", 4);
			ReceiverUtils.sendMainUpdate(me, 0, System.currentTimeMillis(), 0,
					0, 0);
			break;
		case 2:
			// 跳转到提到我的页面
			intent.setClass(me, CallMeActivity.class);
			ReceiverUtils.sendMainUpdate(me, 0, 0, 0,
					System.currentTimeMillis(), 0);
			break;
		case 3:
			// 跳转到回复页面
			intent.setClass(me, ReplyActivity.class);
			ReceiverUtils.sendMainUpdate(me, 0, 0, 0, 0,
					System.currentTimeMillis());
			break;
		case 4:
			// 跳转到公告页面
			intent.setClass(me, NoticeActivity.class);
			ReceiverUtils.sendMainUpdate(me, 0, 0, System.currentTimeMillis(),
					0, 0);
			break;
		case 5:
			intent.putExtra("index", 1);
			break;
		default:
			break;
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means each call rewrites the extras of the one
		// shared pending intent.
		PendingIntent pi = PendingIntent.getActivity(me, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(me, title, content, pi);
		notificationManager.notify(NOTIFY_ID, notification);
		return notification;
	}

	/**
	 * 显示通知
	 * 
	 * @param me
	 * @param notificationManager
	 * @param nickName
	 * @param contentType
	 * @param conttent
	 */
	public static void notification(Context me,
			NotificationManager notificationManager, String nickName,
			int contentType, String conttent) {
		// Every content type is posted as notification type 1; types 1 to 5 replace the body with
		// a fixed notice.
		boolean isActive = PhoneUtils.isActive;
		switch (contentType) {
		// 消息
		case 0:
			createNotification(me, notificationManager, nickName, conttent, 1);
			break;
		// 图片
		case 1:
			createNotification(me, notificationManager, nickName, "你有图片消息", 1);
			break;
		// 录音
		case 2:
			createNotification(me, notificationManager, nickName, "你有录音消息", 1);
			break;
		// 视频
		case 3:
			createNotification(me, notificationManager, nickName, "你有视频消息", 1);
			break;
		// 地图
		case 4:
			createNotification(me, notificationManager, nickName, "你有地图消息", 1);
			break;
		case 5:
			createNotification(me, notificationManager, nickName, "你有地图消息", 1);
			break;
		default:
			createNotification(me, notificationManager, nickName, conttent, 1);
			break;
		}

	}

	public static Dialog onCreateDialog(Context me) {
		Dialog loading = new ProgressDialog(me);
		((ProgressDialog) loading).setMessage("请求中,请稍等...");
		return loading;
	}

	/**
	 * Index 0 is sound and index 1 is vibration. A missing or blank setting defaults to 1, meaning
	 * on; a stored non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	public static int[] getNoiteSet(Context me) {
		if (noiteSet == null || reSetNoiteSet) {
			reSetNoiteSet = false;
			int isVoice = 0;
			int isShock = 0;
			String _isVoice = PhoneDAO.getParamValue(me, "isVoice");
			String _isShock = PhoneDAO.getParamValue(me, "isShock");
			if (StringUtils.isBlank(_isVoice)) {
				isVoice = 1;
			} else {
				isVoice = Integer.valueOf(_isVoice);
			}
			if (StringUtils.isBlank(_isShock)) {
				isShock = 1;
			} else {
				isShock = Integer.valueOf(_isShock);
			}
			noiteSet = new int[] { isVoice, isShock };
		}
		return noiteSet;
	}

	/**
	 * 清空缓存目录下的文件信息
	 * 
	 * @param me
	 */
	public static void clearCache(Activity me) {
		// Deletes only when the directory exists and is writable, then empties the in-memory
		// bitmap cache.
		File dir = ZenvavanContext.getDir("wjt");
		if (dir.exists() && dir.canWrite()) {
			deleteDir(dir);
			BitmapCache.getInstance().clearAllCache();
		}
	}

	/**
	 * Depth-first, because File.delete fails on a non-empty directory. It stops at the first
	 * failure, leaving the remaining entries in place.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}

	/**
	 * Removing the four hyphens leaves 32 hex characters.
	 */
	public static String getUUID() {
		UUID uuid = UUID.randomUUID();
		String str = uuid.toString();
		return str.replaceAll("-", "");
	}

	/**
	 * Opens the login screen when there is no uid and returns false so the caller can abort.
	 */
	public static boolean assertUser(Activity me) {
		boolean check = true;
		String uid = PXUtils.getUid(me);
		if (uid == null) {
			LoginActivity.showActivity(me);
			check = false;
		}
		return check;
	}

	public static String getLocalFileName(String url) {
		return url.substring(url.lastIndexOf("/")) + "img";
	}

}
