/*
 * Starts the push notification service when this receiver gets a broadcast, reusing one
 * ServiceManager per receiver instance and setting the app icon before calling startService.
 */
package com.zenvavan.px;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.androidpn.px.client.ServiceManager;

public class BootBroadcastReceiver extends BroadcastReceiver {

	private ServiceManager serviceManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("zenvavan", "开启启动");
		if (serviceManager == null) {
			serviceManager = new ServiceManager(context);
		}
		serviceManager.setNotificationIcon(R.drawable.appicon);
		serviceManager.startService();
	}
}
