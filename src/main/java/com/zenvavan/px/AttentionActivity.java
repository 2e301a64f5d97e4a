/*
 * Lists the users a given user follows in a pull-to-refresh list, with the follow count in the
 * title. Slides call onRefresh or onMore, which turn the createtime of the first or last row into
 * a formatted cursor and pass it to reflash. reflash sends the cursor, page size 10, direction and
 * userId to the server. The reply is merged into the shared list in handle, while doUI sets the
 * title and rebinds the adapter through onRefreshComplete. Rows offer unfollow and message
 * buttons; an unfollow empties the list, sets refresData and reloads from the start.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncAction;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.ui.PopMenuView.OnMenuItemSelectedListener;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;
import com.zenvavan.px.widget.PullToRefreshListView.OnSlideListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AttentionActivity extends BaseActivity {

	AttentionActivity me = this;
	attentionAdatper attAdapt = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private PullToRefreshListView listView;
	private TextView title;
	/**
	 * Set after an unfollow so the next onMore sends no cursor; onMore clears it once it has been
	 * used.
	 */
	private boolean refresData = false;
	private PopMenuView<Object> longClickPopMenu = null;
	/**
	 * Row to scroll to after each load; reflash's callbacks write it and onRefreshComplete reads
	 * it.
	 */
	private int oldPostion = 0;
	/**
	 * The user whose follow list is shown; it is compared with the signed-in uid to decide whether
	 * the row actions show.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attention);
		userId = getIntent().getStringExtra("userId");
		// A missing extra becomes an empty string, so later equals calls on userId cannot throw.
		if (userId == null) {
			userId = "";
		}
		init();
		initLongClick();
	}

	public static void showActivity(Activity context, String userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.setClass(context, AttentionActivity.class);
		context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns RESULT_OK with an empty intent to the caller that used
				// startActivityForResult.
				me.setResult(RESULT_OK, intent);
				me.finish();
			}
		});
		title = (TextView) findViewById(R.id.title);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		attAdapt = new attentionAdatper(list);
		listView.setAdapter(attAdapt);
		listView.setOnSlideListener(new OnSlideListener() {

			@Override
			public void onSlide(int direction) {

			}
		});
		listView.setOnSlideListener(new OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				// direction 2 pulls newer items, anything else loads older ones
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts the header rows so p indexes into list; the row's id is passed to
				// HomeOtherActivity.
				int p = position - listView.getHeaderViewsCount();
				HomeOtherActivity.show(
						me,
						StringUtils.chagneToString(list.get(p).get("id")),
						view.getId());
			}
		});
		// Starts the first load when the screen opens.
		listView.onSlideUp();
	}

	private void initLongClick() {
		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu
				.setOnMenuItemSelectedListener(new OnMenuItemSelectedListener<Object>() {

					@Override
					public void onItemSelected(View v, int p,
							MenuItem<Object> result) {
						// The row map was stored on the pop menu; menu entry 1 deletes the follow
						// with that row's id, and other entries do nothing.
						final HashMap<String, Object> item = longClickPopMenu
								.getMap();
						switch (result.getId()) {
						case 1:
							new AsyncFormAction(me) {
								public boolean start() {
									setUrl("http://www.lessons.example/pxs/base/base/deleteAttention.htm");
									addParam("attenId",
											StringUtils.chagneToString(item
													.get("id")));
									return super.start();
								};

								public void handle(HashMap<String, Object> result) {
									MessageBox.alert(me, StringUtils
											.chagneToString(result.get("info")));
									if (StringUtils.chagneToString(
											result.get("success")).equals(
											"true")) {
										// On a "true" success flag the list is emptied and
										// reloaded with onRefresh(2), which sends a null cursor
										// because the list is now empty.
										refresData = true;
										list.clear();
										onRefresh(2);
									}
								}
							}.start();
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Takes the cursor from the last row's createtime, which must be a Long millisecond value, and
	 * formats it with PXUtils.df.
	 */
	public void onMore(int slide) {
		if (refresData) {
			reflash(slide, null);
			refresData = false;
		} else if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			Date time = new Date((Long) list.get(list.size() - 1).get(
					"createtime"));
			String timeText = PXUtils.df.format(time);
			reflash(slide, timeText);
		}
	}

	/**
	 * Uses the first row's createtime, the newest, as the cursor for pulling newer rows.
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			Date time = new Date((Long) list.get(0).get("createtime"));
			String timeText = PXUtils.df.format(time);
			reflash(slide, timeText);
		}
	}

	private void reflash(final int slide, final String time) {
		new AsyncAction(me) {
			public boolean start() {
				setUrl("http://www.lessons.example/pxs/base/base/findAttentionList.htm");
				addParam("results", "10");
				addParam("time", time);
				addParam("direction", slide + "");
				addParam("userId", userId);
				// If super.start returns false, the refresh is closed at the current position
				// because no callback will follow; start returns true in both cases.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// the list keeps at most 30 items
				if (slide == 2) {
					// Newer rows are added in front, so the view moves down by their count, e.g.
					// first visible 2 plus 10 new gives 12.
					oldPostion = listView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// Older rows are appended under the cap of 30, e.g. 28 held and 10 new makes
					// 38, so oldPostion becomes 30 - 10 = 20; with 15 held it stays at 15.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Unlike the other callbacks, handle does not close the refresh; doUI does that
				// after updating the title.
				me.list = ListHelper.fillData(me.list, datas, "id",
						30, slide);
			}

			public void doUI(HashMap<String, Object> result) {
				HashMap<String, Object> datas = (HashMap<String, Object>) result
						.get("data");
				// The title reads "关注(" plus the attentCount value plus ")".
				title.setText("关注("
						+ StringUtils.chagneToString(datas.get("attentCount"))
						+ ")");
				me.onRefreshComplete(slide);
			}

			// Failure and error leave the list unchanged and close the refresh at the current
			// scroll position.
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			};
		}.start();
	}

	private void onRefreshComplete(int state) {
		// Re-pointed each time because handle replaces the list object with fillData's result.
		attAdapt.setData(list);
		attAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}

	private class attentionAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public attentionAdatper(List<HashMap<String, Object>> mData) {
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
			// A fresh row view is inflated on every call; convertView is not reused.
			convertView = mInflater.inflate(R.layout.attention_item, parent,
					false);
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			// The default head shows until loadIcon sets the image from the URL built from the
			// user id; Long.valueOf throws NumberFormatException if the id is not numeric.
			iv.setImageResource(R.drawable.user_head);
			ZenvavanContext.loadIcon(me, listView, iv,
					PXUtils.getHeaderUrl(Long.valueOf(StringUtils
							.chagneToString(data.get("id")))), position);
			((TextView) convertView.findViewById(R.id.title))
					.setText(StringUtils.chagneToString(data.get("name")));
			((TextView) convertView.findViewById(R.id.textView))
					.setText("取消关注");
			convertView.findViewById(R.id.imageView)
					.setVisibility(View.GONE);
			// only the owner of the list may unfollow or write
			if (!userId.equals(PXUtils.getUid(me))) {
				// INVISIBLE keeps the layout's space, so rows keep the same height for other
				// viewers.
				convertView.findViewById(R.id.layout).setVisibility(View.INVISIBLE);
			}
			// The unfollow button deletes the follow for this row's id and shows the server's info
			// text; on success it empties the list and reloads it through onMore(1) with no
			// cursor.
			convertView.findViewById(R.id.remark).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AsyncFormAction(me) {
								public boolean start() {
									setUrl("http://www.lessons.example/pxs/base/base/deleteAttention.htm");
									addParam("attenId", StringUtils
											.chagneToString(data.get("id")));
									return super.start();
								};

								public void handle(HashMap<String, Object> result) {
									MessageBox.alert(me, StringUtils
											.chagneToString(result.get("info")));
									if (StringUtils.chagneToString(
											result.get("success")).equals(
											"true")) {
										refresData = true;
										list.clear();
										onMore(1);
									}
								}
							}.start();
						}
					});
			convertView.findViewById(R.id.mail).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens a chat with the row's user by that user's id.
					ChatActivity.showByUid(me, R.id.listView, StringUtils.chagneToString(data.get("id")));
				}
			});

			return convertView;
		}
	}
}
