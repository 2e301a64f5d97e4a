// Stand-in for the Baidu map SDK's com.baidu.mapapi.MapActivity: a plain Activity hosting a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected boolean initMapActivity(BMapManager manager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
