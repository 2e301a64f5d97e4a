/*
 * Shows a drill-down list of course categories, one level at a time, with the chosen names joined
 * by spaces in the title. Each level is fetched from the server and pushed onto a stack of lists
 * whose depth is nowIndex. Tapping a row whose sortType is "1" goes one level deeper by setting
 * selectId and selectName and running initData again. A row with sortType "0" opens the course
 * list with the full path text. The cancel button pops one level, or closes the screen at the top
 * level. initView must run before initData because the request's UI step uses the adapter.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.CourseTypeAdatper;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindMoreActivity extends BaseActivity {

	private Intent intent;
	private courseAdapter courseAdapter_2;
	private TextView label;
	private ListView listView;
	FindMoreActivity me = this;
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	/**
	 * One fetched list per level; the list at index n is shown when nowIndex is n.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> findMoreLists = new ArrayList<ArrayList<HashMap<String, Object>>>();
	private String name = null;
	private int type = 0;
	private int nowIndex = 0;
	private String selectId = "";
	private String selectName = "";
	private String alltName = "";

	public static void showActivity(Activity context, long pid, String name) {
		Intent intent = new Intent();
		intent.putExtra("pid", pid + "");
		intent.putExtra("name", name);
		intent.setClass(context, FindMoreActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_more);
		initView();
		initData();
	}

	private void initView() {
		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Drops the last space-separated word of the title, e.g. "Math Algebra
						// Linear" becomes "Math Algebra".
						if (nowIndex > 0) {
							// go back one level and drop the last part of the title
							nowIndex--;
							mList = findMoreLists.get(nowIndex);
							courseAdapter_2.setData(mList);
							courseAdapter_2.notifyDataSetChanged();
							String[] text = alltName.split(" ");
							alltName = "";
							for (int i = 0; i < text.length - 1; i++) {
								if (StringUtils.isBlank(alltName)) {
									alltName = text[i];
								} else {
									alltName += " " + text[i];
								}
							}
							label.setText(alltName);
						} else
							me.finish();
					}
				});
		ListView listView = (ListView) findViewById(R.id.listView);
		courseAdapter_2 = new courseAdapter(mList);
		listView.setAdapter(courseAdapter_2);
	}

	public void initData() {
		intent = getIntent();
		// The first call reads the starting category from the intent; later calls come from a row
		// tap and append the newly selected name instead.
		if (StringUtils.isBlank(selectId)) {
			selectId = intent.getStringExtra("pid");
			selectName = intent.getStringExtra("name");
			alltName = intent.getStringExtra("name");
		} else {
			alltName += " " + selectName;
		}
		label = (TextView) findViewById(R.id.lable);
		label.setText(alltName);
		new NoLoginFormAction(me) {

			@Override
			public boolean start() {

				setUrl("http://www.px-platform.example/pxs/base/base/newSort.htm");
				// The level sent to the server is offset by two, so the top level sends "2" and
				// one level down sends "3".
				addParam("tp", (nowIndex + 2) + "");
				addParam("pid", selectId);
				addParam("lable", selectName);
				// The stored schoolId has the form "uid,schoolId"; only the part after the comma
				// is sent.
				addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(
						",")[1]);
				addParam("currentPage", "1");
				addParam("pageResults", "100");
				return super.start();
			}

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData;
				try {
					resultData = JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					// On unparsable JSON, mList and the level stack stay unchanged, and doUI then
					// rebinds the previous list.
					return;
				}
				mList = (ArrayList<HashMap<String, Object>>) resultData
						.get("data");

				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) resultData
						.get("data");
				// Cuts the stack back to the current depth before appending, so the new list lands
				// at index nowIndex; e.g. size 3 with nowIndex 1 leaves one entry, then the add
				// makes two.
				findMoreLists.subList(nowIndex, findMoreLists.size()).clear();
				findMoreLists.add(list);

			}

			@SuppressWarnings("unchecked")
			@Override
			public void doUI(String result) {

				courseAdapter_2.setData(mList);
				courseAdapter_2.notifyDataSetChanged();

			}

		}.start();

	}

	private class courseAdapter extends CourseTypeAdatper {

		public courseAdapter(List<HashMap<String, Object>> mData) {
			super(FindMoreActivity.this, mData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Map<String, ?> datas = mData.get(position);
			final View view = super.getView(position, convertView, parent);
			// Built when the row is bound, so it holds the title as it was at that moment plus
			// this row's name.
			final String text = alltName + " "
					+ (String) datas.get("name");

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Rows with any other sortType do nothing on tap.
					if (((String) datas.get("sortType")).equals("0")) {

						CourseListActivity.showActivity(me, text);

					} else if (((String) datas.get("sortType"))
							.equals("1")) {
						nowIndex++;
						selectId = datas.get("id").toString();
						selectName = datas.get("name").toString();
						initData();

					}
				}
			});
			return view;
		}

	}
}
