/*
 * Binds each system notice row to a title, a formatted creation time and content that is passed
 * through PXUtils.getFaceText before display.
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
 * 系统通知(getInform.htm)：标题、内容、时间
 */
public class NoticeAdapter extends MapListAdapter {
	private Context me;
	private PullToRefreshListView listView;

	static class ViewCache {
		private TextView title;
		private TextView time;
		private TextView content;
	}

	public NoticeAdapter(Context context, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> mData) {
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
			convertView = mInflater.inflate(R.layout.notice_item, parent, false);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		cache.title.setText(StringUtils.chagneToString(data.get("title")));
		// createtime is cast straight to Long, so the server value must already be a Long. An
		// Integer or String here throws ClassCastException, unlike the adapters that pass the time
		// as text.
		cache.time.setText(PXUtils.parseTime((Long) data.get("createtime")));
		// getFaceText needs a Context, which is why the adapter keeps one in me.
		cache.content.setText(PXUtils.getFaceText(me, StringUtils.chagneToString(data.get("content"))));
		return convertView;
	}
}
