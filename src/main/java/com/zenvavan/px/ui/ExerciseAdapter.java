/*
 * Lists exercise entries with a title and a formatted creation time; tapping a row opens
 * ExerciseActivity for that entry's bmchId. The context must be an Activity, because the
 * constructor casts it and the click handler passes it to ExerciseActivity.showActivity.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.px.ExerciseActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程的习题列表(findHtmlProblemList.htm)，每行一节微课的习题，点击去答题
 */
public class ExerciseAdapter extends MapListAdapter {
	private Activity me;

	static class ViewCache {
		private TextView title;
		private TextView time;
	}

	public ExerciseAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
		this.me = (Activity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.exercise_item, parent, false);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		cache.title.setText(StringUtils.chagneToString(data.get("bmchTitle")));
		cache.time.setText(PXUtils.parseTime(StringUtils.chagneToString(data.get("bpinCreatetime"))));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The extra key is spelled micrId, and the receiving activity must read that same
				// key.
				intent.putExtra("micrId", StringUtils.chagneToString(data.get("bmchId")));
				ExerciseActivity.showActivity(me, intent);
			}
		});
		return convertView;
	}
}
