/*
 * Shows the rows returned by a search from SearchActivity and pages through further results.
 * onCreate parses the "data" list from the JSON extra and chooses a course adapter for type "4" or
 * a general adapter otherwise. Pull gestures move currentPage up or down, and findMore replays the
 * findList recipe with that page number. sequenceData computes the scroll target and merges the
 * rows into seaList, capped at 30 by ListHelper.fillData. onRefreshComplete then pushes seaList to
 * the active adapter and restores the scroll position. For course results, a long press offers
 * saving the course to the local collection.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.SearchAdapter;
import com.zenvavan.px.ui.SearchCourseAdapter;
import com.zenvavan.px.util.CollectionDao;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultActivity extends BaseActivity {

	SearchResultActivity me = this;
	private PullToRefreshListView listview;
	SearchAdapter seaAdapt = null;
	SearchCourseAdapter seaCouAdapt = null;
	/**
	 * Current rows, replaced by the list that fillData returns and handed to the active adapter
	 * after every change.
	 */
	private ArrayList<HashMap<String, Object>> seaList = new ArrayList<HashMap<String, Object>>();
	private String type;
	/**
	 * Page of the most recent request; it starts at 1 to match the page SearchActivity already
	 * fetched.
	 */
	private int currentPage = 1;
	private ArrayList<String> findList = new ArrayList<String>();
	/**
	 * Row to scroll to once a refresh finishes.
	 */
	private int oldPostion = 0;
	/**
	 * Makes the first pull-down only close the refresh indicator without fetching.
	 */
	private boolean firstCome = true;
	private PopMenuView<Object> longClickPopMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result);

		Intent intent = this.getIntent();
		this.type = intent.getStringExtra("type");
		String data = intent.getStringExtra("data");
		HashMap<String, Object> result = (HashMap<String, Object>) JsonHelper
				.getObject(data, HashMap.class);
		ArrayList<HashMap<String, Object>> seaListResult = (ArrayList<HashMap<String, Object>>) result
				.get("data");
		init();
		initLongClick();
		// Any slide other than 2 is treated as loading more, so the first page goes through the
		// append path.
		this.sequenceData(1, seaListResult);
		listview.setSelection(0);
	}

	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, SearchResultActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		findList = getIntent().getStringArrayListExtra("findList");
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		listview = (PullToRefreshListView) findViewById(R.id.listView);
		if (type.equals("4")) {
			seaCouAdapt = new SearchCourseAdapter(me, listview, seaList);
			listview.setAdapter(seaCouAdapt);
		} else {
			seaAdapt = new SearchAdapter(me, seaList, type);
			listview.setAdapter(seaAdapt);
		}

		listview.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			// Direction 2 goes to onRefresh (previous page); every other value goes to onMore
			// (next page).
			public void onSlide(int direct) {
				if (direct == 2) {
					if (firstCome) {
						firstCome = false;
						listview.onRefreshComplete();
					} else {
						me.onRefresh(direct);
					}
				} else {
					me.onMore(direct);
				}
			}
		});
		if (type.equals("4")) {
			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Converts the list position to a seaList index by removing the header rows;
					// with one header, position 3 maps to index 2.
					int p = arg2 - listview.getHeaderViewsCount();

					final HashMap<String, Object> data = seaList.get(p);
					final ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
					// Menu id 1 is the only id handled in initLongClick.
					longClickMenus.add(new MenuItem<Object>(1, "添加收藏", R.drawable.plus));

					longClickPopMenu.setData(longClickMenus);
					longClickPopMenu.setIndex(p);
					longClickPopMenu.setMap(data);
					longClickPopMenu.showAtLocation(arg1);
					return true;
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The position is offset by one header row to index seaList.
					Intent intent = new Intent();
					intent.putExtra("id", StringUtils
							.chagneToString(seaList.get(arg2 - 1).get(
									"long_id")));
					intent.putExtra("coursePrice", (String) seaList
							.get(arg2 - 1).get("string_price_t"));
					MicroCourseActivity.showActivity(me, intent);
				}
			});
		}
	}

	/**
	 * Rebuilds the original request from findList: entry 0 sets the URL, and every later entry
	 * with a value is split on the comma. For example, "keywords,math" becomes keywords=math,
	 * while "latitude," yields one part and is skipped.
	 */
	public void findMore(final int slide) {
		new AsyncFormAction(me) {

			public boolean start() {

				setUrl(findList.get(0));
				for (int i = 1; i < findList.size(); i++) {
					if (findList.get(i).split(",").length != 1) {
						addParam(findList.get(i).split(",")[0], findList.get(i)
								.split(",")[1]);
					}
				}
				addParam("currentPage", currentPage + "");
				addParam("pageResults", "10");
				// If the request does not start, the current position is kept and the indicator is
				// closed so the pull does not hang.
				if (!super.start()) {
					oldPostion = listview.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				sequenceData(slide, list);
			}
		}.start();
	}

	/**
	 * slide 2 sets the target to the first visible row plus the new row count. Otherwise it
	 * targets where the new rows begin: with 10 old and 10 new rows that is 10; with 25 old and 10
	 * new, which exceeds 30, it is 30 - 10 = 20.
	 */
	private void sequenceData(int slide,
			ArrayList<HashMap<String, Object>> list) {

		if (slide == 2) {
			oldPostion = listview.getFirstVisiblePosition() + list.size();
		} else {
			int oldsize = me.seaList.size();
			int newsize = list.size();
			if (oldsize + newsize <= 30) {
				oldPostion = oldsize;
			} else {
				oldPostion = 30 - newsize;
			}
		}
		if (type.equals("4")) {
			// Merges by the "long_id" key with a 30-row cap, passing slide as the direction.
			seaList = ListHelper.fillData(seaList, list, "long_id", 30, slide);
		} else {
			seaList = ListHelper.fillData(seaList, list, "long_id", 30, slide);
		}
		onRefreshComplete(slide);
	}

	private void initLongClick() {

		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu
				.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {

					@Override
					public void onItemSelected(View v, int p,
							MenuItem<Object> result) {
						// The row stored by the long-press handler through setMap.
						HashMap<String, Object> item = longClickPopMenu.getMap();
						switch (result.getId()) {
						case 1:

							// A true result saves the course and a false one shows the
							// already-collected toast.
							if (CollectionDao.findCollectionByMicroId(me,StringUtils.chagneToString(item.get("long_id")), PXUtils.getUid(me))) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("microId", StringUtils.chagneToString(item.get("long_id")));
							map.put("courseId", StringUtils.chagneToString(item.get("long_bcin_id")));
							map.put("microCover", StringUtils.chagneToString(item.get("string_cover")));
							// microType is 1, 2, 3 or 4 for the first of the video, audio, file or
							// image flags equal to "1"; if none matches, it is left out.
							if(item.get("int_is_video")!=null&&String.valueOf(item.get("int_is_video")).equals("1")){
								map.put("microType", "1");
							}else if(item.get("int_is_audio")!=null&&String.valueOf(item.get("int_is_audio")).equals("1")){
								map.put("microType", "2");
							}else if(item.get("int_is_file")!=null&&String.valueOf(item.get("int_is_file")).equals("1")){
								map.put("microType", "3");
							}else if(item.get("int_is_img")!=null&&String.valueOf(item.get("int_is_img")).equals("1")){
								map.put("microType", "4");
							}
							map.put("microTitle", (String)item.get("text_title"));
							map.put("microPrice", (String)item.get("string_price"));
							map.put("coursePrice", (String)item.get("string_price_t"));
							map.put("microLable", (String)item.get("text_lable"));
							map.put("microLecture", (String)item.get("text_uname"));
							map.put("userId", PXUtils.getUid(me));
							CollectionDao.addCollection(me, map);
							MessageBox.toast(me, "课程收藏成功");
							} else {
								MessageBox.toast(me, "该课程已经收藏");
							}

							break;
						default:
							break;
						}
					}
				});
	}

	public void onMore(final int slide) {

		currentPage = currentPage + 1;
		this.findMore(slide);
	}

	public void onRefresh(final int slide) {
		// From page 2 this fetches page 1. From page 1 the value would drop to 0, so it is reset
		// to 1 and only the indicator is closed.
		currentPage = currentPage - 1;
		if (currentPage < 1) {
			currentPage = 1;
			listview.onRefreshComplete();
		} else {
			this.findMore(slide);
		}
	}

	private void onRefreshComplete(int num) {
		if (type.equals("4")) {
			seaCouAdapt.setData(seaList);
			seaCouAdapt.notifyDataSetChanged();
		} else {
			seaAdapt.setData(seaList);
			seaAdapt.notifyDataSetChanged();
		}
		listview.onRefreshComplete();
		listview.setSelection(oldPostion);
	}

}
