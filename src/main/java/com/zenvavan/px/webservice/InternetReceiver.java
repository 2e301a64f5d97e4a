/*
 * Checks connectivity whenever a broadcast arrives and, if the device is online, starts the
 * push-client ServiceManager with the app icon as its notification icon. A separate helper builds
 * a fixed sound-and-light notification that opens WelcomeActivity when tapped.
 */
package com.zenvavan.px.webservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvavan.px.R;
import com.zenvavan.px.WelcomeActivity;
import com.zenvavan.px.util.PhoneUtils;

import org.androidpn.px.client.ServiceManager;

public class InternetReceiver extends android.content.BroadcastReceiver {

	/**
	 * Created lazily on the first connected broadcast, then reused by later calls on this same
	 * receiver instance.
	 */
	ServiceManager serviceManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast that arrives while offline does nothing.
		boolean success = PhoneUtils.isConnectInternet(context);
		if (success) {
				initNotification(context);
		}
	}

	private void initNotification(Context context) {
		if (serviceManager == null) {
			serviceManager = new ServiceManager(context);
		}
		// The icon is set and startService is called on every connected broadcast, even when the
		// manager already existed.
		serviceManager.setNotificationIcon(R.drawable.appicon);
		serviceManager.startService();
	}

	private void notifyMessages(Context context) {
		// 获取系统的通知管理器
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		int icon = R.drawable.appicon;
		CharSequence tickerText = "成长树有新的信息";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults |= Notification.DEFAULT_SOUND; // 设置提示声音
		notification.defaults |= Notification.DEFAULT_LIGHTS; // 设置指示灯
		notification.flags |= Notification.FLAG_SHOW_LIGHTS; // 显示指示灯
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动清除
		// 将下面需要显示的信息放入到通知Dialog中
		CharSequence contentTitle = "示例成长树提示";
		CharSequence contentText = "成长树有新信息,点击查看";
		Intent notificationIntent = new Intent(context, WelcomeActivity.class);
		// Tapping the notification opens WelcomeActivity; because it is posted with the fixed id
		// 0, a later call replaces the earlier notification instead of adding another.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// 用mNotificationManager的notify方法通知用户生成标题Dialog,来通知用户收到新消息
		mNotificationManager.notify(0, notification);
	}
}
