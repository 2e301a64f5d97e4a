/*
 * Shows the current user's schools in a list and lets them cancel or go on to bind a school. On
 * create, the layout is set and the list view is wired to an adapter over an empty list. A form
 * request carrying the user id is then started, and its handler swaps the adapter's data for the
 * "data" entry of the result and refreshes the list. Cancel returns RESULT_CANCELED and closes the
 * screen; OK opens BindSchoolActivity.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MySchoolActivity extends BaseActivity {

	SchoolSelectAdatper adapter;
	MySchoolActivity me = this;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features before content is added, so this must stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_school);
		// initView must run first because the request handler in initData uses adapter.
		initView();
		initData();
	}
	
	public static void showActivity(Activity context){
		Intent intent = new Intent();
		intent.setClass(context, MySchoolActivity.class);
		// The caller gets the outcome in onActivityResult under RequestCode.SELECT_SCHOOL; cancel
		// reports RESULT_CANCELED.
		context.startActivityForResult(intent,RequestCode.SELECT_SCHOOL);
	}
	
	private void initView() {
		ListView mListView = (ListView) findViewById(R.id.listView);
		// The adapter starts on the same empty list object, so the list shows no rows until the
		// request answers.
		adapter = new SchoolSelectAdatper(me, list);
		mListView.setAdapter(adapter);
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		findViewById(R.id.ok).setOnClickListener(onClickListener);
	}
	
	public void initData(){
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.lecture-platform.example/pxs/school/School/getUserSchoolList.htm");
				addParam("uid", PXUtils.getUid(me));
				return super.start();
			}
			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// If the result has no "data" entry, list and the adapter's data become null and
				// getCount reports 0 rows.
				list = (ArrayList<HashMap<String, Object>>) result.get("data");
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}
			public void doUI(HashMap<String, Object> result) {
				adapter.notifyDataSetChanged();
			}
		}.start();
		
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.cancel:
				setResult(RESULT_CANCELED);
				me.finish();
				break;
			case R.id.ok:
				// OK neither sets a result nor finishes this screen.
				BindSchoolActivity.showActivity(me);
				break;
			}
		}
	};
	
	public class SchoolSelectAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public SchoolSelectAdatper(Context context, List<HashMap<String, Object>> mData) {
			this.mData = mData;
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			// A null data list counts as empty rather than throwing.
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
			// A new row is inflated when there is no recycled view or it carries no tag.
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.my_school_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			// Every row hides its icon.
			cache.icon.setVisibility(View.INVISIBLE);
			cache.title.setText(StringUtils.chagneToString(data.get("schoolName")));
			return convertView;
		}
	}
	/**
	 * Holds a row's child views so they need not be looked up again.
	 */
	public class ViewCache {
		private ImageView icon;
		private TextView title;
	}

}
