/*
 * Shows sales totals and a paged list of sales records, with an optional search for a single
 * month. init builds the header, wires the slide listener and triggers initData, which fetches the
 * overall and current-month totals. findMouseSell checks a six-digit year-month, fetches that
 * month's total, clears the list and stores the start of the following month in showTime. onMore
 * and onRefresh choose an anchor time and call reflash, which requests ten rows and merges them
 * into list. onRefreshComplete then pushes list to the adapter and restores the scroll position
 * held in oldPostion.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.SellOrderAdapter;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SellOrderActivity extends BaseActivity {

	SellOrderActivity me = this;
	/**
	 * Rows shown by the adapter; reflash replaces this reference with the list ListHelper.fillData
	 * returns, so the adapter must be handed it again on every load.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	PullToRefreshListView listView = null;
	SellOrderAdapter sellAdapter;
	private Intent intent;
	LinearLayout content;

	private TextView allSales, nowMouthSales, mouthSales, search, serchTime;
	private LinearLayout monthSell;
	/**
	 * Row index to scroll back to after each load; every reflash path sets it before
	 * onRefreshComplete reads it.
	 */
	private int oldPostion = 0;

	private boolean headDataIsEmplt = true;
	private boolean sellIsEmpty = false;
	/**
	 * Paging anchor set by a month search; while empty, an empty list is paged from the current
	 * time instead.
	 */
	private String showTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sell_order);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SellOrderActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		intent = getIntent();
		content = (LinearLayout) findViewById(R.id.content);
		View head = getLayoutInflater().inflate(R.layout.sell_order_head, null);
		allSales = (TextView) head.findViewById(R.id.menu_1);
		nowMouthSales = (TextView) head.findViewById(R.id.menu_2);
		mouthSales = (TextView) head.findViewById(R.id.content);
		search = (TextView) head.findViewById(R.id.search);
		serchTime = (TextView) head.findViewById(R.id.search_time);
		monthSell = (LinearLayout) head.findViewById(R.id.month_sell);

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.addHeaderView(head);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findMouseSell();
			}
		});

		sellAdapter = new SellOrderAdapter(me, list, listView);
		listView.setAdapter(sellAdapter);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				// Direction 2 goes to onRefresh and any other value to onMore; the same value is
				// later sent to the server as the direction parameter.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		listView.onSlideUp();
		initData();
	}

	public void initData() {

		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.px-server.example/pxs/eback/IndentController/getTotalPrice.htm");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				allSales.setText("￥"
						+ StringUtils.chagneToString(result.get("totalMoney")));
				nowMouthSales.setText("￥"
						+ StringUtils.chagneToString(result.get("monthMoney")));

				// A zero grand total hides the list and shows the content layout in its place; a
				// non-numeric totalMoney string makes Float.valueOf throw here.
				if (Float.valueOf(
						StringUtils.chagneToString(result.get("totalMoney")))
						.floatValue() == 0) {
					listView.setVisibility(View.GONE);
					content.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					content.setVisibility(View.GONE);
				}
			}
		}.start();
	}

	public void findMouseSell() {

		final String time = StringUtils.chagneToString(serchTime.getText());
		// Blank input only shows a toast and sends no request.
		if (time.equals("")) {
			MessageBox.toast(me, "请输入查询内容");
		} else {
			Pattern pattern = Pattern.compile("[0-9]*");
			// "[0-9]*" together with the length check accepts exactly six digits such as "202403";
			// the month part is not range-checked.
			if (pattern.matcher(time).matches() && time.length() == 6) {

				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://www.px-server.example/pxs/eback/IndentController/getMonthPrice.htm");
						addParam("time", time);
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						monthSell.setVisibility(View.VISIBLE);
						mouthSales.setText("￥"
								+ StringUtils.chagneToString(result
										.get("totalMoney")));
						// For "202403" this gives year 2024 and month 3, so showTime becomes
						// "2024-4-1 00:00:00".
						int year = Integer.parseInt(StringUtils
								.chagneToString(time.substring(0, 4)));
						int month = Integer.parseInt(StringUtils
								.chagneToString(time.substring(4, 6)));
						// The list is cleared first so fillData starts from the searched month's
						// rows only, and the first page is requested with direction 1 anchored at
						// showTime.
						me.list.clear();
						showTime = showTime(year, month);
						me.reflash(1, showTime);
					}
				}.start();
			} else {
				MessageBox.toast(me, "请输入正确的查询内容");

			}

		}

	}

	// Start of the month following the given one, used as the paging time
	public String showTime(int year, int mouth) {
		// A month outside 1–12 matches no case and returns the empty string.
		String time = "";
		switch (mouth) {
		case 1:
			time = year + "-2-1 00:00:00";
			break;
		case 2:
			time = year + "-3-1 00:00:00";
			break;
		case 3:
			time = year + "-4-1 00:00:00";
			break;
		case 4:
			time = year + "-5-1 00:00:00";
			break;
		case 5:
			time = year + "-6-1 00:00:00";
			break;
		case 6:
			time = year + "-7-1 00:00:00";
			break;
		case 7:
			time = year + "-8-1 00:00:00";
			break;
		case 8:
			time = year + "-9-1 00:00:00";
			break;
		case 9:
			time = year + "-10-1 00:00:00";
			break;
		case 10:
			time = year + "-11-1 00:00:00";
			break;
		case 11:
			time = year + "-12-1 00:00:00";
			break;
		case 12:
			// December rolls over, so (2024, 12) gives "2025-1-1 00:00:00".
			time = (year + 1) + "-1-1 00:00:00";
			break;
		}
		return time;
	}

	public void onMore(int slide) {
		// With no rows the anchor is showTime after a month search, else the current time
		// formatted by PXUtils.df; otherwise the last row's createtime continues paging from the
		// end of the list.
		if (list.isEmpty()) {
			if (showTime.equals(""))
				reflash(slide, PXUtils.df.format(new Date()));
			else
				reflash(slide, showTime);
		} else {
			reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1)
					.get("createtime")));
		}

	}

	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			if (showTime.equals(""))

				reflash(slide, PXUtils.df.format(new Date()));
			else
				reflash(slide, showTime);
		} else {
			// Refreshing anchors at the first row's createtime, the opposite end from onMore.
			reflash(slide, StringUtils.chagneToString(list.get(0).get(
					"createtime")));
		}
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.px-server.example/pxs/eback/IndentController/getBuyCourseInfo.htm");
				addParam("results", "10");
				addParam("time", time);
				addParam("direction", slide + "");
				// When super.start() returns false no request is sent, so the position is kept and
				// the list's refresh state is still ended; start returns true either way.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// For direction 2 the current view is pushed down by the incoming rows, e.g. first
				// visible 3 plus 10 rows gives 13.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// The 30 matches the cap passed to fillData: old 12 plus new 10 gives position
					// 12, while old 25 plus new 10 exceeds 30 and gives 30 − 10 = 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Rows are merged by their "biinId" key, keeping at most 30, in the given
				// direction.
				me.list = ListHelper.fillData(me.list, datas, "biinId", 30,
						slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// On failure or error the list is left as it was and the current scroll position
				// is kept.
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
				return;
			}
		}.start();
	}

	/**
	 * Hands the current list to the adapter, redraws, ends the refresh animation and scrolls to
	 * oldPostion.
	 */
	private void onRefreshComplete(int state) {
		sellAdapter.setData(list);
		sellAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);

	}

}
