// Stand-in for the Baidu map SDK's com.baidu.mapapi.Overlay: draws nothing.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
