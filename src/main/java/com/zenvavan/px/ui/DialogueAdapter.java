/*
 * Renders one list that mixes section headers and dialogue entries, using a single row layout that
 * holds both a section label and an entry panel. getView switches between the two kinds per row by
 * toggling visibility. Headers therefore appear exactly where their maps sit in the list.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 对话列表：只有 title 的行是分组标题(今天/昨天/更早)，其余为对话
 */
public class DialogueAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mData;

	static class ViewCache {
		private TextView section;
		private View panel;
		private TextView title;
		private TextView time;
		private TextView content;
	}

	public DialogueAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		this.mData = mData;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.dialogue_item, parent, false);
			cache.section = (TextView) convertView.findViewById(R.id.section);
			cache.panel = convertView.findViewById(R.id.panel);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		String title = StringUtils.chagneToString(data.get("title"));
		// A map whose time is missing or null is a header, and its title fills the section label.
		// Both branches set both visibilities, because a recycled view may last have shown the
		// other kind of row.
		if (data.get("time") == null) {
			cache.section.setVisibility(View.VISIBLE);
			cache.section.setText(title);
			cache.panel.setVisibility(View.GONE);
		} else {
			cache.section.setVisibility(View.GONE);
			cache.panel.setVisibility(View.VISIBLE);
			cache.title.setText(title);
			cache.time.setText(StringUtils.chagneToString(data.get("time")));
			cache.content.setText(StringUtils.chagneToString(data.get("content")));
		}
		return convertView;
	}
}
