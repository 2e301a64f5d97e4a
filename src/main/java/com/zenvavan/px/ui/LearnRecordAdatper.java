/*
 * Binds each learning record row to a cover image, a course title, a teacher nickname and a
 * prefixed learn time, and reuses a cached holder for recycled rows.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学习记录(findLearntList.htm)：封面、微课名、老师、学习时间
 */
public class LearnRecordAdatper extends MapListAdapter {
	private Context me;
	private PullToRefreshListView listView;

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView teacher;
		private TextView time;
	}

	public LearnRecordAdatper(Context context, ArrayList<HashMap<String, Object>> mData, PullToRefreshListView listView) {
		super(context, mData);
		this.me = context;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		// A row is inflated when there is nothing to recycle or when the recycled view carries no
		// holder tag. Otherwise the tag already holds the child views, so findViewById is skipped.
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.learn_record_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// The cover field is used directly as the image URL. Position and listView are passed on
		// to ZenvavanContext.loadIcon without a default image argument.
		ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("cover")), position);
		cache.title.setText(StringUtils.chagneToString(data.get("title")));
		cache.teacher.setText(StringUtils.chagneToString(data.get("nickname")));
		// learnTime is converted to a string first, so PXUtils.parseTime's String overload formats
		// it.
		cache.time.setText("学习时间：" + PXUtils.parseTime(StringUtils.chagneToString(data.get("learnTime"))));
		return convertView;
	}
}
