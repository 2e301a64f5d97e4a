/*
 * Shows a pull-to-refresh list of courses loaded from a server in one of four modes, picked by the
 * static show* launchers, which put the mode, ids and caption into the Intent. onCreate reads
 * those extras, init wires up the list, title bar and long-press bookmark menu, and initData sets
 * the title. Each slide goes to onRefresh or onMore, which hand the newest or oldest item's
 * createtime to reflash. reflash builds the request for the mode; its response is merged into
 * datas, and onRefreshComplete rebinds the adapter and restores the scroll position.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.CourseAdapter;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.CourseDao;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MicroCourseListActivity extends BaseActivity {
	MicroCourseListActivity me = this;
	private PullToRefreshListView mListView;
	private CourseAdapter adapter;
	/**
	 * Course rows keyed by server field names such as courseId, createtime and title; reflash
	 * replaces this list on each response, so the adapter is given it again every time.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	private String typeId;
	public static final int VIA_TYPE = 0;
	public static final int VIA_SHOOL = 1;
	public static final int VIA_HOT = 2;
	public static final int VIA_SCHOLL_TYPE = 3;
	private String schoolId;
	private int type = VIA_TYPE;
	private String caption;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.micro_course_list);
		Intent intent = getIntent();
		// A missing type extra falls back to 0, which is VIA_TYPE.
		type = intent.getIntExtra("type", 0);
		typeId = intent.getStringExtra("typeId");
		schoolId = intent.getStringExtra("schoolId");
		caption = intent.getStringExtra("caption");
		init();
		initData();
	}

	/**
	 * 热门微课进入的入口
	 * 
	 * @param context
	 */
	public static void showHot(Activity context, String caption) {
		Intent intent = new Intent();
		intent.setClass(context, MicroCourseListActivity.class);
		intent.putExtra("type", VIA_HOT);
		intent.putExtra("caption", caption);
		context.startActivity(intent);
	};

	public static void showByType(Activity context, String typeId,
			String caption) {
		Intent intent = new Intent();
		intent.setClass(context, MicroCourseListActivity.class);
		intent.putExtra("typeId", typeId);
		intent.putExtra("caption", caption);
		intent.putExtra("type", VIA_TYPE);
		context.startActivity(intent);
	}

	public static void showBySchool(Activity context, String schoolId,
			String caption) {
		Intent intent = new Intent();
		intent.setClass(context, MicroCourseListActivity.class);
		intent.putExtra("schoolId", schoolId);
		intent.putExtra("type", VIA_SHOOL);
		intent.putExtra("caption", caption);
		context.startActivity(intent);
	}

	/**
	 * 根据学校与类型两个参数显示列表
	 * 
	 * @param context
	 * @param schoolId
	 * @param typeId
	 * @param caption
	 */
	public static void showBySchoolType(Activity context, String schoolId,
			String typeId, String caption) {
		Intent intent = new Intent();
		intent.setClass(context, MicroCourseListActivity.class);
		intent.putExtra("schoolId", schoolId);
		intent.putExtra("typeId", typeId);
		intent.putExtra("caption", caption);
		intent.putExtra("type", VIA_SCHOLL_TYPE);
		context.startActivity(intent);
	}

	public void init() {
		tvTitle = (TextView) findViewById(R.id.caption);
		Button submit = (Button) findViewById(R.id.submit);
		// The add button shows only in school-only mode, i.e. a non-blank schoolId with a blank
		// typeId, as showBySchool sets them.
		if (StringUtils.isNotBlank(schoolId) && StringUtils.isBlank(typeId)) {
			submit.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubCourseActivity.showActivity(me, schoolId, caption,
						R.id.caption);
			}
		});
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// direction 2: pull down to refresh newer items
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		adapter = new CourseAdapter(me, mListView, datas);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// List positions include header views, so the header count is subtracted to index
				// into datas; a row at position 3 under one header maps to datas.get(2).
				CourseContentActivity.showActivity(me, StringUtils
						.chagneToString(datas
								.get(position - mListView.getHeaderViewsCount())
								.get("courseId")), v.getId());
			}
		});
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						final HashMap<String, Object> data = datas
								.get(position - mListView.getHeaderViewsCount());
						final PopupWinDialog pop = new PopupWinDialog(me,
								"请选择");
						pop.addItems(new String[] { "添加书签" });
						pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
							@Override
							public void onClick(int index, View v) {
								String cid = StringUtils.chagneToString(data
										.get("courseId"));
								CourseDao.addBookmark(me, cid,
										StringUtils.chagneToString(data.get("cover")),
										StringUtils.chagneToString(data.get("int_is_type")),
										StringUtils.chagneToString(data.get("title")), caption, null,
										StringUtils.chagneToString(data.get("nickname")),
										StringUtils.chagneToString(data.get("createtime")), schoolId,
										StringUtils.chagneToString(data.get("price")),
										StringUtils.chagneToString(data.get("lable")));
								MessageBox.toast(me, "添加成功。");
								pop.dismiss();
							}
						});
						pop.show(LayoutInflater.from(me).inflate(
								R.layout.setting_item, null));
						return true;
					}
				});
		// Runs after the adapter and listeners are attached, so any slide it triggers finds them
		// ready.
		mListView.onSlideUp();
	}

	private void initData() {
		tvTitle.setText(caption);
	}

	/**
	 * Pages from the oldest loaded item, the last one's createtime; with an empty list no time is
	 * sent.
	 */
	public void onMore(final int slide) {
		if (!datas.isEmpty()) {
			reflash(slide,
					StringUtils.chagneToString(datas.get(datas.size() - 1).get(
							"createtime")));
		} else {
			reflash(slide, null);
		}
	}

	/**
	 * Asks for items newer than the first row's createtime, or sends no time if the list is empty.
	 */
	public void onRefresh(final int slide) {
		if (!datas.isEmpty()) {
			reflash(slide, StringUtils.chagneToString(datas.get(0).get(
					"createtime")));
		} else {
			reflash(slide, null);
		}

	}

	/**
	 * Row to scroll back to after a load; handle sets it and onRefreshComplete reads it.
	 */
	int oldPostion;

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {

			@Override
			public boolean start() {
				switch (type) {
				case VIA_TYPE:
					setUrl("http://www.courses.example/pxs/course/CourseController/getCourseList.htm");
					addParam("typeId", typeId);
					break;
				case VIA_SHOOL:
					setUrl("http://www.courses.example/pxs/course/CourseController/getCourseList.htm");
					addParam("schoolId", schoolId);
					break;
				case VIA_HOT:
					setUrl("http://www.courses.example/pxs/course/CourseController/getCourseHot.htm");
					break;
				case VIA_SCHOLL_TYPE:
					setUrl("http://www.courses.example/pxs/course/CourseController/getCourseList.htm");
					addParam("schoolId", schoolId);
					addParam("typeId", typeId);
					break;
				}
				addParam("direction", slide + "");
				if (time != null) {
					addParam("time", time);
				}
				addParam("results", "10");
				// If super.start() reports failure, the refresh still completes so the pull
				// indicator does not stay stuck.
				if (!super.start())
					me.onRefreshComplete(slide);
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// This local datas shadows the field; me.datas refers to the field.
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// A pull-down puts new rows at the top, so the current first visible row moves
				// down by their count to keep the view in place.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// Holds the view at the old end of the list; the 30 limit means that with 25
					// old and 10 new rows the sum 35 exceeds 30, giving 30 - 10 = 20.
					if (oldSize + newSize <= 30)
						oldPostion = oldSize;
					else
						oldPostion = 30 - newSize;
				}
				// Merges the new rows into the field using courseId as key, 30 and the direction,
				// and replaces the field with the result.
				me.datas = ListHelper.fillData(me.datas, datas, "courseId", 30,
						slide);
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private void onRefreshComplete(int state) {
		// The adapter gets datas again because reflash may have replaced the list object.
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
}
