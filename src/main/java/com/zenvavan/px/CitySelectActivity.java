/*
 * Shows a city picker that slides in over a screenshot of the calling screen. showActivity stores
 * the current name and code in static fields, captures the caller's window into a static bitmap,
 * then starts this activity for a result with no transition. onCreate puts that bitmap on a cover
 * image and slides it sideways to reveal a server-loaded city list, which the search box filters
 * as the user types. Tapping a row returns the chosen name and code at once; tapping the cover or
 * pressing back slides the cover back first and then returns the stored values.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CitySelectActivity extends BaseActivity {
	
	/**
	 * Gives anonymous classes below a reference to the activity, where this would mean the inner
	 * class.
	 */
	CitySelectActivity me=this;
	private TextView selectCity;
	private TextView nowCity;
	private ListView listView;
	/**
	 * Null until the city request has been handled; replaced on every load and every search.
	 */
	private cityAdapter ctAdapt=null;
	/**
	 * Full unfiltered list; search() only reads it, so each filter starts again from every loaded
	 * city.
	 */
	private ArrayList<HashMap<String, Object>> cityList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static so showActivity can set them before an instance exists; they keep their values across
	 * launches and are overwritten when a row is tapped.
	 */
	private static String cityName = "全国";
	private static String citySzcode = "0";
	
	/**
	 * Screenshot handed from showActivity to onCreate; prepare recycles the previous bitmap before
	 * replacing it.
	 */
	private static Bitmap sCoverBitmap = null;
	
	private ImageView mCover;
	private Animation mStartAnimation, mStopAnimation;
	private static final int DURATION_MS = 200;
	
	/**
	 * An empty name resets the display name to "全国" but leaves citySzcode at its previous value.
	 * prepare runs before the activity starts so the bitmap exists when onCreate reads it, and the
	 * zero transitions keep the screenshot lined up with the real screen.
	 */
	public static void showActivity(Activity context, String name, String szcode) {
		if (!StringUtils.isEmpty(name)) {
			cityName = name;
			citySzcode = szcode;
		} else {
			cityName = "全国";
		}
		prepare(context);
		
		Intent intent = new Intent(context, CitySelectActivity.class);
		context.startActivityForResult(intent, RequestCode.CITY_SELECT_CODE);
		context.overridePendingTransition(0, 0);
	}
	
	private static void prepare(Activity activity) {
		if (sCoverBitmap != null) {
			sCoverBitmap.recycle();
		}
		
		sCoverBitmap = shot(activity);
	}
	
	/**
	 * Crops the decor view's drawing cache to the area below the status bar. Example: display
	 * height 1280, cache height 1230 and frame top 50 give a bitmap 1230 - 50 - 1 = 1179 rows
	 * tall, starting at y 50.
	 */
	private static Bitmap shot(Activity activity) {
		View views = activity.getWindow().getDecorView();
		views.buildDrawingCache();

		Rect frame = new Rect();
		views.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		int cacheHeight = views.getDrawingCache().getHeight();
		// Clamps to the cache height so the crop never reaches past the bottom of the cached
		// bitmap.
		if (height > cacheHeight) {
			height = cacheHeight;
		}
		
		return Bitmap.createBitmap(views.getDrawingCache(), 0, statusBarHeight, width, height - statusBarHeight - 1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_select);
		
		initAnim();

		mCover = (ImageView) findViewById(R.id.slidedout_cover);
		mCover.setImageBitmap(sCoverBitmap);
		// A touch-down on the visible strip of the cover closes the picker; returning true
		// consumes that gesture.
		mCover.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					close();
					ret = true;
				}
				
				return ret;
			}
			
		});
		init();
		// The cover starts sliding after init, so the city request is already under way during the
		// animation.
		open();
	}
	
	public void init(){
		listView=(ListView)findViewById(R.id.listView);
		selectCity=(TextView)findViewById(R.id.city);
		nowCity=(TextView)findViewById(R.id.now_city);
		nowCity.setText("当前省市--"+cityName);
		UserDao.findCity(me);
		EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String key=StringUtils.chagneToString(s);
				search(key);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		new NoLoginFormAction(me){

			@Override
			public boolean start() {
				setUrl("http://www.training-app.example/pxs/sys/area/city.htm");
				return super.start();
			}

			// A parse failure returns quietly and no adapter is built. Otherwise the server's
			// "data" list replaces cityList, and an entry named "全国" with id "0" is inserted at
			// index 0, so it is listed first.
			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					return;
				}
				cityList = (ArrayList<HashMap<String, Object>>)resultData.get("data");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", "全国");
				map.put("id", "0");
				cityList.add(0, map);
				ctAdapt=new cityAdapter(cityList);
			}

			@Override
			public void doUI(String result) {
				listView.setAdapter(ctAdapt);
			}
			
		}.start();
	}
	
	/**
	 * Matches by substring with String.contains, which is case-sensitive; an empty key matches
	 * every entry and restores the full list. The filtered list holds the same maps as cityList.
	 */
	public void search(String key){
		ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<cityList.size();i++){
			String name=StringUtils.chagneToString(cityList.get(i).get("name"));
			if(name.contains(key)){
				list.add(cityList.get(i));
			}
		}
		ctAdapt=new cityAdapter(list);
		listView.setAdapter(ctAdapt);
	}
	
	public void initAnim() {
		// Pins the placeholder to the top-left corner of the AbsoluteLayout.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0);
		findViewById(R.id.slideout_placeholder).setLayoutParams(lp);
		
		final int displayWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// The cover shifts by the display width minus 60dp, leaving a 60dp strip visible. Example:
		// 1080 px wide at density 3 gives 1080 - 180 = 900 px.
		int sWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		
		final int shift = displayWidth - sWidth;
		
		mStartAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, shift, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		mStopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -shift, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		
		mStartAnimation.setDuration(DURATION_MS);
		mStartAnimation.setFillAfter(true);
		mStartAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			// When the slide ends, the animation is cleared and the cover is moved to x = shift
			// through its layout params, so its touch area matches where it is drawn; fillAfter
			// alone only moves the picture.
			@Override
			public void onAnimationEnd(Animation animation) {
				mCover.setAnimation(null);
				
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, shift, 0);
				mCover.setLayoutParams(lp);
			}
		});
		
		mStopAnimation.setDuration(DURATION_MS);
		mStopAnimation.setFillAfter(true);
		mStopAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			// The close animation runs from the moved position, so -shift brings the cover back to
			// x 0. The values in effect are then returned with result code 3006 rather than
			// RESULT_OK, so the caller can tell a dismissal from a tapped row. "全国" is reported as
			// an empty name with integer code 0.
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent();
				if (cityName.equals("全国")) {
					intent.putExtra("cityName", "");
					intent.putExtra("citySzcode", 0);
				}else {
					intent.putExtra("cityName", cityName);
					intent.putExtra("citySzcode", citySzcode);
				}
				
				setResult(3006, intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	
	public void open() {
		mCover.startAnimation(mStartAnimation);
	}
	
	public void close() {
		mCover.startAnimation(mStopAnimation);
	}
	
	/**
	 * Back is consumed and replaced by the closing slide, so the activity finishes only when that
	 * animation ends; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			close();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Rows carry their own click listeners, so selection does not go through getItem or getItemId.
	 */
	private class cityAdapter extends BaseAdapter{

		private LayoutInflater mInflater;

		private List<HashMap<String, Object>> mData;

		public cityAdapter(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			this.mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);
			
			// A new row is inflated on every call; convertView is not reused.
			View v = mInflater.inflate(R.layout.city_select_item, parent, false);
			
			TextView city = (TextView) v.findViewById(R.id.city);
			city.setText(StringUtils.chagneToString(data.get("name")));
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the tapped city in the static fields, maps "全国" to an empty name and
					// integer 0 as the close path does, and finishes with RESULT_OK at once,
					// skipping the cover animation.
					Intent intent=new Intent();
					cityName=StringUtils.chagneToString(data.get("name"));
					citySzcode = StringUtils.chagneToString(data.get("id"));
					selectCity.setText(cityName);
					
					if (cityName.equals("全国")) {
						intent.putExtra("cityName", "");
						intent.putExtra("citySzcode", 0);
					} else {
						intent.putExtra("cityName", cityName);
						intent.putExtra("citySzcode", citySzcode);
					}
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(0, 0);
				}
			});
			return v;
		}

	}
	
}
