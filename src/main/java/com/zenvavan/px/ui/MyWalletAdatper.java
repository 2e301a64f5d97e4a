/*
 * Binds each wallet entry row to a title, a formatted time and a signed price whose sign and color
 * depend on the row's own type field. It extends BaseAdapter directly, so it repeats the row
 * count, the null item and the zero id itself. setData replaces both the list and the tab type.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 钱包明细(findUserMoneyList.htm)：type 为当前标签(1 收入，0 支出)；每行 type "1" 收入，其余支出
 */
public class MyWalletAdatper extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mData;
	private PullToRefreshListView listView;
	private int type;

	static class ViewCache {
		private TextView title;
		private TextView time;
		private TextView money;
	}

	public MyWalletAdatper(Context context, ArrayList<HashMap<String, Object>> mData, PullToRefreshListView listView,
			int type) {
		this.mData = mData;
		this.listView = listView;
		this.type = type;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Like MapListAdapter.setData, this does not redraw the list, so call notifyDataSetChanged
	 * afterwards.
	 */
	public void setData(ArrayList<HashMap<String, Object>> mData, int type) {
		this.mData = mData;
		this.type = type;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.my_wallet_item, parent, false);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.money = (TextView) convertView.findViewById(R.id.money);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		cache.title.setText(StringUtils.chagneToString(data.get("title")));
		cache.time.setText(PXUtils.parseTime(StringUtils.chagneToString(data.get("time"))));
		// The sign is chosen per row and not from the adapter's type field. Only the text "1"
		// counts as income: a row with type "1" and price "12.5" shows "+￥12.5", while "0", any
		// other value or a missing type shows a minus.
		String price = StringUtils.chagneToString(data.get("price"));
		if ("1".equals(StringUtils.chagneToString(data.get("type")))) {
			cache.money.setText("+￥" + price);
			// Income and expense use different fixed ARGB colors. The color is set in both
			// branches, so a recycled row never keeps the other color.
			cache.money.setTextColor(Color.parseColor("#ff4fa23c"));
		} else {
			cache.money.setText("-￥" + price);
			cache.money.setTextColor(Color.parseColor("#ffe74c3c"));
		}
		return convertView;
	}
}
