// Stand-in for the androidpn push client's org.androidpn.px.client.ServiceManager: no push server, so no push arrives.
package org.androidpn.px.client;

import android.content.Context;

public class ServiceManager {
	public ServiceManager(Context context) {
	}

	public void setNotificationIcon(int iconId) {
	}

	public void startService() {
	}
}
