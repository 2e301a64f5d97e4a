/*
 * Binds course rows from map data, using the inflater and list held by MapListAdapter and caching
 * child views in a ViewCache tag. Each bind loads the cover through ZenvavanContext.loadIcon with
 * the list view and row position. It then formats the price as free or with a currency prefix and
 * picks a media badge from int_is_type.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 微课列表(getCourseList.htm / getCourseHot.htm)，点击由宿主处理
 */
public class CourseAdapter extends MapListAdapter {
	private Context me;
	private PullToRefreshListView listView;

	static class ViewCache {
		private ImageView icon;
		private ImageView mediaIcon;
		private TextView title;
		private TextView comeTo;
		private TextView lable;
		private TextView money;
	}

	public CourseAdapter(Context context, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
		this.me = context;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.micro_course_list_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.mediaIcon = (ImageView) convertView.findViewById(R.id.media_icon);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.comeTo = (TextView) convertView.findViewById(R.id.come_to);
			cache.lable = (TextView) convertView.findViewById(R.id.lable);
			cache.money = (TextView) convertView.findViewById(R.id.money);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		ZenvavanContext.loadIcon(me, listView, cache.icon, StringUtils.chagneToString(data.get("cover")), position);
		cache.title.setText(StringUtils.chagneToString(data.get("title")));
		cache.comeTo.setText(StringUtils.chagneToString(data.get("nickname")));
		cache.lable.setText(StringUtils.chagneToString(data.get("lable")));
		// A blank price, or one that parses to zero such as "0.00", shows the free label; "9.9"
		// shows as the currency sign followed by 9.9. Non-blank values must be numeric or
		// parseFloat throws.
		String price = StringUtils.chagneToString(data.get("price"));
		if (StringUtils.isBlank(price) || Float.parseFloat(price) == 0) {
			cache.money.setText("免费");
		} else {
			cache.money.setText("￥" + price);
		}
		// Codes 1, 3 and 4 each select their own badge drawable. Every branch sets visibility, so
		// a recycled row never keeps a badge from an earlier item.
		String mediaType = StringUtils.chagneToString(data.get("int_is_type"));
		if (mediaType.equals("1")) {
			cache.mediaIcon.setVisibility(View.VISIBLE);
			cache.mediaIcon.setImageResource(R.drawable.media_vedio);
		} else if (mediaType.equals("3")) {
			cache.mediaIcon.setVisibility(View.VISIBLE);
			cache.mediaIcon.setImageResource(R.drawable.media_audio);
		} else if (mediaType.equals("4")) {
			cache.mediaIcon.setVisibility(View.VISIBLE);
			cache.mediaIcon.setImageResource(R.drawable.media_att);
		} else {
			cache.mediaIcon.setVisibility(View.GONE);
		}
		return convertView;
	}
}
