/*
 * Shows a user's purchased-course orders in a pull-to-refresh list and lets the user pay for, open
 * or delete them. init wires up the list and all of its listeners, then calls
 * listView.onSlideUp(). onRefresh and onMore each pick a createtime cursor and call reflash, which
 * posts to the order service and ends every outcome in onRefreshComplete. The shared field list
 * holds the rows as maps: reflash replaces it, and onRefreshComplete hands it to
 * SubscriptionAdapter, while oldPostion carries the scroll position from the request callbacks to
 * setSelection. SubscriptionAdapter binds each map to a recycled row and sends payment, detail and
 * delete actions to other screens or to the server.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SubsrcibeDao;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 订阅列表显示和操作页面
 */
public class SubscriptionActivity extends BaseActivity {
	/**
	 * me lets the anonymous listeners and request callbacks below refer to this activity without a
	 * qualified this.
	 */
	SubscriptionActivity me = this;
	private PullToRefreshListView listView;
	SubscriptionAdapter subAdapter = null;
	/**
	 * Rows arrive as string-keyed maps from the server. reflash reassigns this field, so the
	 * adapter only sees a new list once onRefreshComplete calls setData.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private String scrollType = "1";
	private String userId = "";
	private String name = "";
	/**
	 * Position restored by onRefreshComplete through setSelection; each request outcome sets it
	 * before that call.
	 */
	private int oldPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subscription);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SubscriptionActivity.class);
		context.startActivity(intent);
	}

	/**
	 * userId and name travel as extras; init reads userId and, when it is not blank, titles the
	 * page with name.
	 */
	public static void showActivity(Activity context, String userId,
			String name) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.putExtra("name", name);
		intent.setClass(context, SubscriptionActivity.class);
		context.startActivity(intent);
	}

	public void init() {

		Intent intent = getIntent();
		// userId is null when the activity is started through the one-argument showActivity;
		// isBlank decides whether the custom title is shown, and the value is also sent as the
		// userId request parameter.
		userId = intent.getStringExtra("userId");
		if (!StringUtils.isBlank(userId)) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(intent.getStringExtra("name") + "购买的课程");
		}
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		subAdapter = new SubscriptionAdapter(me, list);
		listView.setAdapter(subAdapter);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			public void onSlide(int slide) {
				// 2 为下拉刷新，其余为加载更多
				if (slide == 2) {
					me.onRefresh(slide);
				} else {
					me.onMore(slide);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click time, as yyyy-MM-dd HH:mm:ss, is stored against the row's typeId
				// before its course list opens.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				String time = sdf.format(new Date());
				// Subtracts one for the header position, so tapping position 1 reads list index 0.
				HashMap<String, Object> map = list.get(position - 1);
				SubsrcibeDao.updateSubsrcibe(me,
						StringUtils.chagneToString(map.get("typeId")), time);
				MicroCourseListActivity.showBySchoolType(me,
						StringUtils.chagneToString(map.get("schoolId")),
						StringUtils.chagneToString(map.get("typeId")),
						StringUtils.chagneToString(map.get("typeName")));
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// The popup offers a single action, deleting the subscription, so the clicked
				// index i is not checked.
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
				String[] itemNames = new String[] { "删除订阅" };
				pop.addItems(itemNames);
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

					@Override
					public void onClick(int i, View v) {
						pop.dismiss();
						new AsyncFormAction(me) {

							@Override
							public boolean start() {
								setUrl("http://px-service.example/pxs/course/CourseController/deleteCourseSubscribe.htm");
								// Converts the adapter position to a list index by removing header
								// rows; with one header, position 3 maps to index 2.
								int p = position
										- listView.getHeaderViewsCount();
								addParam("subcribeId", StringUtils
										.chagneToString(list.get(p).get(
												"subcribeId")));
								return super.start();
							}

							@Override
							public void handle(HashMap<String, Object> result) {
								MessageBox.alert(me, StringUtils
										.chagneToString(result.get("info")));
								// success is compared in its string form, so a boolean true and
								// the text true both pass. The local record for the row's typeId
								// is removed only then, while the info message is shown for any
								// reply.
								if (StringUtils.chagneToString(
										result.get("success")).equals("true")) {
									int p = position
											- listView.getHeaderViewsCount();
									SubsrcibeDao.deleteSubsrcibe(me, StringUtils
											.chagneToString(list.get(p)
													.get("typeId")));
								}

							}

						}.start();
					}
				});
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item,
						null));
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}

		});
		listView.onSlideUp();

	}

	public void onMore(int slide) {

		// Loads older rows: the cursor is the createtime of the last row, or the current time
		// formatted by PXUtils.df when nothing is loaded yet.
		if (list.isEmpty()) {
			Date time = new Date();
			reflash(slide, PXUtils.df.format(time));
		} else {
			reflash(slide,
					StringUtils.chagneToString(list.get(list.size() - 1).get(
							"createtime")));
		}

	}

	/**
	 * 下拉刷新
	 * 
	 * @param slide
	 */
	public void onRefresh(int slide) {
		// Uses the first row's createtime as the cursor for newer rows; an empty list falls back
		// to the current time, just as onMore does.
		if (list.isEmpty()) {
			Date time = new Date();
			reflash(slide, PXUtils.df.format(time));
		} else {
			reflash(slide,
					StringUtils.chagneToString(list.get(0).get("createtime")));
		}

	}

	/**
	 * slide is sent as direction and time as the cursor, while results is fixed at 50 and type at
	 * 2.
	 */
	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {

			@SuppressWarnings("unchecked")
			@Override
			public boolean start() {
				setUrl("http://px-service.example/pxs/eback/IndentController/getBuyIndentList.htm");
				addParam("userId", userId);
				addParam("time", time);
				addParam("results", "50");
				addParam("direction", slide + "");
				addParam("type", "2");
				addParam("name", name);
				// When super.start() returns false, the current scroll position is kept and
				// onRefreshComplete runs here, so the pull indicator still closes; the method
				// returns true either way.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {

				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				
				// For a pull-down refresh, the saved position is the first visible position plus
				// the row count taken before the merge: 20 rows with position 5 at the top gives
				// 25.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition()
							+ list.size();

				} else {
					int oldSize = me.list.size();
					int newSize = list.size();
					if (oldSize + newSize <= 50) {
						oldPostion = oldSize;
					} else {
						oldPostion = 50 - newSize;

					}

				}

				// ListHelper.fillData gets the current rows, the new data, the bcinId key, the
				// limit 50 and the direction, and its result becomes the new list.
				list = ListHelper.fillData(me.list, datas, "bcinId", 50, slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				// Failure and error both keep the current scroll position and close the refresh,
				// so the indicator closes on these outcomes too; only failure runs the base
				// handling first.
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * Gives the adapter the current list, redraws, ends the pull indicator and scrolls to
	 * oldPostion; each reflash outcome finishes here.
	 */
	private void onRefreshComplete(int slide) {
		subAdapter.setData(list);
		subAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);

	}

	/**
	 * Binds each order map to a my_order_item row and caches the row's child views in a ViewCache
	 * tag, so recycled rows skip findViewById.
	 */
	class SubscriptionAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> mData;

		private LayoutInflater mInflater;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public SubscriptionAdapter(Activity me,
				List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = me.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null list counts as empty instead of throwing.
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
			// Child views are inflated and looked up only for a new row; recycled rows reuse those
			// cached in the tag.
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
				cache.isDelete = (TextView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(cache);
			} else {
				cache = (ViewCache) convertView.getTag();
			}

			final HashMap<String, Object> data = mData.get(position);

			// These fields must arrive as strings, since they are cast directly and any other type
			// throws ClassCastException.
			cache.name.setText("讲师名称：" + (String) data.get("teacName"));
			cache.time.setText((String) data.get("createtime"));
			ZenvavanContext.loadIcon(me, listView, cache.icon,
					(String) data.get("cover"), position);
			cache.title.setText((String) data.get("name"));
			cache.money.setText("￥" + (String) data.get("price"));
			cache.type.setText("系列课程");

			final TextView view = cache.isDelete;
			// Status 0 is an unpaid order: orange pay button, visible delete button, and a tap on
			// the row opens the purchase screen. Status 1 is paid: grey button with an empty
			// handler and a hidden delete button. Listeners are set again on each bind because
			// views are recycled.
			if (StringUtils.chagneToString(data.get("status")).equals("0")) {
				cache.buy.setText("付款");
				cache.buy.setTextColor(0xffffffff);
				cache.buy.setBackgroundResource(R.drawable.btn_orange);
				cache.delete.setVisibility(View.VISIBLE);
				cache.buy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Payment extras are single-element String arrays, except bcinId;
						// sendMoney repeats the price and bideId carries biinId.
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
								StringUtils.chagneToString(data.get("bcinId")));
						PaymentActivity.showActivity(me, intent);

					}

				});

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// A tap on an unpaid row opens BuyCourseContentActivity with bcinId as
						// courseId and the price as courseMoney.
						intent.putExtra(
								"courseId",
								StringUtils.chagneToString(data.get("bcinId")));
						intent.putExtra(
								"courseMoney",
								StringUtils.chagneToString(data.get("price")));
						BuyCourseContentActivity.showActivity(me, intent);

					}
				});
			} else if (StringUtils.chagneToString(data.get("status")).equals(
					"1")) {
				cache.buy.setText("已付款");
				cache.delete.setVisibility(View.INVISIBLE);
				cache.buy.setTextColor(Color.parseColor("#c1c1c1"));
				cache.buy.setBackgroundResource(R.drawable.btn_white);
				// The empty handler replaces any pay handler left on a recycled row.
				cache.buy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

					}

				});

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// bcinId must parse as a long or NumberFormatException is thrown. A
						// nonzero id opens MyOrderMicroActivity for that course, while 0 opens
						// CourseContentActivity by bmchId instead.
						if (Long.parseLong(
								StringUtils.chagneToString(data.get("bcinId")))!=0) {

							Intent it = new Intent();
							it.putExtra("courseName", StringUtils
									.chagneToString(data.get("name")));
							it.putExtra(
									"courseMoney",
									StringUtils.chagneToString(data
											.get("price")));
							it.putExtra("courseId", StringUtils
									.chagneToString(data.get("bcinId")));
							MyOrderMicroActivity.showActivity(me, it);
						} else {
							CourseContentActivity.showActivity(
									me,
									StringUtils.chagneToString(data
											.get("bmchId")), R.id.textView);
						}
					}
				});

			}

			// Delete is wired for every row, though it is only visible on unpaid ones; it posts
			// the row's biinId.
			cache.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {

						@Override
						public boolean start() {
							setUrl("http://px-service.example/pxs/eback/IndentController/deleteMyIndentInfo.htm");
							addParam("biinId", StringUtils
									.chagneToString(data.get("biinId")));
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {

							// On success the list is emptied and onMore(1) reloads it; with the
							// list empty, onMore uses the current time as the cursor, so the first
							// page is fetched again. Nothing is shown when success is not true.
							if (StringUtils.chagneToString(
									result.get("success")).equals("true")) {
								MessageBox.alert(me, StringUtils
										.chagneToString(result.get("info")));
								list.clear();
								subAdapter.notifyDataSetChanged();
								onMore(1);

							}

						}
					}.start();
				}

			});

			return convertView;
		}

		private boolean isDelete(TextView isDelete) {
			int type = isDelete.getVisibility();
			if (type == View.VISIBLE) {
				MessageBox.alert(me, "该订单已经删除。");
				return true;
			}

			return false;

		}

		class ViewCache {
			private TextView name;
			private TextView buy;
			private TextView time;
			private ImageView icon;
			private TextView title;
			private TextView money;
			private TextView type;
			private TextView delete;
			private TextView isDelete;
		}

	}
}
