/*
 * Shows a map that follows the device location, reverse-geocodes each fix into an address, and
 * returns a small map snapshot with coordinates and address to the calling activity. The map
 * manager is stored on the application object and created on first use. onResume registers
 * location updates, enables the overlay and starts the manager; onPause undoes the same steps and
 * stops it. The send button needs a geocode result first, then crops a 75×75 area near the screen
 * centre, saves it and finishes with RESULT_OK.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.zenvavan.px.ui.MySearchListener;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;

/**
 * 地图定位，返回当前位置的截图、经纬度和地址
 */
public class LocationOverlay extends MapActivity implements View.OnClickListener{

	/**
	 * Latitude and longitude are set only by the reverse-geocode callback; a null longitude means
	 * no result has arrived yet.
	 */
	private String latitude;
	private String longitude;
	private LocationOverlay me = this;
	MapView mMapView = null;
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;
	MKSearch mSearch = null; // 搜索模块
	private String _locationCity = null;

	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
	}

	public static void show(Activity context) {
		Intent intent = new Intent(context, LocationOverlay.class);
		context.startActivityForResult(intent, RequestCode.MAP_SEND_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapviewdemo);
		PXApplication app = (PXApplication) this.getApplication();

		// The manager is created and initialised with the application key only once, then reused
		// on later opens.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,
					new PXApplication.MyGeneralListener());

		}
		app.mBMapMan.start();
		super.initMapActivity(app.mBMapMan);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setDrawOverlayWhenZooming(true);
		
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MySearchListener(){
			public void onGetAddrResult(double longitude, double latitude,String city, String destrict,
					String street) {
				// Coordinates come from the geocode result, not directly from the raw Location.
				LocationOverlay.this.longitude = longitude+"";
				LocationOverlay.this.latitude = latitude+"";
				StringBuilder sb = new StringBuilder();
				// Null parts are skipped and the remaining parts are joined without separators.
				if (city != null)
					sb.append(city);
				if (destrict != null)
					sb.append(destrict);
				if (street != null)
					sb.append(street);
				_locationCity = StringUtils.chagneToString(sb);
				MessageBox.toast(me, _locationCity);
			}
			
		});

		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);

		// 注册定位事件
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// GeoPoint takes microdegrees, so degrees are multiplied by 1e6 and truncated:
					// 39.915 becomes 39915000.
					GeoPoint pt = new GeoPoint(
							(int) (location.getLatitude() * 1e6),
							(int) (location.getLongitude() * 1e6));
					mMapView.getController().animateTo(pt);
					// The address arrives asynchronously in onGetAddrResult, which fills the
					// fields the send button reads.
					mSearch.reverseGeocode(pt);
				}

			}
		};
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		PXApplication app = (PXApplication) this.getApplication();

		// Mirrors onResume: updates are removed and the overlay disabled before the manager is
		// stopped.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);

		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();

		app.mBMapMan.stop();
		super.onPause();
		PXUtils.onPause(this);
	}

	@Override
	protected void onResume() {
		PXApplication app = (PXApplication) this.getApplication();

		app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);

		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();

		app.mBMapMan.start();
		super.onResume();
		PXUtils.onResume(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.btn_send:
			if(longitude == null){
				MessageBox.alert(me, "未获取到地图信息");
				break;
			}
			// The drawing cache must be enabled so getDrawingCache returns a bitmap of the map
			// view.
			mMapView.setDrawingCacheEnabled(true);
			int[] rect = PhoneUtils.getDisplyer(me);
			// From the display size, the crop starts 75 pixels left of the horizontal centre and
			// 75 pixels above the vertical centre, shifted down by 44dp; a 480-pixel-wide display
			// gives x = 165.
			int x = rect[0] / 2 - 75;
			int y = (rect[1] / 2 - 75) + PhoneUtils.DpToPix(me, 44);
			int w = 75;
			int h = 75;
			Bitmap bmp = Bitmap.createBitmap(mMapView.getDrawingCache(), x, y,
					w, h);
			// The path is built separately from the save call, so both must use the same file
			// name.
			String file = ZenvavanContext.getAlbumsDir() + "/map_tmp.jpg";
			ZenvavanContext.saveBitmap(bmp, "map_tmp.jpg");
			
			Intent intent = new Intent();
			intent.putExtra("file", file);
			intent.putExtra("longitude", longitude);
			intent.putExtra("latitude", latitude);
			// The caller has to read the address under this exact key spelling.
			intent.putExtra("adress", _locationCity);
			setResult(Activity.RESULT_OK,intent);
			me.finish();
			break;
		}

	}

}
