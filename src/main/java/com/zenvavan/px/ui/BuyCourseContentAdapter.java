/*
 * Adapter for the micro-course rows of a course. Each row shows a cover, title, teacher, label,
 * description and a media-type icon. setData replaces the rows and the purchase and free flags.
 * Those two flags decide where a tap leads: straight to the course content, or to the micro-course
 * introduction. The row whose id matches microId gets the highlighted title colour.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.CourseContentActivity;
import com.zenvavan.px.MicroCourseActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程详情页的微课列表(findListByCourseId.htm)
 */
public class BuyCourseContentAdapter extends BaseAdapter {
	private Activity me;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mData;
	private String microId;
	private PullToRefreshListView listView;
	/**
	 * These defaults send every tap to the introduction page until setData supplies real values.
	 */
	private String payStatus = "0";
	private String isFree = "1";

	static class ViewCache {
		private ImageView icon;
		private ImageView type;
		private TextView title;
		private TextView teacher;
		private TextView lable;
		private TextView content;
	}

	public BuyCourseContentAdapter(Context context, ArrayList<HashMap<String, Object>> mData, String microId,
			PullToRefreshListView listView) {
		this.me = (Activity) context;
		this.mData = mData;
		this.microId = microId;
		this.listView = listView;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only swaps the references; callers must call notifyDataSetChanged for the list to redraw.
	 */
	public void setData(ArrayList<HashMap<String, Object>> mData, String payStatus, String isFree) {
		this.mData = mData;
		this.payStatus = payStatus;
		this.isFree = isFree;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// getView reads row data from mData by position, so nothing here depends on getItem or
		// getItemId.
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
		// Views without a ViewCache tag are inflated fresh.
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.buy_course_content_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.type = (ImageView) convertView.findViewById(R.id.type);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
			cache.lable = (TextView) convertView.findViewById(R.id.lable);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// Captured for the click handler and compared with microId to choose the title colour.
		final String bmchId = StringUtils.chagneToString(data.get("bmchId"));
		ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("bmchCover")), position);
		cache.title.setText(StringUtils.chagneToString(data.get("bmchTitle")));
		// 当前微课高亮
		cache.title.setTextColor(bmchId.equals(microId) ? Color.parseColor("#ff4fa23c") : Color.parseColor("#ff272727"));
		cache.teacher.setText(StringUtils.chagneToString(data.get("nickname")));
		cache.lable.setText(StringUtils.chagneToString(data.get("bmchLable")));
		cache.content.setText("简介：" + StringUtils.chagneToString(data.get("bmchDescribe")));
		// Type codes 1, 3 and 4 pick the video, audio and attachment icons, and any other value
		// hides the icon. Every branch sets visibility explicitly, because a recycled row still
		// carries the previous row's state.
		String mediaType = StringUtils.chagneToString(data.get("int_is_type"));
		if (mediaType.equals("1")) {
			cache.type.setVisibility(View.VISIBLE);
			cache.type.setImageResource(R.drawable.media_vedio);
		} else if (mediaType.equals("3")) {
			cache.type.setVisibility(View.VISIBLE);
			cache.type.setImageResource(R.drawable.media_audio);
		} else if (mediaType.equals("4")) {
			cache.type.setVisibility(View.VISIBLE);
			cache.type.setImageResource(R.drawable.media_att);
		} else {
			cache.type.setVisibility(View.GONE);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 已购买或免费课程直接学习，否则进入微课介绍页
				if ("1".equals(payStatus) || "0".equals(isFree)) {
					// Example: with payStatus "0" and isFree "0" the tap still opens the content
					// directly, since either condition is enough.
					CourseContentActivity.showActivity(me, bmchId, R.id.listView);
				} else {
					Intent intent = new Intent();
					intent.putExtra("id", bmchId);
					MicroCourseActivity.showActivity(me, intent);
				}
			}
		});
		return convertView;
	}
}
