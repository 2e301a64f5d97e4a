/*
 * Filters reverse-geocoding results and passes plain degrees and address parts to an overridable
 * hook that does nothing by default.
 */
package com.zenvavan.px.ui;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKSearchListener;

public class MySearchListener implements MKSearchListener {

	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
		// A nonzero error, a null result or a missing point ends the call without invoking the
		// hook. A null addressComponents still reaches the hook, with null city, district and
		// street.
		if (error != 0 || res == null || res.geoPt == null) {
			return;
		}
		String city = null, district = null, street = null;
		if (res.addressComponents != null) {
			city = res.addressComponents.city;
			district = res.addressComponents.district;
			street = res.addressComponents.street;
		}
		// Map points store coordinates as integer microdegrees, so dividing by 1e6 gives degrees:
		// 116397128 becomes 116.397128.
		onGetAddrResult(res.geoPt.getLongitudeE6() / 1e6, res.geoPt.getLatitudeE6() / 1e6, city, district, street);
	}

	public void onGetAddrResult(double longitude, double latitude, String city, String district, String street) {
	}
}
