/*
 * Hosts the five main tabs, each an embedded activity, and shows a red dot on tab 3 or 4 when
 * stored notification times are newer than the times recorded as read. Broadcasts on MAIN_UPDATED
 * merge incoming times into the "2" record of SysNotifyDao. initNotify compares that record with
 * the "1" record on resume, on each tab change and after each broadcast. Launch intents may carry
 * an "index" that selects a tab, both on creation and when the running instance is brought back.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvavan.px.util.ReceiverUtils;
import com.zenvavan.px.util.SysNotifyDao;
import com.zenvavan.px.util.TopicsDao;
import com.zenvavan.px.util.ZenvavanContext;

import java.util.HashMap;

/**
 * 主界面标签: 0发现 1分类 2我的 3空间 4聊天
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/**
	 * Timestamp keys shared by both notification records and by the broadcast extras. Only hTime,
	 * replyTime, sysMsgTime and chatTime drive the dots.
	 */
	private static final String[] KEYS = { "subTime", "chatTime", "sysMsgTime", "hTime", "replyTime" };
	private static final String[] LABELS = { "发现", "分类", "我的", "空间", "聊天" };
	MainActivity me = this;
	private TabHost tabHost;
	/**
	 * Indexed by tab position and filled by addTab, so all five tabs must be added before
	 * initNotify touches dots[3] and dots[4].
	 */
	private ImageView[] dots = new ImageView[5];
	private BroadcastReceiver mUpdateReceiver;

	public static void show(Context context) {
		// -1 is below the range showTab acts on, so the current tab is left as it is.
		show(context, -1);
	}

	public static void show(Context context, int index) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("index", index);
		// NEW_TASK lets a non-activity context start this screen. CLEAR_TOP with SINGLE_TOP reuses
		// an existing instance, which then receives the intent in onNewIntent instead of being
		// recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/** 退出登录: 关闭所有界面并打开登录界面 */
	public static void startLoginOut(Activity context) {
		ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
		TopicsDao.delUser(context);
		ReceiverUtils.sendExplain(context);
		LoginActivity.showActivity(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost_main);
		tabHost = getTabHost();
		addTab(0, R.drawable.tab_select_home, FindNewActivity.class);
		addTab(1, R.drawable.tab_select_type, CourseTypeActivity.class);
		addTab(2, R.drawable.tab_select_my, MyActivity.class);
		addTab(3, R.drawable.tab_select_myhome, HomeActivity.class);
		addTab(4, R.drawable.tab_select_chat, ChatGroupActivity.class);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				initNotify();
			}
		});
		showTab(getIntent());

		mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each key keeps the larger of the stored value and the broadcast value, so an
				// older broadcast never moves a time backwards; stored chatTime 500 with extra 300
				// stays 500. An absent extra counts as 0. Nothing is merged while no "2" record
				// exists.
				HashMap<String, Long> notify = SysNotifyDao.getNotify(me, "2");
				if (notify != null) {
					for (String key : KEYS)
						notify.put(key, Math.max(notify.get(key), intent.getLongExtra(key, 0)));
					SysNotifyDao.insertNotify(me, notify, "2");
				}
				initNotify();
			}
		};
		// Only senders holding ReceiverUtils.PERMISSION can reach this receiver, and it is
		// unregistered in onDestroy.
		registerReceiver(mUpdateReceiver, new IntentFilter(ReceiverUtils.MAIN_UPDATED), ReceiverUtils.PERMISSION, null);
		ZenvavanContext.updateVersion(me);
	}

	private void addTab(int index, int icon, Class<?> cls) {
		FrameLayout indicator = new FrameLayout(me);
		TextView label = new TextView(me);
		label.setText(LABELS[index]);
		label.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		indicator.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		dots[index] = new ImageView(me);
		dots[index].setImageResource(R.drawable.red_dot);
		dots[index].setVisibility(View.GONE);
		indicator.addView(dots[index], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		// The tab tag is the index as a string, and the content intent starts cls inside the tab.
		tabHost.addTab(tabHost.newTabSpec(String.valueOf(index)).setIndicator(indicator)
				.setContent(new Intent(me, cls)));
	}

	private void showTab(Intent intent) {
		// A missing extra or a negative value keeps the current tab.
		int index = intent.getIntExtra("index", -1);
		if (index >= 0)
			tabHost.setCurrentTab(index);
	}

	/** 红点: 空间(@我,回复,通知) 与 聊天 */
	private void initNotify() {
		HashMap<String, Long> news = SysNotifyDao.getNotify(me, "2");
		// Without a "2" record nothing has been received yet, so the dots keep their current
		// state.
		if (news == null)
			return;
		HashMap<String, Long> read = SysNotifyDao.getNotify(me, "1");
		// On first run this seeds a read record with every key at 0, so any received time above 0
		// shows a dot.
		if (read == null) {
			read = new HashMap<String, Long>();
			for (String key : KEYS)
				read.put(key, 0L);
			SysNotifyDao.insertNotify(me, read, "1");
		}
		// Example: received hTime 900 against read hTime 800 shows the tab 3 dot even when
		// replyTime and sysMsgTime are unchanged.
		dots[3].setVisibility(news.get("hTime") > read.get("hTime") || news.get("replyTime") > read.get("replyTime")
				|| news.get("sysMsgTime") > read.get("sysMsgTime") ? View.VISIBLE : View.GONE);
		dots[4].setVisibility(news.get("chatTime") > read.get("chatTime") ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the latest launch.
		setIntent(intent);
		showTab(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initNotify();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// updateVersion runs in onCreate. Results returning here go to downVersion together with
		// the window's root view and both codes.
		ZenvavanContext.downVersion(me, getWindow().getDecorView(), requestCode, resultCode);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}
}
