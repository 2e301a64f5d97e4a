/*
 * Shows one given place on a map screen. The caller passes a comma-separated string (latitude,
 * longitude, label) through showActivity, which keeps it both as an intent extra and in a static
 * field, and onCreate reads the extra back. initMap sets up a map manager held by the application,
 * a reverse-geocode search, a my-location overlay and a one-item marker overlay built from that
 * string. It also creates a location listener, which onResume registers and onPause removes; each
 * non-null fix recenters the map on the given point and reverse-geocodes it.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.zenvavan.px.ui.MySearchListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowMapActivity extends MapActivity {
	/**
	 * Lets the anonymous listeners below reach the activity, where this would mean the listener.
	 */
	ShowMapActivity me=this;
	ViewGroup editFrame,editPanel,mapPanel;
	private TextView localNum;
	MapView mMapView = null;    
	MKSearch  mSearch = null;	// 搜索模块，也可去掉地图模块独立使用
	private String _locationPostion = null;
	private String _locationCity = null;
	MyLocationOverlay mLocationOverlay = null;
	LocationListener mLocationListener = null;
	private String locationPostion = null;
	private String locationCity = null;
	private int mFlag = 0;
	/**
	 * Static, so it is shared by every instance; the overlay and the location listener read
	 * coordinates from here rather than from the intent.
	 */
	private static String mapSize="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_map);
		// If the extra is absent this sets the shared field to null.
		mapSize = getIntent().getStringExtra("mapSize");
		// Order matters: init finds the panels that initLocation toggles, and initMap creates
		// mLocationOverlay and mLocationListener, which onPause and onResume use.
		init();
		initMap();
		initLocation();
	}
	public static void showActivity(Activity context,String mapSizes){
		// Sets the static field as well as the extra, so the value is in place before the new
		// activity's onCreate runs.
		mapSize=mapSizes;
		Intent intent=new Intent();
		intent.putExtra("mapSize", mapSizes);
		intent.setClass(context, ShowMapActivity.class);
		context.startActivity(intent);
	}
	
	public void init(){
		editFrame = (ViewGroup) findViewById(R.id.edit_frame);
		editPanel = (ViewGroup) findViewById(R.id.edit_panel);
		mapPanel = (ViewGroup) findViewById(R.id.map_panel);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
	}
	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
	}
	@Override
	protected void onPause() {
		PXApplication app = (PXApplication)this.getApplication();
		// Removes the same listener object that onResume registered, so it receives no updates
		// while the screen is paused.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableCompass();
		super.onPause();
		PXUtils.onPause(this);
	}
	@Override
	protected void onResume() {
		PXApplication app = (PXApplication)this.getApplication();
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		mLocationOverlay.enableCompass();
		app.mBMapMan.start();
		super.onResume();
		PXUtils.onResume(this);
	}
	
	void initMap(){
		PXApplication app = (PXApplication)this.getApplication();
		// The manager is created once and stored on the application object, so later screens reuse
		// the initialized instance.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new PXApplication.MyGeneralListener());
		}
		app.mBMapMan.start();
		// Runs after start(), binding this activity to the running manager before any MapView is
		// used.
		super.initMapActivity(app.mBMapMan);
		// 初始化搜索模块，注册事件监听
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MySearchListener(){
			@Override
			public void onGetAddrResult(double x,double y,String city,String destrict,String street){
				// The callback ignores the returned coordinates and address and only stores the
				// passed string.
				_locationPostion = ShowMapActivity.mapSize;
			}
		});
		mMapView = (MapView)findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mLocationOverlay = new MyLocationOverlay(this,mMapView);
		mMapView.getOverlays().add(mLocationOverlay );
		Drawable marker = getResources().getDrawable(R.drawable.red_dot);
		mMapView.getOverlays().add(new MyItemizedOverlay(marker, this));
		//定位监听，将地图移到指定位置，启动搜索
		mLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				if (location != null ){
					// The fix itself is not used; for mapSize "31.2,121.5,Home" the map animates
					// to GeoPoint(31200000, 121500000), the first field as latitude and the second
					// as longitude, in millionths of a degree.
					GeoPoint pt = new GeoPoint((int)(Double.parseDouble(mapSize.split(",")[0])*1e6),(int)(Double.parseDouble(mapSize.split(",")[1])*1e6));
					mMapView.getController().animateTo(pt);
					mSearch.reverseGeocode(pt);
				}
			}
		};
	}
	private void initLocation() {
		// The first call copies the underscore fields, shows the map panel and hides the edit
		// panel; a later call takes the else branch and clears the count text and stored location.
		if (locationCity == null) {
			locationCity = this._locationCity;
			locationPostion = this._locationPostion;
			editPanel.setVisibility(View.GONE);
			mapPanel.setVisibility(View.VISIBLE);
			editFrame.setVisibility(View.VISIBLE);
			if (locationCity != null) {
				setNum(localNum,1);
			}
			// mFlag becomes 4 on the first pass, so any later pass through this branch returns
			// before the lookup below.
			if(mFlag==4)return;
			mFlag=4;
		} else {
			localNum.setText("");
			locationCity = null;
			locationPostion = null;
		}
		localNum =  (TextView) findViewById(R.id.btn_location_num);
	}

	/**
	 * 设置数量
	 * @param tv
	 * @param num
	 */
	public void setNum(TextView tv,int num){
		// A positive count is formatted by PXUtils, while zero or a negative count clears the
		// text.
		if(num>0){
			tv.setText(PXUtils.setCountText(me, "", num));
		}else {
			tv.setText(null);
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Holds exactly one marker, built from the static mapSize string, and draws its title as text
	 * beside it.
	 */
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> geoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;

		public MyItemizedOverlay(Drawable marker, Context context) {
			super(boundCenterBottom(marker));
			this.marker = marker;
			this.mContext = context;

			GeoPoint p1 = new GeoPoint((int) (Double.parseDouble(mapSize.split(",")[0]) * 1e6),
					(int) (Double.parseDouble(mapSize.split(",")[1]) * 1e6));
			// Splitting with limit -1 keeps trailing empty fields, so "31.2,121.5," yields an
			// empty title rather than a two-element array.
			geoList.add(new OverlayItem(p1, StringUtils.chagneToString(mapSize.split(",", -1)[2]), "这是我的当前位置"));
			// Must run after geoList is filled, so the base class reads size() and createItem()
			// for the list.
			populate();
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {

			Projection projection = mapView.getProjection();

			// For an item at pixel (200, 300) the title is drawn starting at (170, 275), up and
			// left of the point.
			for (int index = size() - 1; index >= 0; index--) { // 遍历geoList

				OverlayItem overLayItem = getItem(index); // 得到给定索引的item

				String title = overLayItem.getTitle();
				// 把经纬度变换到相对于MapView左上角的屏幕像素坐标
				Point point = projection.toPixels(overLayItem.getPoint(), null);

				Paint painttext = new Paint();
				painttext.setColor(Color.BLACK);
				painttext.setTextSize(15);
				canvas.drawText(title, point.x - 30, point.y - 25, painttext); // 绘制文本
			}

			// The base class draws the markers after the titles, so markers paint over the text.
			super.draw(canvas, mapView, shadow);
			// 调整一个drawable边界，使得（0，0）是这个drawable底部最后一行中心的一个像素
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return geoList.get(i);
		}

		@Override
		public int size() {
			return geoList.size();
		}

	}

}
