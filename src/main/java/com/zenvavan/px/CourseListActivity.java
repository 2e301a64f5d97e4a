/*
 * Shows a paged course search for one school, with a header that can filter by city and sort by
 * popularity or price. The pull-to-refresh list reports slides: code 2 steps back a page, and any
 * other code loads the next one. Each change to the keyword, sort order or city resets currentPage
 * to 0, empties the shared list and calls onSlideUp to start over. reflash sends the query, merges
 * the returned rows into list and then moves the list back to a saved row so the user keeps their
 * place.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.CourseListAdatper;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseListActivity extends BaseActivity implements View.OnClickListener {

	CourseListActivity me = this;
	private PullToRefreshListView listView;
	CourseListAdatper adapter;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	/**
	 * Row that onRefreshComplete scrolls to after the adapter is refreshed; it is set in handle
	 * from the slide direction and the page sizes.
	 */
	private int oldPostion = 0;

	HashMap<String, Object> data = new HashMap<String, Object>();

	Intent intent;
	/**
	 * The default city; while it is still in effect, reflash sends no city parameter, so the
	 * search is not limited to one city.
	 */
	private String cityName = "全国";
	private String cityCode = "0";
	private ImageView populImg;
	private ImageView priceImg;
	private TextView searchText;
	private ImageView search;
	private String keyword = "";
	private TextView city;

	/**
	 * Starts at 0 because onMore increments it before every load, so the first request asks for
	 * page 1.
	 */
	private int currentPage = 0;
	private int type = 0;
	private String schoolType = "0";
	private String schoolId = "1";

	/**
	 * Makes the listener ignore the first slide-2 event, so no previous-page load runs when the
	 * screen first opens.
	 */
	private boolean firstCome = true;
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_list);
		init();
	}

	/**
	 * Passes the name extra, which init uses both as the starting search keyword and as the search
	 * box text.
	 */
	public static void showActivity(Context activity, String name) {
		Intent intent = new Intent();
		intent.putExtra("name", name);
		intent.setClass(activity, CourseListActivity.class);
		activity.startActivity(intent);
	}

	public void init() {
		intent = getIntent();
		schoolType = PhoneDAO.getParamValue(me, "schoolType");
		keyword = intent.getStringExtra("name");
		searchText = (TextView) findViewById(R.id.search_text);
		searchText.setText(intent.getStringExtra("name"));
		findViewById(R.id.searchs).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		LayoutInflater inflater = this.getLayoutInflater();
		View head = inflater.inflate(R.layout.course_list_head, null);
		city = (TextView) head.findViewById(R.id.address);
		city.setText(cityName);
		LinearLayout popul = (LinearLayout) head.findViewById(R.id.popul);
		populImg = (ImageView) head.findViewById(R.id.popul_img);
		LinearLayout price = (LinearLayout) head.findViewById(R.id.price);
		priceImg = (ImageView) head.findViewById(R.id.price_img);
		// Each of the three header cells gets a third of the screen's shorter side, so the row
		// keeps its size when the device is rotated.
		int width = 0;
		if (PhoneUtils.getDisplyer(me)[0] > PhoneUtils.getDisplyer(me)[1]) {
			width = PhoneUtils.getDisplyer(me)[1];
		} else {
			width = PhoneUtils.getDisplyer(me)[0];
		}

		city.setLayoutParams(new LinearLayout.LayoutParams(width / 3, LinearLayout.LayoutParams.MATCH_PARENT));
		popul.setLayoutParams(new LinearLayout.LayoutParams(width / 3, LinearLayout.LayoutParams.MATCH_PARENT));
		price.setLayoutParams(new LinearLayout.LayoutParams(width / 3, LinearLayout.LayoutParams.MATCH_PARENT));

		city.setOnClickListener(this);
		popul.setOnClickListener(this);
		price.setOnClickListener(this);
		// schoolType values other than "1" and "0" leave the filter row's visibility as the layout
		// defines it.
		if (schoolType.equals("1")) {
			// 只有教育机构的有筛选
			head.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		} else if (schoolType.equals("0")) {
			head.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		}

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new CourseListAdatper(me, list, listView);
		// The header is added before setAdapter so that it appears above the list rows.
		listView.addHeaderView(head);
		listView.setAdapter(adapter);

		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int slide) {
				if (slide == 2) {
					if (firstCome) {// 若果是第一次进入，不用执行下载
						firstCome = false;
						listView.onRefreshComplete();
					} else {
						me.onRefresh(slide);
					}
				} else {
					me.onMore(slide);
				}
			}
		});
		listView.onSlideUp();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address:
			CitySelectActivity.showActivity(me, cityName, cityCode);
			break;
		case R.id.popul:
			// Popularity sort flips between 1 and 2 on each tap, and any earlier order goes to 1;
			// the price icon is cleared because only one sort can be active.
			currentPage = 0;
			priceImg.setBackgroundResource(R.drawable.sort_button_price_none);
			if (type == 1) {
				type = 2;
				populImg.setBackgroundResource(R.drawable.sort_button_price_up);
			} else {
				type = 1;
				populImg.setBackgroundResource(R.drawable.sort_button_price_down);
			}
			list.clear();
			listView.onSlideUp();
			break;
		case R.id.price:
			currentPage = 0;
			populImg.setBackgroundResource(R.drawable.sort_button_price_none);
			// Price sort flips between 4 and 3, and any earlier order goes to 4.
			if (type == 4) {
				type = 3;
				priceImg.setBackgroundResource(R.drawable.sort_button_price_up);
			} else {
				type = 4;
				priceImg.setBackgroundResource(R.drawable.sort_button_price_down);
			}
			list.clear();
			listView.onSlideUp();
			break;
		case R.id.searchs:
			currentPage = 0;
			keyword = StringUtils.chagneToString(searchText.getText());
			list.clear();
			listView.onSlideUp();
			break;
		case R.id.cancel:
			Intent data = new Intent();
			me.setResult(Activity.RESULT_OK, data);
			me.finish();
			break;
		}
	}

	public void onMore(int slide) {
		currentPage++;
		reflash(slide);

	}

	/**
	 * Steps back one page but never below 1; for example page 2 loads page 1, while page 1 becomes
	 * 0, is set back to 1 and only ends the refresh animation.
	 */
	public void onRefresh(int slide) {
		currentPage--;
		if (currentPage < 1) {
			currentPage = 1;
			listView.onRefreshComplete();
		} else
			reflash(slide);
	}

	private void reflash(final int slide) {
		new NoLoginFormAction(me) {
			@Override
			public void send(Handler handler) {
				setUrl("http://www.training.example/pxs/search/course/searchcourse.htm");
				addParam("lable", keyword);// 名称关键字
				if (!cityName.equals("全国")) {
					addParam("city", cityName);// 城市名称
				}
				// The school id is taken as the second comma-separated part of the stored schoolId
				// value.
				addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);// 教育机构id
				addParam("ordertype", type + "");// 1、2按人气排序，3、4按价格排序
				addParam("pageResults", "10");// 每页加载条数统一都是10
				addParam("currentPage", currentPage + "");// 页码
				super.send(handler);
			}

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					// If the result cannot be parsed, the method returns without changing list or
					// oldPostion.
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					return;
				}
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) resultData.get("data");
				oldPostion = listView.getFirstVisiblePosition();
				if (datas != null && datas.size() > 0) {

					// When going back, the first visible row is moved down by the number of new
					// rows, which keeps the same content on screen after rows are added.
					if (slide == 2) {
						oldPostion = listView.getFirstVisiblePosition() + datas.size();
					} else {
						int oldSize = list.size();
						int newSize = datas.size();
						// When going forward, the first new row is selected; if the list would
						// hold more than 30 rows, for example 25 old and 10 new, the position
						// becomes 30 - 10 = 20.
						if (oldSize + newSize <= 30)
							oldPostion = oldSize;
						else
							oldPostion = 30 - newSize;
					}

					// Merges the rows using long_bcin_id as the key, keeps at most 30 rows and
					// uses slide to choose the direction.
					list = ListHelper.fillData(list, datas, "long_bcin_id", 30, slide);

				}
			}

			@Override
			public void doUI(String result) {
				onRefreshComplete(slide);
			}

		}.start();
	}

	private void onRefreshComplete(int slide) {
		// Runs from doUI, so the list reaches the adapter only after handle has merged the new
		// rows.
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each return from the city picker clears both sort icons and reloads from page 0; a blank
		// city name sets the default city again.
		if (requestCode == RequestCode.CITY_SELECT_CODE) {
			populImg.setBackgroundResource(R.drawable.sort_button_price_none);
			priceImg.setBackgroundResource(R.drawable.sort_button_price_none);
			currentPage = 0;
			if (StringUtils.isNotBlank(data.getStringExtra("cityName"))) {
				city.setText(data.getStringExtra("cityName"));
				cityName = data.getStringExtra("cityName");
				cityCode = data.getStringExtra("citySzcode");
				list.clear();
				listView.onSlideUp();
			} else {
				cityName = "全国";
				city.setText(cityName);
				cityCode = "0";
				list.clear();
				listView.onSlideUp();
			}
		}
	}

}
