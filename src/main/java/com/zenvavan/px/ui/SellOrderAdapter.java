/*
 * Binds each sales record row to a course title, a buyer nickname, a price and a formatted
 * creation time, all read as strings from the row map.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 销售记录(getBuyCourseInfo.htm)：课程名、购买人、金额、时间
 */
public class SellOrderAdapter extends MapListAdapter {
	private PullToRefreshListView listView;

	static class ViewCache {
		private TextView title;
		private TextView name;
		private TextView money;
		private TextView time;
	}

	public SellOrderAdapter(Context context, ArrayList<HashMap<String, Object>> mData, PullToRefreshListView listView) {
		super(context, mData);
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		// A holder is created only for a fresh or untagged view. Recycled rows reuse its child
		// views, and every text is reset below, so no field carries over from an earlier record.
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.sell_order_item, parent, false);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.money = (TextView) convertView.findViewById(R.id.money);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		cache.title.setText(StringUtils.chagneToString(data.get("title")));
		cache.name.setText("购买人：" + StringUtils.chagneToString(data.get("nickname")));
		// The price is shown as sent, with a yuan sign in front: "30" becomes "￥30". No rounding
		// or number formatting happens here.
		cache.money.setText("￥" + StringUtils.chagneToString(data.get("price")));
		// createtime is converted to a string first, so parseTime's String overload formats it.
		cache.time.setText(PXUtils.parseTime(StringUtils.chagneToString(data.get("createtime"))));
		return convertView;
	}
}
