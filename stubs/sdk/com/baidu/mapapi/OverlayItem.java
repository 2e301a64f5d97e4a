// Stand-in for the Baidu map SDK's com.baidu.mapapi.OverlayItem.
package com.baidu.mapapi;

/**
 * Drops snippet, which the SDK keeps.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
