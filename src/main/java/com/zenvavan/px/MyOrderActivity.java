/*
 * Shows the user's course orders in a pull-to-refresh list, filtered by a tab index and paged from
 * the server by each order's creation time. Tab clicks and the list's slide callback lead to
 * onRefresh or onMore, which choose a time anchor and call reflash to post the request. The
 * response is merged into the shared list field, and onRefreshComplete then hands that list to the
 * adapter and restores the scroll position saved in oldPostion. Each row can pay for, open or
 * delete its order, and a successful delete reloads the list from scratch.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;
import com.zenvavan.px.widget.PullToRefreshListView.OnSlideListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyOrderActivity extends BaseActivity {

	private MyOrderActivity me = this;
	/**
	 * Rows are kept newest first: onRefresh reads the anchor time from index 0 and onMore reads it
	 * from the last index. handle replaces this reference with the merged result, so the adapter
	 * must be given the list again after every load.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private PullToRefreshListView mListView;
	private OrderAdapter order;
	/**
	 * Row index passed to setSelection after each load, so the list does not jump back to the top.
	 */
	private int oldPostion = 0;
	/**
	 * Filter sent as the "type" parameter, matching the tab index 0, 1 or 2 that was last chosen.
	 */
	private int type = 0;
	private TextView allOrder, Paid, unPaid;
	private ImageView all, orderBuy, buy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MyOrderActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		// Each of the three tabs gets a third of result[0] as its width, so together they fill
		// that width.
		int[] result = PhoneUtils.getDisplyer(me);
		LinearLayout.LayoutParams lla = new LinearLayout.LayoutParams(
				result[0] / 3, LinearLayout.LayoutParams.MATCH_PARENT);
		allOrder = (TextView) findViewById(R.id.mic_course);
		allOrder.setLayoutParams(lla);
		allOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeBtnColor(0);
				// Emptying the list first makes onRefresh and onMore fall back to the current
				// date, so the new filter loads from the newest orders.
				list.clear();
				type = 0;
				mListView.onSlideUp();
			}
		});

		Paid = (TextView) findViewById(R.id.comment);
		Paid.setLayoutParams(lla);
		Paid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeBtnColor(1);
				list.clear();
				type = 1;
				mListView.onSlideUp();
			}
		});
		unPaid = (TextView) findViewById(R.id.send_comment);
		unPaid.setLayoutParams(lla);
		unPaid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeBtnColor(2);
				list.clear();
				type = 2;
				mListView.onSlideUp();
			}
		});

		// *********获取取消按钮********
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		order = new OrderAdapter(me, list);
		mListView.setAdapter(order);
		mListView.setOnSlideListener(new OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				// Direction 2 loads rows newer than the first one; every other direction pages
				// past the last one.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		// Starts the first load as soon as the screen is built.
		mListView.onSlideUp();
	}

	/**
	 * Resets all three tabs to white with grey text, then highlights only the one at index; any
	 * other index leaves none highlighted.
	 */
	public void changeBtnColor(int index) {
		this.allOrder.setBackgroundResource(R.color.white);
		this.allOrder.setTextColor(Color.parseColor("#737373"));
		this.Paid.setBackgroundResource(R.color.white);
		this.Paid.setTextColor(Color.parseColor("#737373"));
		this.unPaid.setBackgroundResource(R.color.white);
		this.unPaid.setTextColor(Color.parseColor("#737373"));
		switch (index) {
		case 0:
			this.allOrder.setBackgroundResource(R.drawable.buy_course_green_btn);
			this.allOrder.setTextColor(Color.WHITE);
			break;
		case 1:
			this.Paid.setBackgroundResource(R.drawable.buy_course_green_btn);
			this.Paid.setTextColor(Color.WHITE);
			break;
		case 2:
			this.unPaid.setBackgroundResource(R.drawable.buy_course_green_btn);
			this.unPaid.setTextColor(Color.WHITE);
			break;

		default:
			break;
		}
	}

	/**
	 * Anchors the request at the createtime of the oldest row held, or at now when the list is
	 * empty.
	 */
	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			reflash(slide,
					StringUtils.chagneToString(list.get((list.size() - 1))
							.get("createtime")));
		}
	}

	/**
	 * Anchors the request at the createtime of the newest row held, or at now when the list is
	 * empty.
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			reflash(slide,
					StringUtils.chagneToString(list.get(0).get("createtime")));

		}
	}

	/**
	 * Posts a page request for up to 10 orders, from the anchor time in the given direction, using
	 * the current filter.
	 */
	private void reflash(final int slide, final String time) {

		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {

			@Override
			public boolean start() {
				setUrl("http://www.px-server.example/pxs/eback/IndentController/getBuyIndentList.htm");
				addParam("time", time);
				addParam("results", "10");
				addParam("direction", slide + "");
				// The stored schoolId must contain a comma; only the part after the first comma is
				// sent, and a value without one throws.
				addParam("sid",
						PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
				addParam("type", type + "");
				// When the request does not start, the list still has to end its refresh state, so
				// the current position is kept and completion runs at once.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				int oldSize = me.list.size();
				int newSize = list.size();
				// When newer rows are added above, the old top row moves down by the list size, so
				// that sum keeps it in view.
				if (slide == 2)
					oldPostion = mListView.getFirstVisiblePosition()
							+ list.size();
				else {
					// Otherwise the saved position is the old row count, capped at 30: with 12
					// rows the total is 24 and the position is 12, while with 20 rows the total is
					// 40 and the position is 30 − 20 = 10.
					int total = oldSize + newSize;
					if (total <= 30)
						oldPostion = oldSize;
					else
						oldPostion = 30 - newSize;
				}

				// Merges the page into the list by the "bcinId" key, with 30 and the direction
				// passed to ListHelper.fillData.
				me.list = ListHelper.fillData(me.list, datas, "bcinId", 30,
						slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// Failure and error both keep the current position and still end the refresh, so
				// the spinner stops.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancel closes the screen. Each pair of menu ids selects the same radio: menu_1 and
			// menu_2 select 0, menu_3 and menu_4 select 1, menu_5 and menu_6 select 2.
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.menu_1:
				selectRadio(0);
				break;
			case R.id.menu_2:
				selectRadio(0);
				break;
			case R.id.menu_3:
				selectRadio(1);
				break;
			case R.id.menu_4:
				selectRadio(1);
				break;
			case R.id.menu_5:
				selectRadio(2);
				break;
			case R.id.menu_6:
				selectRadio(2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 刷新listview
	 * 
	 * @param state
	 */
	private void onRefreshComplete(int state) {
		// Passes the list again because handle may have replaced the list reference.
		order.setData(list);
		order.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	class OrderAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		/**
		 * Holds the list it is given by reference, so changes to that list show after
		 * notifyDataSetChanged.
		 */
		public OrderAdapter(Activity me, List<HashMap<String, Object>> data) {
			mData = data;
			mInflater = me.getLayoutInflater();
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
			ViewCache cache;
			// Rows are recycled: child views are looked up once and kept in the tag, so every
			// listener below is set again on each bind.
			if (convertView == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.my_order_item, parent,
						false);
				cache.name = (TextView) convertView.findViewById(R.id.name);
				cache.time = (TextView) convertView.findViewById(R.id.time);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.money = (TextView) convertView.findViewById(R.id.money);
				cache.type = (TextView) convertView.findViewById(R.id.type);
				cache.buy = (TextView) convertView.findViewById(R.id.menu_1);
				cache.delete = (TextView) convertView.findViewById(R.id.menu_2);
				cache.isDelete = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(cache);
			} else {
				cache = (ViewCache) convertView.getTag();
			}

			final HashMap<String, Object> data = mData.get(position);
			cache.name.setText("讲师名称：" + StringUtils.chagneToString(data.get("teacName")));
			cache.time.setText(StringUtils
					.chagneToString(data.get("createtime")));
			ZenvavanContext.loadIcon(me, mListView, cache.icon,
					StringUtils.chagneToString(data.get("cover")), position);
			cache.title.setText(StringUtils.chagneToString(data.get("name")));
			cache.money.setText("￥"
					+ StringUtils.chagneToString(data.get("price")));
			cache.type.setText("系列课程");
			final TextView view = cache.isDelete;
			// Status "0" shows an orange pay button and a visible delete button, and both the pay
			// button and the row get click handlers.
			if (StringUtils.chagneToString(data.get("status")).equals("0")) {
				cache.buy.setText("付款");
				cache.buy.setTextColor(Color.WHITE);
				cache.buy.setBackgroundResource(R.drawable.btn_orange);
				cache.delete.setVisibility(View.VISIBLE);

				cache.buy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						{
							Intent intent = new Intent();
							// The payment screen gets name, price, sendMoney and bideId as
							// one-element String arrays, with sendMoney set to the price, and
							// bcinId as a plain string.
							intent.putExtra("name", new String[] { StringUtils
									.chagneToString(data.get("name")) });
							intent.putExtra("price", new String[] { StringUtils
									.chagneToString(data.get("price")) });
							intent.putExtra("sendMoney",
									new String[] { StringUtils
											.chagneToString(data.get("price")) });
							intent.putExtra("bideId", new String[] { StringUtils
									.chagneToString(data.get("biinId")) });
							intent.putExtra("bcinId",
									StringUtils.chagneToString(data
											.get("bcinId")));
							PaymentActivity.showActivity(me, intent);

						}
					}
				});

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						{
							Intent intent = new Intent();
							intent.putExtra("courseId",
									StringUtils.chagneToString(data
											.get("bcinId")));
							intent.putExtra("courseMoney",
									StringUtils.chagneToString(data
											.get("price")));

							BuyCourseContentActivity.showActivity(me, intent);
						}
					}
				});
			} else if (StringUtils.chagneToString(data.get("status")).equals(
					"1")) {
				cache.buy.setText("已付款");
				cache.delete.setVisibility(View.INVISIBLE);
				cache.buy.setTextColor(Color.parseColor("#c1c1c1"));
				cache.buy.setBackgroundResource(R.drawable.btn_white);
				// The empty handler replaces a pay action that a recycled unpaid row may have left
				// on this button.
				cache.buy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						{
							// The row opens only when bcinId parses to a nonzero number; a
							// non-numeric value throws NumberFormatException.
							if (Long.parseLong(StringUtils
									.chagneToString(data.get("bcinId"))) != 0) {
								Intent it = new Intent();
								it.putExtra("courseName",
										StringUtils.chagneToString(data
												.get("name")));
								it.putExtra("courseMoney",
										StringUtils.chagneToString(data
												.get("price")));
								it.putExtra("courseId",
										StringUtils.chagneToString(data
												.get("bcinId")));
								MyOrderMicroActivity.showActivity(me, it);
							}
						}
					}
				});
			}
			// Deletes the order by its biinId. Only a "success" of "true" shows the returned info,
			// then empties the list and reloads it from the current time; any other reply changes
			// nothing.
			cache.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					new AsyncFormAction(me, R.id.listview, new RequestModel(
							true)) {

						@Override
						public boolean start() {
							setUrl("http://www.px-server.example/pxs/eback/IndentController/deleteMyIndentInfo.htm");
							addParam("biinId", StringUtils
									.chagneToString(data.get("biinId")));
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							if (StringUtils.chagneToString(result
									.get("success")).equals("true")) {
								MessageBox.alert(
										me,
										StringUtils
												.chagneToString(result
														.get("info")));
								list.clear();
								me.onMore(1);
								return;

							}
						}
					}.start();
				}
			});
			return convertView;
		}

		class ViewCache {
			private TextView name, time, title, money, type, buy, delete,isDelete;
			private ImageView icon;
		}

		/**
		 * Shows an already-deleted alert and returns true when the given view is visible;
		 * otherwise it returns false without showing anything.
		 */
		private boolean isDelete(TextView view) {
			boolean isDelete = false;
			int i = view.getVisibility();
			if (i == View.VISIBLE) {
				MessageBox.alert(me, "该订单已经删除。");
				isDelete = true;
			}
			return isDelete;
		}
	}

	/**
	 * The parameter hides the type field, so the switch changes only the local value and the last
	 * line copies it to the field. The three radios are reset, one is highlighted, and the list is
	 * emptied and reloaded with onMore(1), which then anchors at now.
	 */
	public void selectRadio(int type) {
		all.setBackgroundResource(R.drawable.radio);
		buy.setBackgroundResource(R.drawable.radio);
		orderBuy.setBackgroundResource(R.drawable.radio);
		switch (type) {
		case 0:
			all.setBackgroundResource(R.drawable.radio_select);
			type = 0;
			break;
		case 1:
			buy.setBackgroundResource(R.drawable.radio_select);
			type = 1;
			break;
		case 2:
			orderBuy.setBackgroundResource(R.drawable.radio_select);
			type = 2;
			break;

		default:
			break;
		}
		me.type = type;
		me.list.clear();
		me.onMore(1);
	}
}
