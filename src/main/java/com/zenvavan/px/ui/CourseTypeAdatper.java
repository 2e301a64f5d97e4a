/*
 * Shows one category name per row, reading the name key from any list of maps. setData only swaps
 * the list reference, so the caller must call notifyDataSetChanged to redraw.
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

import java.util.List;
import java.util.Map;

/**
 * 课程分类列表(newSort.htm)，显示分类名称，点击由宿主处理
 */
public class CourseTypeAdatper extends BaseAdapter {
	protected List<? extends Map<String, ?>> mData;
	private LayoutInflater mInflater;

	public CourseTypeAdatper(Context context, List<? extends Map<String, ?>> mData) {
		this.mData = mData;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<? extends Map<String, ?>> mData) {
		this.mData = mData;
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
		// Rows are reused whenever convertView is non-null. The name view is looked up on every
		// bind, because no holder is stored in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.course_type_item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.name);
		tv.setText(StringUtils.chagneToString(mData.get(position).get("name")));
		return convertView;
	}
}
