/*
 * Shows exercise rows in a ListView; each map supplies an exercise number, its correct answer and
 * an explanation id. getView fills the number and answer labels through
 * StringUtils.chagneToString. It hides the explanation link when that id reads "0"; otherwise a
 * tap opens ResolveContentActivity for the exercise's xtId.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.ResolveContentActivity;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class ResolveAdapter extends BaseAdapter {
	private Activity me;
	private ListView listView;
	private List<HashMap<String, Object>> mData;
	private LayoutInflater mInflater;

	static class ViewCache {
		private TextView title;
		private TextView answer;
		private TextView textView;
	}

	public ResolveAdapter(Activity context, ListView listView, List<HashMap<String, Object>> mData) {

		me = context;
		this.listView = listView;
		this.mData = mData;
		// The Activity is kept so the explanation screen can be launched from a row.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setData(List<HashMap<String, Object>> mData) {
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem or getItemId; the data is read straight from mData.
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
		if ((convertView == null) || (convertView.getTag() == null)) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.resolve_item, parent, false);

			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.answer = (TextView) convertView.findViewById(R.id.answer);
			cache.textView = (TextView) convertView.findViewById(R.id.textView);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		cache.title.setText("习题" + StringUtils.chagneToString(data.get("xtNum")));

		cache.answer.setText("正确答案：" + StringUtils.chagneToString(data.get("xtResult")));

		// An id string of exactly "0" hides the link; any other string shows it.
		if (StringUtils.chagneToString(data.get("jxId")).equals("0")) {
			cache.textView.setVisibility(View.GONE);
		} else {
			cache.textView.setVisibility(View.VISIBLE);
		}
		// The listener is set even when the link is hidden. It captures this row's map, so a tap
		// uses that row's xtId.
		cache.textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResolveContentActivity.showActivity(me, StringUtils.chagneToString(data.get("xtId")));

			}
		});

		return convertView;
	}

}
