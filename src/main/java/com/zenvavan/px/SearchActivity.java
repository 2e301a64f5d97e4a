/*
 * Runs the search screen, with four tabs plus a course search, a nearby search and a lookup by
 * account code. The selected tab is held in type and decides which endpoint a search posts to.
 * Each list search clears findList and refills it with the endpoint URL followed by "name,value"
 * entries for the parameters sent. It then forwards the raw response, the type and findList to
 * SearchResultActivity, which replays that list to fetch further pages. The city comes from the
 * launching intent and is replaced when a city-selection result arrives in onActivityResult.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends BaseActivity {

	/**
	 * Alias for the activity so the anonymous listeners and form actions below can refer to it
	 * directly.
	 */
	SearchActivity me = this;
	private TextView key;
	private TextView content;
	private TextView menu1;
	private TextView menu2;
	private TextView menu3;
	private TextView menu4;
	private LinearLayout menu5;
	private LinearLayout menu6;
	private LinearLayout menu7;
	private LinearLayout find;
	/**
	 * Written only by changeMenu; the form actions read it when their send runs, so they use the
	 * tab selected at that moment.
	 */
	private int type = 0;// 0微课 1话题 2 微平台 3 微教师
	/**
	 * init overwrites this and cityName with the intent extras, so these defaults last only until
	 * init runs; a missing extra yields null.
	 */
	private String szcode = "500000";
	private String cityName = "重庆市";
	public static int ADDRESS = 1001;
	public static int TYPE = 1002;
	/**
	 * Request recipe handed to the result screen: index 0 is the URL and each later entry is
	 * "name,value". It is shared by all searches and cleared at the start of each one. currentPage
	 * and pageResults are never recorded because the result screen appends its own values.
	 */
	final ArrayList<String> findList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		init();
		findViewById(R.id.textView);
		findViewById(R.id.key);
	}

	/**
	 * Puts the city under the extra names "cityName" and "cityCode", which init reads back.
	 */
	public static void showActivity(Activity context, String cityName,
			String cityCode) {
		Intent intent = new Intent();
		intent.putExtra("cityName", cityName);
		intent.putExtra("cityCode", cityCode);
		intent.setClass(context, SearchActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		Intent intent = getIntent();
		this.cityName = intent.getStringExtra("cityName");
		this.szcode = intent.getStringExtra("cityCode");
		TextView city = (TextView) findViewById(R.id.city);
		city.setText(cityName);
		content = (TextView) findViewById(R.id.content);
		menu1 = (TextView) findViewById(R.id.menu_1);
		menu2 = (TextView) findViewById(R.id.menu_2);
		menu3 = (TextView) findViewById(R.id.menu_3);
		menu4 = (TextView) findViewById(R.id.menu_4);
		menu5 = (LinearLayout) findViewById(R.id.menu_5);
		menu6 = (LinearLayout) findViewById(R.id.menu_6);
		menu7 = (LinearLayout) findViewById(R.id.menu_7);
		key = (TextView) findViewById(R.id.key);
		find = (LinearLayout) findViewById(R.id.find);
		// Each of the four tabs gets a quarter of the screen width; for example, 720 pixels gives
		// tabs 180 pixels wide.
		int width = PhoneUtils.getDisplyer(me)[0];
		menu1.setLayoutParams(new LinearLayout.LayoutParams(width / 4,
				LinearLayout.LayoutParams.FILL_PARENT));
		menu2.setLayoutParams(new LinearLayout.LayoutParams(width / 4,
				LinearLayout.LayoutParams.FILL_PARENT));
		menu3.setLayoutParams(new LinearLayout.LayoutParams(width / 4,
				LinearLayout.LayoutParams.FILL_PARENT));
		menu4.setLayoutParams(new LinearLayout.LayoutParams(width / 4,
				LinearLayout.LayoutParams.FILL_PARENT));

		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.city).setOnClickListener(clickListener);
		findViewById(R.id.search).setOnClickListener(clickListener);
		findViewById(R.id.search1).setOnClickListener(clickListener);
		findViewById(R.id.search2).setOnClickListener(clickListener);
		findViewById(R.id.find).setOnClickListener(clickListener);
		menu1.setOnClickListener(clickListener);
		menu2.setOnClickListener(clickListener);
		menu3.setOnClickListener(clickListener);
		menu4.setOnClickListener(clickListener);

	}

	/**
	 * One listener serves every clickable view and dispatches on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			// Nearby search: uses the current tab's endpoint and adds the stored location.
			case R.id.find:
				findList.clear();
				new FormAction(me) {

					public void send(Handler handler) {
						switch (type) {
						case 0:
							setUrl("http://www.course-search.example/pxs/search/course/searchschool.htm");
							findList.add("http://www.course-search.example/pxs/search/course/searchschool.htm");
							break;
						case 1:
							setUrl("http://www.course-search.example/pxs/search/course/searchtopic.htm");
							findList.add("http://www.course-search.example/pxs/search/course/searchtopic.htm");
							break;
						case 2:
							setUrl("http://www.course-search.example/pxs/search/course/searchgroups.htm");
							findList.add("http://www.course-search.example/pxs/search/course/searchgroups.htm");
							break;
						case 3:
							setUrl("http://www.course-search.example/pxs/search/course/searchuser.htm");
							findList.add("http://www.course-search.example/pxs/search/course/searchuser.htm");
							break;
						default:
							break;
						}

						addParam("searchType", "1");
						findList.add("searchType,1");

						String longitude = "";
						String latitude = "";
						// The stored location is a "longitude,latitude" pair. For example,
						// "106.5,29.5" yields longitude "106.5" and latitude "29.5". When nothing
						// is stored, both values are sent empty.
						String location = PhoneDAO.getParamValue(me, "lon_loc");
						if (StringUtils.isNotBlank(location)) {
							String[] maps = location.split(",");
							longitude = maps[0];
							latitude = maps[1];
						}
						addParam("longitude", longitude);
						// With an empty value this records "longitude,", which the result screen
						// skips when paging because splitting it yields a single part.
						findList.add("longitude," + longitude);

						addParam("latitude", latitude);
						findList.add("latitude," + latitude);

						// The first page of 10 rows is requested here; later pages are requested
						// by the result screen.
						addParam("currentPage", "1");
						addParam("pageResults", "10");

						super.send(handler);
					}

					// Receives the raw response string and passes it on unparsed;
					// SearchResultActivity parses it.
					public void handle(String result) {
						Intent intent = new Intent();
						intent.putExtra("data", result);
						intent.putExtra("type", String.valueOf(type));
						intent.putStringArrayListExtra("findList", findList);
						// 调用微操作页
						SearchResultActivity.showActivity(me, intent);
					}
				}.submit();
				break;
			// Looks up a user by the typed account code. A buinId of "0" in the reply means the
			// code does not exist; any other value opens that user's home screen.
			case R.id.search:
				EditText code = ((EditText) me.findViewById(R.id.home_code));
				new AsyncFormAction(me) {

					public boolean start() {
						setUrl("http://www.course-search.example/pxs/front/apply/getUserId.htm");
						addParam("account", code.getText());
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						if (StringUtils
								.chagneToString(result.get("buinId"))
								.equals("0")) {
							MessageBox.toast(me, "该微讲台号不存在");
						} else {
							HomeOtherActivity.show(me, StringUtils.chagneToString(result
									.get("buinId")), R.id.search);
						}
					}

				}.start();
				break;
			// The four tabs map to type 0 to 3 through changeMenu.
			case R.id.menu_1:
				changeMenu(0);
				break;
			case R.id.menu_2:
				changeMenu(1);
				break;
			case R.id.menu_3:
				changeMenu(2);
				break;
			case R.id.menu_4:
				changeMenu(3);
				break;
			case R.id.city:
				CitySelectActivity.showActivity(me, cityName, szcode);
				break;
			case R.id.search1:
				search();
				break;
			// Course search. The result screen marks it with type "4" regardless of the selected
			// tab.
			case R.id.search2:
				findList.clear();

				new FormAction(me, R.id.find) {

					public void send(Handler handler) {
						setUrl("http://www.course-search.example/pxs/search/course/searchcourse.htm");
						findList.add("http://www.course-search.example/pxs/search/course/searchcourse.htm");
						String lable = StringUtils
								.chagneToString(((TextView) findViewById(R.id.micro_key))
										.getText());
						// Each field is compared with its placeholder text, so a parameter is sent
						// and recorded only when the user replaced the hint.
						if (!lable.equals("请输入关键字")) {
							addParam("lable", lable);
							findList.add("lable," + lable);
						}

						String lecturer = StringUtils
								.chagneToString(((TextView) findViewById(R.id.teacher))
										.getText());
						if (!lecturer.equals("教师名称")) {
							addParam("lecturer", lecturer);
							findList.add("lecturer," + lecturer);
						}

						addParam("isJxsp", "1");
						findList.add("isJxsp,1");
						addParam("currentPage", "1");
						addParam("pageResults", "10");

						super.send(handler);
					}

					public void handle(String result) {
						Intent intent = new Intent();
						intent.putExtra("data", result);
						// "4" makes the result screen use the course adapter and enables item
						// clicks and long-press collecting.
						intent.putExtra("type", "4");
						intent.putStringArrayListExtra("findList", findList);
						SearchResultActivity.showActivity(me, intent);
					}
				}.submit();
				break;
			default:
				break;
			}
		}
	};

	public void text() {

	}

	/**
	 * Keyword search for the topic, platform and teacher tabs (types 1 to 3). An empty keyword is
	 * neither sent nor recorded.
	 */
	public void search() {

		findList.clear();
		new FormAction(me, R.id.find) {

			public void send(Handler handler) {
				switch (type) {
				case 1:
					setUrl("http://www.course-search.example/pxs/search/course/searchtopic.htm");
					findList.add("http://www.course-search.example/pxs/search/course/searchtopic.htm");
					String key1 = StringUtils.chagneToString(key.getText());
					if (!StringUtils.isEmpty(key1)) {
						addParam("keywords", key1);
						findList.add("keywords," + key1);
					}
					break;
				case 2:
					setUrl("http://www.course-search.example/pxs/search/course/searchgroups.htm");
					findList.add("http://www.course-search.example/pxs/search/course/searchgroups.htm");
					String key2 = StringUtils.chagneToString(key.getText());
					if (!StringUtils.isEmpty(key2)) {
						addParam("keywords", key2);
						findList.add("keywords," + key2);
					}
					break;
				case 3:
					setUrl("http://www.course-search.example/pxs/search/course/searchuser.htm");
					findList.add("http://www.course-search.example/pxs/search/course/searchuser.htm");
					String key3 = StringUtils.chagneToString(key.getText());
					if (!StringUtils.isEmpty(key3)) {
						addParam("keywords", key3);
						findList.add("keywords," + key3);
					}
					break;

				default:
					break;
				}
				addParam("currentPage", "1");
				addParam("pageResults", "10");

				super.send(handler);
			}

			public void handle(String result) {
				Intent intent = new Intent();
				intent.putExtra("data", result);
				intent.putExtra("type", String.valueOf(type));
				intent.putStringArrayListExtra("findList", findList);
				// 调用微操作页
				SearchResultActivity.showActivity(me, intent);
			}
		}.submit();

	}

	/**
	 * Resets all tabs through def, then marks the chosen one by removing its background and
	 * graying its text. It also shows the matching panel among menu5, menu6 and menu7. Tabs 1 and
	 * 3 share the menu6 panel and the nearby-search button, differing only in its caption. Tabs 1
	 * to 3 clear the keyword field.
	 */
	public void changeMenu(int i) {

		def();
		if (i == 0) {
			type = 0;
			menu1.setBackgroundDrawable(null);
			menu1.setTextColor(this.getBaseContext().getResources()
					.getColorStateList(R.color.grayText));
			menu5.setVisibility(LinearLayout.VISIBLE);
			menu6.setVisibility(LinearLayout.GONE);
			menu7.setVisibility(LinearLayout.GONE);
			find.setVisibility(LinearLayout.GONE);
		} else if (i == 1) {
			type = 1;
			key.setText("");
			menu2.setBackgroundDrawable(null);
			menu2.setTextColor(this.getBaseContext().getResources()
					.getColorStateList(R.color.grayText));
			menu5.setVisibility(LinearLayout.GONE);
			menu6.setVisibility(LinearLayout.VISIBLE);
			menu7.setVisibility(LinearLayout.GONE);
			find.setVisibility(LinearLayout.VISIBLE);
			content.setText("查找附近的话题");
		} else if (i == 2) {
			type = 2;
			key.setText("");
			menu3.setBackgroundDrawable(null);
			menu3.setTextColor(this.getBaseContext().getResources()
					.getColorStateList(R.color.grayText));
			menu5.setVisibility(LinearLayout.GONE);
			menu6.setVisibility(LinearLayout.GONE);
			menu7.setVisibility(LinearLayout.VISIBLE);
			find.setVisibility(LinearLayout.GONE);
		} else if (i == 3) {
			type = 3;
			key.setText("");
			menu4.setBackgroundDrawable(null);
			menu4.setTextColor(this.getBaseContext().getResources()
					.getColorStateList(R.color.grayText));
			menu5.setVisibility(LinearLayout.GONE);
			menu6.setVisibility(LinearLayout.VISIBLE);
			menu7.setVisibility(LinearLayout.GONE);
			find.setVisibility(LinearLayout.VISIBLE);
			content.setText("查找附近的人");
		}
	}

	/**
	 * Gives all four tabs the unselected look; it must run before a tab is highlighted so that
	 * only one tab appears selected.
	 */
	public void def() {

		menu1.setBackgroundResource(R.drawable.regiest_background);
		menu1.setTextColor(this.getBaseContext().getResources()
				.getColorStateList(R.color.whiteTextColor));
		menu2.setBackgroundResource(R.drawable.regiest_background);
		menu2.setTextColor(this.getBaseContext().getResources()
				.getColorStateList(R.color.whiteTextColor));
		menu3.setBackgroundResource(R.drawable.regiest_background);
		menu3.setTextColor(this.getBaseContext().getResources()
				.getColorStateList(R.color.whiteTextColor));
		menu4.setBackgroundResource(R.drawable.regiest_background);
		menu4.setTextColor(this.getBaseContext().getResources()
				.getColorStateList(R.color.whiteTextColor));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The selection result carries the code under "citySzcode", not "cityCode". The new city
		// is persisted through UserDao before it is shown.
		if (resultCode == RESULT_OK && requestCode == RequestCode.CITY_SELECT_CODE) {
			this.cityName = data.getStringExtra("cityName");
			this.szcode = data.getStringExtra("citySzcode");
			UserDao.insertCity(me, this.cityName, this.szcode);
			TextView city = (TextView) findViewById(R.id.city);
			city.setText(this.cityName);
		}
	}

}
