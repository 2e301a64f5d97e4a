/*
 * Shows a course's answer records in a pull-to-refresh list whose header holds the course cover,
 * title and teacher. Sliding the list calls onRefresh or onMore. These pick a microTime cursor
 * from the first or last row and pass it to reflash, which posts the course id, page size 10,
 * cursor and direction to the server. Each reply is merged into the shared list, the header is
 * filled from the first reply only, and onRefreshComplete rebinds the adapter and restores the
 * scroll position kept in oldPostion. Tapping a row opens that item's course content, and long
 * pressing shows a two-entry pop menu for the row.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.PopMenuView;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;
import com.zenvavan.px.widget.PullToRefreshListView.OnSlideListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class AnswerRecordDetailedActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Self reference so the anonymous listeners and the async action can reach the activity.
	 */
	AnswerRecordDetailedActivity me = this;
	AnswerRecordAdatper adapter = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private PopMenuView<Object> longClickPopMenu = null;
	/**
	 * Row index to scroll to after each load; reflash's callbacks set it before onRefreshComplete
	 * reads it.
	 */
	private int oldPostion = 0;
	/**
	 * Stays 0 until the first successful reply fills the header, then becomes 1, so later pages do
	 * not reload the cover, title and teacher.
	 */
	private int haveCourseMess = 0;
	private ImageView icon;
	private TextView title;
	private TextView teacher;
	private PullToRefreshListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_record);
		init();
	}
	
	/**
	 * Starts the screen for a result with request code HOME_STATISTACS; reflash reads the courseId
	 * extra again on every request.
	 */
	public static void showActivity(Activity context,String courseId) {
		Intent intent = new Intent();
		intent.putExtra("courseId", courseId);
		intent.setClass(context, AnswerRecordDetailedActivity.class);
		context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(this);
		View head = getLayoutInflater().inflate(
				R.layout.answer_record_detailed_head, null);
		icon = (ImageView) head.findViewById(R.id.icon);
		title=(TextView)head.findViewById(R.id.title);
		teacher=(TextView)head.findViewById(R.id.teacher);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// The header is added before setAdapter, so list positions are offset by
		// getHeaderViewsCount.
		listView.addHeaderView(head);
		adapter = new AnswerRecordAdatper(list);
		listView.setAdapter(adapter);
		longClickPopMenu = new PopMenuView<Object>(me);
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
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the list position to a data index; a negative value means the header
				// was pressed, so no menu is shown.
				int p = position - listView.getHeaderViewsCount();
				if (p < 0) {
					return false;
				}
				HashMap<String, Object> data = list.get(p);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "删除收藏",
						R.drawable.mainmenu_del));
				longClickMenus.add(new MenuItem<Object>(2, "删除全部收藏",
						R.drawable.mainmenu_del));
				longClickPopMenu.setData(longClickMenus);
				// The index and row map are stored on the menu so that a selection handler can
				// find the row later.
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(view);
				return false;
			}
		});
		// Triggers the first load as if the user had slid, so the list fills on opening.
		listView.onSlideUp();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Loads older rows using the last row's microTime as the cursor; with an empty list the cursor
	 * is null, which asks for the first page.
	 */
	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			reflash(slide,
					StringUtils.chagneToString(list.get(list.size() - 1).get(
							"microTime")));
		}
	}

	/**
	 * Works like onMore but takes the cursor from the first row, which is the newest.
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			reflash(slide,
					StringUtils.chagneToString(list.get(0).get("microTime")));
		}
	}
	
	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			public boolean start() {
				setUrl("http://www.lessons.example/pxs/mobile/exercis/myAnwserListByCid.htm");
				addParam("cid", getIntent().getStringExtra("courseId"));
				addParam("results", "10");
				addParam("time", time);
				addParam("direction", slide + "");
				// When super.start returns false no reply will arrive, so the position is kept and
				// the pull indicator is closed here; start still returns true.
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
					// New rows go in front, so the view shifts down by their count to stay on the
					// same items, e.g. first visible 3 plus 10 new rows gives 13.
					oldPostion = listView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// Older rows are appended; if the merged list would pass the cap, the position
					// moves back, e.g. 25 held plus 10 new exceeds 30, so oldPostion becomes 30 -
					// 10 = 20; otherwise it is the old size.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				if(haveCourseMess==0){
				ZenvavanContext.loadUserIcon(me,
						StringUtils.chagneToString(result.get("courseCover")),
						icon, 0);
				title.setText(StringUtils.chagneToString(result.get("courseTitle")));
				teacher.setText(StringUtils.chagneToString(result.get("courseTeacher")));
				haveCourseMess = 1;
				}
				// fillData gets the current list, the new rows, "id" as the key field, the cap 30
				// and the direction, and its return value replaces me.list.
				me.list = ListHelper.fillData(me.list, datas, "id", 30,
						slide);
				me.onRefreshComplete(slide);
			}

			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// Failure and error leave the list as it is and only close the refresh at the
				// current scroll position.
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
		// The adapter is re-pointed at list because reflash may have replaced the list object.
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		// Applied after notifyDataSetChanged so the index refers to the updated rows.
		listView.setSelection(oldPostion);
	}
	
	public class AnswerRecordAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public AnswerRecordAdatper(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			this.mInflater = (LayoutInflater) me
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			// A null data list shows as empty instead of throwing.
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
			ViewCache cache;
			// A new row view is inflated when there is nothing to reuse or the reused view carries
			// no ViewCache tag.
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(
						R.layout.answer_record_detailed_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.correct = (TextView) convertView
						.findViewById(R.id.correct);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			ZenvavanContext.loadIcon(me, listView, cache.icon,
					StringUtils.chagneToString(data.get("microCover")),
					position);
			cache.title.setText(StringUtils.chagneToString(data
					.get("microTitle")));
			// Only rows whose type is "1" show a correct rate, as "正确率：" plus the value and "%";
			// other rows hide the field.
			if(StringUtils.chagneToString(data.get("type"))
					.equals("1")){
				cache.correct.setText("正确率："
						+ StringUtils.chagneToString(data.get("correct")) + "%");
			}else{
				cache.correct.setVisibility(View.GONE);
			}
			// The listener captures this row's map, so a tap opens the course content for that
			// row's microId.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CourseContentActivity.showActivity(me,StringUtils.chagneToString(data.get("microId")), R.id.teacher);
				}
			});

			return convertView;
		}
	}
	
	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView correct;
	}
}
