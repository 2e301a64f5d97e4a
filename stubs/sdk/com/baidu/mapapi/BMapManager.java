// Stand-in for the Baidu map SDK's com.baidu.mapapi.BMapManager: no map engine, it only hands out the location manager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final MKLocationManager locationManager;

	/**
	 * The key is not checked and no listener callback is ever made, so this always reports
	 * success.
	 */
	public BMapManager(Context context) {
		locationManager = new MKLocationManager(context);
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
