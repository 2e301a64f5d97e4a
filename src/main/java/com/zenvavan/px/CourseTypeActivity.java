/*
 * Shows the school's course categories and sends the user on to a course list or a further
 * category screen. The categories are fetched again on every onResume, as one page of up to 100
 * entries: handle stores the result and doUI refreshes the adapter. Clicks on the search panel are
 * passed to SearchPanel.onClick.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.CourseTypeAdatper;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.widget.SearchPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseTypeActivity extends BaseActivity {

	CourseTypeActivity me = this;
	CourseTypeAdatper adapter;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_type);
		initView();
	}

	@Override
	protected void onResume() {
		// The data is fetched in onResume and not onCreate, so the categories are loaded again
		// each time the screen comes back to the front.
		initData();
		super.onResume();
	}

	public static void showActivity(Activity fromActivity) {
		Intent intent = new Intent();
		intent.setClass(fromActivity, CourseTypeActivity.class);
		fromActivity.startActivity(intent);
	}

	private void initView() {
		SearchPanel sp = (SearchPanel) findViewById(R.id.sp);

		sp.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			
			@Override
			public void onClick(View view, int pos, int position, Object... obj) {
				SearchPanel.onClick(me, position, obj);
				
			}
		});
		final ListView mListView = (ListView) findViewById(R.id.listView);
		adapter = new CourseTypeAdatper(me, list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, 
			        View view, int position, long id) {

				// Header rows are subtracted from the position so that the index fits list, and
				// clicks on a header are ignored.
				int p = position - mListView.getHeaderViewsCount();
				if (p >= 0) {
					HashMap<String, String> data = list.get(p);
					// sortType "0" opens a course search using the category name as its keyword,
					// and "1" opens FindMoreActivity with the category id; any other value does
					// nothing.
					if (data.get("sortType").equals("0"))
						CourseListActivity.showActivity(me, data.get("name"));
					else if (data.get("sortType").equals("1"))
						FindMoreActivity.showActivity(me, Long.valueOf(data.get("id")), data.get("name"));
				}
			}
		});

	}

	public void initData() {

		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.training.example/pxs/base/base/newSort.htm");
				// Asks for the top-level categories (pid 0) as a single page of 100 entries.
				addParam("tp", "1");
				addParam("pid", "0");
				addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1] + "");
				addParam("lable", "");
				addParam("currentPage", "1");
				addParam("pageResults", "100");
				return super.start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					return;
				}
				// The data is used only when success is true and type is "1"; any other reply
				// empties the list.
				if (Boolean.TRUE.equals(resultData.get("success")) && (resultData.get("type") + "").equals("1")) {
					list = (ArrayList<HashMap<String, String>>) resultData.get("data");
					adapter.setData(list);
				} else { // 数据清空
					list.clear();
				}
			}

			@Override
			public void doUI(String result) {
				// The adapter is notified here in doUI, after handle has replaced or cleared the
				// data.
				adapter.notifyDataSetChanged();
			}
		}.start();
	}
}
