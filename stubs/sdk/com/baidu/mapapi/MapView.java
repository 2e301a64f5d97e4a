// Stand-in for the Baidu map SDK's com.baidu.mapapi.MapView: a plain ViewGroup that draws no map.
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * toPixels maps degrees linearly at a fixed zoom of 12, whereas the SDK's projection follows the
 * map's current zoom.
 */
public class MapView extends ViewGroup {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public android.graphics.Point toPixels(GeoPoint in, android.graphics.Point out) {
				if (out == null) {
					out = new android.graphics.Point();
				}
				double pixelsPerDegree = 256 * (1 << MapController.ZOOM) / 360.0;
				GeoPoint center = controller.getCenter();
				out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * pixelsPerDegree);
				out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * pixelsPerDegree);
				return out;
			}
		};
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}
}
