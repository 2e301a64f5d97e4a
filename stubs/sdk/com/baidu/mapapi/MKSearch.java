// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKSearch: no search service; reverse geocoding finds no address, only hands back the point.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(GeoPoint point) {
		final MKSearchListener l = listener;
		final MKAddrInfo info = new MKAddrInfo();
		info.geoPt = point;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// addressComponents stays null; the real result fills it.
				l.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}
}
