// Stand-in for the Baidu map SDK's com.baidu.mapapi.MapController: keeps the map centre.
package com.baidu.mapapi;

public class MapController {
	static final int ZOOM = 12;
	private GeoPoint center = new GeoPoint(0, 0);

	public void animateTo(GeoPoint point) {
		center = point;
	}

	GeoPoint getCenter() {
		return center;
	}
}
