/*
 * Shows the exercise list for the course named by the courseId intent extra, in a pull-to-refresh
 * list. A slide with direction 2 asks for rows beyond the first loaded row, and any other slide
 * asks for rows beyond the last one. Both go through reflash, which posts courseId, a page size of
 * 30, the direction and that boundary time. On success the rows are merged into datas and a new
 * adapter is set; onRefreshComplete then scrolls to oldPostion, which every outcome path sets
 * first.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.ExerciseAdapter;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程练习列表
 * 
 */
public class ExerciseListActivity extends BaseActivity {
	ExerciseListActivity me = this;
	private PullToRefreshListView mListView;
	private ExerciseAdapter exeAdapter;
	/**
	 * reflash replaces this reference with the merged list, so the adapter is rebuilt on it after
	 * each successful load.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	private String courseId = "";
	/**
	 * Row to scroll to once a load ends; each outcome of reflash sets it before onRefreshComplete
	 * reads it.
	 */
	int oldPostion;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.micro_course_list);
		this.init();
	}

	/**
	 * The caller's intent should carry courseId, since init reads it and every request sends it.
	 */
	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, ExerciseListActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		this.courseId = this.getIntent().getStringExtra("courseId");
		((TextView) this.findViewById(R.id.caption)).setText("习题列表");
		this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		mListView = ((PullToRefreshListView) findViewById(R.id.listView));
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Direction 2 is the pull-down gesture; every other value is treated as loading
				// more.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		// Starts the first load as if the user had slid up, so onMore runs with an empty list and
		// sends a null time.
		this.mListView.onSlideUp();
	}

	// ==========================
	// 刷新
	// ==========================
	public void onMore(int slide) {
		String time = null;
		// With no rows yet, time stays null; otherwise the last row's bpinCreatetime is the
		// boundary for the next page.
		if (!this.datas.isEmpty()) {
			time = StringUtils.chagneToString(datas.get(datas.size() - 1).get("bpinCreatetime"));
		}
		this.reflash(slide, time);

	}

	/**
	 * 下滑
	 * 
	 * @param slide
	 */
	public void onRefresh(int slide) {
		String time = null;
		if (!this.datas.isEmpty()) {
			// A pull-down uses the first row's bpinCreatetime as the boundary.
			time = StringUtils.chagneToString(datas.get(0).get("bpinCreatetime"));
		}
		this.reflash(slide, time);
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			public boolean start() {
				this.setUrl("http://www.training.example/pxs/microlecture/findHtmlProblemList.htm");
				this.addParam("courseId", courseId);
				this.addParam("results", "30");
				this.addParam("direction", slide + "");
				this.addParam("time", time);
				// When super.start() reports false, the refresh is closed here at once and the
				// list stays at its current first visible row; start itself always returns true.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result.get("data");
				// A pull-down keeps the same rows in view by shifting past the new rows: first
				// visible 4 plus 6 new rows gives 10. For loading more with 20 old rows and 15 new
				// rows, 35 > 30, so the target is 30 - 15 = 15.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition() + data.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = data.size();
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// The merge is keyed on bpinCreatetime and capped at 30 rows in the given
				// direction.
				me.datas = ListHelper.fillData(me.datas, data, "bpinCreatetime", 30, slide);
				exeAdapter = new ExerciseAdapter(me, datas);
				mListView.setAdapter(exeAdapter);
				me.onRefreshComplete(slide);
			}

			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			// Unlike failure, error does not call the base handler; it only ends the refresh in
			// place.
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

		}.start();
	}

	private void onRefreshComplete(int state) {
		// the adapter only exists after the first successful load
		if (this.exeAdapter != null) {
			this.exeAdapter.notifyDataSetChanged();
		}
		mListView.onRefreshComplete();
		// The selection is applied after the list has left its refresh state.
		mListView.setSelection(oldPostion);
	}

}
