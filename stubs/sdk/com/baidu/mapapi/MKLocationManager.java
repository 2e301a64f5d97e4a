// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKLocationManager: hands on what Android's LocationManager knows.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (listeners.containsKey(listener)) {
			return;
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, forward);
		Location last = null;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		if (last != null) {
			final Location known = last;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listeners.containsKey(listener)) {
						listener.onLocationChanged(known);
					}
				}
			});
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			locationManager.removeUpdates(forward);
		}
	}
}
