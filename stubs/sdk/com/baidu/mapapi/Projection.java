// Stand-in for the Baidu map SDK's com.baidu.mapapi.Projection.
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
