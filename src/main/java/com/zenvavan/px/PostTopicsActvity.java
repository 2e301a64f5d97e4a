/*
 * Map screen built on the Baidu map SDK that can follow the device location and turn it into a
 * coordinate string and a joined address text. onCreate sets the layout and calls init, which does
 * nothing. Pause, resume and stop are forwarded to PXUtils and PhoneUtils. initMap sets up the
 * shared map manager, a reverse-geocode search whose callback fills the two location fields, a
 * location overlay, and a listener that moves the map and starts the search.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Window;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.zenvavan.px.ui.MySearchListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

public class PostTopicsActvity extends MapActivity {

	PostTopicsActvity me = this;
	MapView mMapView = null;
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;
	MKSearch mSearch = null;
	/**
	 * Holds "x,y" from the last reverse-geocode result.
	 */
	private String _locationPostion = null;
	/**
	 * City, district and street joined with no separator.
	 */
	private String _locationCity = null;
	
	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PXUtils.onResume(this);
	}

	/**
	 * MapActivity requires this; no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PXUtils.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_topics);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, PostTopicsActvity.class);
		context.startActivity(intent);
	}

	public void init() {
	}
	/**
	 * The BMapManager lives on the application, so it is created and initialised once and only
	 * started on later calls; mMapView must already be assigned, as it is dereferenced here.
	 */
	void initMap() {
		PXApplication app = (PXApplication)this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new PXApplication.MyGeneralListener());
		}
		app.mBMapMan.start();
		super.initMapActivity(app.mBMapMan);
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MySearchListener() {
			@Override
			public void onGetAddrResult(double x,double y,String city,String destrict, String street){
				// E.g. x 116.4 and y 39.9 give "116.4,39.9".
				_locationPostion = x+","+y;
				StringBuilder sb = new StringBuilder();
				// Null parts are skipped, e.g. city "A", district null and street "B" give "AB".
				if(city!=null){
					sb.append(city);
				}
				if(destrict!=null){
					sb.append(destrict);
				}
				if(street!=null){
					sb.append(street);
				}
				_locationCity = StringUtils.chagneToString(sb);
			}
		});
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// GeoPoint takes microdegrees: latitude 39.9 becomes 39900000, and the int
					// cast truncates.
					GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
					mMapView.getController().animateTo(pt);
					// The result arrives in onGetAddrResult above.
					mSearch.reverseGeocode(pt);
				}
			}
		};
	}
}
