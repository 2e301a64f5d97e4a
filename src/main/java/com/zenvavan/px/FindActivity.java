/*
 * Runs the logged-in home screen: an advertisement panel, a city selector, search, and a grid of
 * category buttons laid out two per row. The number of server categories shown is worked out from
 * the screen height left after the fixed panels. Categories come from the home index request,
 * which also stores advList and sortList in PhoneDAO. Later launches use the stored sortList to
 * draw the grid before the request returns. Any category tap, city change or search needs a login
 * state or stored user info. Other tapped categories open a course search whose results go to
 * SearchResultActivity. A local cache is cleared at most once per formatted day.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;
import com.zenvavan.px.widget.AdvPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FindActivity extends BaseActivity implements View.OnClickListener {
	SharedPreferences sharedPrefs;
	private AdvPanel advPanel;
	private int count;
	/**
	 * Default city code and name, used and saved through UserDao when no city has been stored yet.
	 */
	private String szcode="500000";
	private String cityName="重庆市";
	/**
	 * Records the search URL and "key,value" parameters of the last category search, passed on to
	 * SearchResultActivity.
	 */
	private final ArrayList<String> findList=new ArrayList<String>();
	FindActivity me=this;

	protected void onStart() {
		advPanel.onStart();
		super.onStart();
	}

	protected void onStop() {
		advPanel.onStop();
		super.onStop();
	}
	
	protected void onResume() {
		// Rebuilds the grid from the cached home data each time the screen returns, or requests it
		// while none is cached.
		initData();
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find);
		init();
		initData();
		// Runs after init, so the grid is already built when the cache is cleared.
		clearCache();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, FindActivity.class);
		context.startActivity(intent);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.regiest:
				RegiestActivity.showActivity(me);
				break;
			case R.id.login:
				LoginActivity.showActivity(me);
				break;
				
			// City and search are open when either the in-memory state says logged in or user info
			// is stored on the device.
			case R.id.city:
				if(ZenvavanContext.loginState==ZenvavanContext.LOGIN_IN||
						   PXUtils.getUserInfo(me)!=null){
					CitySelectActivity.showActivity(me,cityName,szcode);
				}else{
					MessageBox.toast(me, "您还未登录，请先登录后再访问。");
				}
				break;
				
			case R.id.search:
				if(ZenvavanContext.loginState==ZenvavanContext.LOGIN_IN||
						   PXUtils.getUserInfo(me)!=null){
					SearchActivity.showActivity(me, cityName,szcode+"");
					}
				else{
					MessageBox.toast(me,"您还未登录，请先登录后再访问。");
				}
				break;
			}
		}

	};
	
	public void init(){
		advPanel = (AdvPanel) findViewById(R.id.adv_panel);
		// Draws the grid from the sortList saved by the last successful home request; with no
		// saved value the grid holds only the fixed entries.
		ArrayList<HashMap<String, String>> types = null;  
		String str=PhoneDAO.getParamValue(me, "sortList");
		if(StringUtils.isNotBlank(str)){
			types=JsonHelper.getObject(str, ArrayList.class);
		}else{
			types=new ArrayList<HashMap<String, String>>();
		}
		count = getMaxTypeCount() * 2 - 3;
		initTypes(types);
		findViewById(R.id.menu).setOnClickListener(clickListener);
		findViewById(R.id.search).setOnClickListener(clickListener);
		findViewById(R.id.search).setOnClickListener(clickListener);
		findViewById(R.id.login).setOnClickListener(clickListener);
		findViewById(R.id.regiest).setOnClickListener(clickListener);
		findViewById(R.id.city).setOnClickListener(clickListener);
		// Restores the stored city, or saves the defaults so the next launch finds one.
		HashMap<String,String> hashMap=UserDao.findCity(me);
		if(hashMap==null){
			UserDao.insertCity(me, cityName, szcode);
			((TextView)findViewById(R.id.city)).setText(cityName);
		}
		else{
			cityName=hashMap.get("city_name");
			szcode=hashMap.get("city_code");
			((TextView)findViewById(R.id.city)).setText(cityName);
		}	
	}
	
	/**
	 * Builds the grid from types, mutating each shown map's "type" to "1" so a click runs a course
	 * search for its "lable".
	 */
	private void initTypes(ArrayList<HashMap<String, String>> types){
		if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN) {
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_back).setVisibility(View.GONE);
			View view = findViewById(R.id.search);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN) {
				lp.bottomMargin = PhoneUtils.DpToPix(me, 5);
			}
		} else {
			findViewById(R.id.menu).setVisibility(View.GONE);
			findViewById(R.id.footer_back).setVisibility(View.VISIBLE);
		}
		// Rows times two slots, minus the three fixed entries, gives how many server categories
		// fit.
		count = getMaxTypeCount() * 2 - 3;
		ArrayList<HashMap<String, String>> _types=new ArrayList<HashMap<String, String>>();
		// Each insert goes to index 0, so "热门微课程" (-200) ends up first and "最新分享" (-100) second.
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("icon", "1");
		item.put("name", "最新分享");
		item.put("type", "-100");
		_types.add(0, item);
		HashMap<String, String> item1 = new HashMap<String, String>();
		item1.put("icon", "2");
		item1.put("name", "热门微课程");
		item1.put("type", "-200");
		_types.add(0, item1);

		// When more slots exist than categories and the count is even, one category is dropped so
		// the total of 3 fixed plus the rest is even and every row is full, e.g. 4 categories with
		// count 7 give count 3 and 6 items in 3 rows.
		if (count > 0) {
			int i = 0;
			int len = types.size();
			if (count > len) {
				if (len % 2 == 0) {
					count = len - 1;
				}
			}
			for (HashMap<String, String> type : types) {
				if (i++ < count) {
					type.put("type", "1");
					_types.add(type);
				} else {
					break;
				}
			}
		}

		HashMap<String, String> item2 = new HashMap<String, String>();
		item2.put("icon", "");
		item2.put("name", "发现更多");
		item2.put("type", "-300");
		// "发现更多" (-300) always goes last; a click on it does nothing.
		_types.add(item2);

		ViewGroup vg = (ViewGroup) findViewById(R.id.client);
		vg.removeAllViews();
		int size = _types.size();
		// Items are paired left and right per row; an odd total leaves the last right slot empty
		// and createItemView hides it.
		for (int i = 0; i < size; i = i + 2) {
			HashMap<String, String> left = _types.get(i);
			HashMap<String, String> right = null;
			if (i + 1 < size) {
				right = _types.get(i + 1);
			}
			vg.addView(createItemView(left, right));
		}
	}
	
	// Number of type rows that fit in the screen height left over by the fixed panels.
	private int getMaxTypeCount() {
		View views = me.getWindow().getDecorView();
		// Screen height minus the status bar (the top of the visible frame) is the starting space,
		// before each fixed panel is measured and removed.
		views.buildDrawingCache();
		Rect frame = new Rect();
		views.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Display display = me.getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		height = height - statusBarHeight;
		View view = findViewById(R.id.title_panel);
		ZenvavanContext.measureView(view);
		height = height - view.getMeasuredHeight();
		view = findViewById(R.id.adv_panel);
		ZenvavanContext.measureView(view);
		height = height - view.getMeasuredHeight();
		view = findViewById(R.id.search);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// The same 5 dp bottom margin set in initTypes is applied before measuring, so the search
		// bar's measured height matches what is shown.
		if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_IN) {
			lp.bottomMargin = PhoneUtils.DpToPix(me, 5);
		}
		view.setLayoutParams(lp);
		ZenvavanContext.measureView(view);
		// 5 dp more is reserved below the search bar.
		height = height - view.getMeasuredHeight() - PhoneUtils.DpToPix(me, 5);
		view = findViewById(R.id.footer_back);
		ZenvavanContext.measureView(view);
		height = height - view.getMeasuredHeight();
		view = getLayoutInflater().inflate(R.layout.find_type_item, null);
		ZenvavanContext.measureView(view);
		int h = view.getMeasuredHeight();
		// Each row takes its measured height plus 5 dp spacing, e.g. 700 px left with 90 px rows
		// gives 700 / 95 = 7 rows.
		return height / (PhoneUtils.DpToPix(me, 5) + h);
	}
	
	private View createItemView(HashMap<String, String> item1, HashMap<String, String> item2){
		View view = getLayoutInflater().inflate(R.layout.find_type_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		// Server categories and the "more" entry show no icon; only the two fixed leading entries
		// keep theirs.
		if ("1".equals(item1.get("type"))||"-300".equals(item1.get("type"))) {
			icon.setVisibility(View.INVISIBLE);
		}
		TextView tv = (TextView) view.findViewById(R.id.caption);
		tv.setText(item1.get("name"));
		View menu = view.findViewById(R.id.menu_1);
		// The tag is {type, name, id, lable}, with "" for a missing lable, and onClick reads it by
		// index.
		if (item1.get("lable") != null) {
			menu.setTag(new String[] { item1.get("type"),item1.get("name"),
					item1.get("id"),item1.get("lable") });
		} else {
			menu.setTag(new String[] { item1.get("type"),item1.get("name"), item1.get("id"),
					"" });
		}
		menu.setOnClickListener(this);
		View menu1 = view.findViewById(R.id.menu_2);
		if (item2 != null) {
			TextView tv1 = (TextView) view.findViewById(R.id.caption1);
			tv1.setText(item2.get("name"));
			if (item2.get("lable") != null) {
				menu1.setTag(new String[] { item2.get("type"),item2.get("name"), item2.get("id"),
						item2.get("lable") });
			} else {
				menu1.setTag(new String[] { item2.get("type"),item2.get("name"), item2.get("id"),
						"" });
			}
			menu1.setOnClickListener(this);
			ImageView icon2 = (ImageView) view.findViewById(R.id.icon1);
			if ("1".equals(item2.get("type"))||"-300".equals(item2.get("type"))) {
				icon2.setVisibility(View.INVISIBLE);
			}
		} else {
			menu1.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * Compares today's formatted date with the stored one, so the cache is cleared on the first
	 * launch (stored "0") and then at most once per date string.
	 */
	private void clearCache(){
		sharedPrefs=getSharedPreferences("chache_cleartime", MODE_PRIVATE);
		String time=sharedPrefs.getString("cleartime", "0");
		String now=PXUtils.shortDf.format(new Date());
		if(!now.equals(time)){
		  PXUtils.clearCache(me);
		  SharedPreferences.Editor editor=sharedPrefs.edit();
		  editor.putString("cleartime", now);
		  editor.commit();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Category taps use the same login check as city and search; otherwise only a toast
		// appears.
		if(ZenvavanContext.loginState==ZenvavanContext.LOGIN_IN||
				   PXUtils.getUserInfo(me)!=null){
			final String[] data = (String[]) v.getTag();
			// The tag's first entry is the type, so the fixed entries match -100, -200 and -300
			// and server categories ("1") fall to default.
			switch (Integer.valueOf(data[0]))
			{
			case -100:
				NewShareActivity.showActivity(me);
				break;
			case -200:
				MicroCourseListActivity.showHot(me, "推荐微课");
				break;		
			case -300:
				break;
			default:
				// Cleared before each search so only the latest request's URL and parameters are
				// passed on.
				findList.clear();
				new FormAction(me, R.id.find) {
					public void send(Handler handler) {
						setUrl("http://www.px-portal.example/pxs/search/course/searchcourse.htm");
						findList.add("http://www.px-portal.example/pxs/search/course/searchcourse.htm");
						addParam("lable", data[3]);
						findList.add("lable,"+data[3]);
						addParam("isJxsp", "1");
						findList.add("isJxsp,1");
						addParam("currentPage", "1");
						addParam("pageResults", "50");
						super.send(handler);
					}
					// The raw JSON response is passed unparsed to SearchResultActivity with type
					// "4".
					public void handle(String result) {
						Intent intent = new Intent();
						intent.putExtra("data", result);
						intent.putExtra("type", "4");
						intent.putStringArrayListExtra("findList", findList);
						SearchResultActivity.showActivity(me, intent);
					}
				}.submit();
				break;
			}
		}else{
			MessageBox.toast(me, "您还未登录，请先登录后再访问。");
		}
	}

	public void footerButton(int type) {
	}

	/**
	 * Home index payload kept after the first successful request, so later initData calls redraw
	 * from memory without a new request.
	 */
	private HashMap<String, Object> data = null;

	public void initData() {
		// Redraws from the in-memory payload; the request branch below runs only while nothing has
		// been cached.
		if (data != null) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String,String>> advs = (ArrayList<HashMap<String,String>>) data.get("advList");
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> sortList = (ArrayList<HashMap<String, String>>)data.get("sortList");
			initView(advs, sortList);
		} else {
			new FormAction(me) {
				@Override
				public void send(Handler handler) {
					setUrl("http://www.px-portal.example/pxs/base/home/index.htm");
					super.send(handler);
				}
				@SuppressWarnings("unchecked")
				public void handle(String result) {
					HashMap<String,Object> data;
					try{
						data = JsonHelper.getObject(result, HashMap.class);
					}catch(Exception e){
						return;
					}
					// Only a response with success true replaces the cached payload and redraws
					// the grid.
					if (Boolean.TRUE.equals(data.get("success"))) {
						FindActivity.this.data = (HashMap<String, Object>) data.get("data");
						ArrayList<HashMap<String,String>> advs = (ArrayList<HashMap<String,String>>) FindActivity.this.data.get("advList");
						ArrayList<HashMap<String, String>> sortList = (ArrayList<HashMap<String, String>>)FindActivity.this.data.get("sortList");
						initView(advs, sortList);
						// Each stored value is deleted and inserted again with the new JSON, so
						// init on the next launch reads the latest sortList.
						PhoneDAO.delParam(me, "advList");
						PhoneDAO.insertParam(me, "advList",JsonHelper.createJson(advs));
						PhoneDAO.delParam(me, "sortList");
						PhoneDAO.insertParam(me, "sortList", JsonHelper.createJson(sortList));
					}
				}
			}.submit();
		}
	}

	private void initView(ArrayList<HashMap<String, String>> advs, ArrayList<HashMap<String, String>> sortList) {
		initTypes(sortList);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// A chosen city replaces the current name and code, is saved through UserDao and is
			// shown on the city label.
			if (requestCode == RequestCode.CITY_SELECT_CODE) {
				cityName=data.getStringExtra("cityName");
				szcode=data.getStringExtra("citySzcode");
				UserDao.insertCity(me, cityName, szcode);
				((TextView)findViewById(R.id.city)).setText(cityName);
			}
		}
	}
}
