/*
 * Binds search-result course rows and opens a course screen when a row is tapped. The constructor
 * reads the schoolType parameter once through PhoneDAO, and getView uses it to hide prices. Each
 * bind attaches a new click listener that captures that row's map. The listener decides from
 * long_bcin_id whether the item stands alone or belongs to a series, then launches
 * MicroCourseActivity or BuyCourseContentActivity with the matching extras.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.BuyCourseContentActivity;
import com.zenvavan.px.MicroCourseActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分类搜索结果(searchcourse.htm 的搜索行)，点击进入课程详情
 */
public class CourseListAdatper extends MapListAdapter {
	private Activity me;
	private PullToRefreshListView listView;
	private String schoolType;

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView price;
		private TextView teacher;
		private TextView content;
	}

	public CourseListAdatper(Context context, ArrayList<HashMap<String, Object>> mData, PullToRefreshListView listView) {
		super(context, mData);
		// The context must be an Activity; the cast fails otherwise, and the activity launches
		// below pass it on.
		this.me = (Activity) context;
		this.listView = listView;
		// Read once here, so a later change to this stored parameter applies only to adapters
		// built afterwards.
		schoolType = PhoneDAO.getParamValue(context, "schoolType");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.course_list_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.price = (TextView) convertView.findViewById(R.id.price);
			cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("string_cover")), position);
		cache.title.setText(StringUtils.chagneToString(data.get("text_title")));
		String price = StringUtils.chagneToString(data.get("string_price"));
		// Blank or zero prices show the free label; non-blank values must parse as numbers.
		if (StringUtils.isBlank(price) || Double.parseDouble(price) == 0) {
			cache.price.setText("免费");
		} else {
			cache.price.setText("￥" + price);
		}
		// INVISIBLE rather than GONE keeps the price slot's space, so rows stay aligned when
		// schoolType is "0".
		cache.price.setVisibility("0".equals(schoolType) ? View.INVISIBLE : View.VISIBLE);
		cache.teacher.setText(StringUtils.chagneToString(data.get("text_uname")));
		cache.content.setText("标签：" + StringUtils.chagneToString(data.get("text_lable")));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String courseId = StringUtils.chagneToString(data.get("long_bcin_id"));
				Intent it = new Intent();
				// A blank or "0" series id sends long_id to the single-course screen. Otherwise
				// the series screen gets the series title, the series price from string_price_t,
				// the series id, and this course's long_id as microId.
				if (StringUtils.isBlank(courseId) || courseId.equals("0")) {
					// 不属于系列课程的微课
					it.putExtra("id", StringUtils.chagneToString(data.get("long_id")));
					MicroCourseActivity.showActivity(me, it);
				} else {
					it.putExtra("courseName", StringUtils.chagneToString(data.get("string_bcin_title")));
					it.putExtra("courseMoney", StringUtils.chagneToString(data.get("string_price_t")));
					it.putExtra("courseId", courseId);
					it.putExtra("microId", StringUtils.chagneToString(data.get("long_id")));
					BuyCourseContentActivity.showActivity(me, it);
				}
			}
		});
		return convertView;
	}
}
