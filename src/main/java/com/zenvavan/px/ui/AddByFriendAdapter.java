/*
 * List adapter for choosing several friends. Each row shows an avatar, a name and a check image,
 * and tapping a row toggles that friend's id in nameList. getList returns the selection as ids,
 * each followed by a comma.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友多选列表(begin_group_chat_item)，选中的id以"id1,id2,"保存
 */
public class AddByFriendAdapter extends MapListAdapter {
	private Context me;
	/**
	 * Every id ends with a comma, and both isSelected and removal add a leading comma, so matching
	 * works on whole ids. For example, with "1,11," a check for "1" searches ",1,11," for ",1,"
	 * and does not confuse it with 11.
	 */
	private String nameList = "";

	static class ViewCache {
		private ImageView icon;
		private ImageView check;
		private TextView title;
	}

	public AddByFriendAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
		this.me = context;
	}

	public String getList() {
		return nameList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		// A recycled view without a ViewCache tag is inflated again rather than reused.
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.begin_group_chat_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.check = (ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		final String id = StringUtils.chagneToString(data.get("id"));
		// The id must parse as a decimal long; Long.valueOf throws NumberFormatException
		// otherwise.
		ZenvavanContext.loadIcon(me, (ListView) parent, cache.icon, PXUtils.getHeaderUrl(Long.valueOf(id)), position);
		cache.title.setText(StringUtils.chagneToString(data.get("name")));
		final ImageView check = cache.check;
		// Rows are redrawn from nameList, so a recycled view shows the check state of its current
		// data, not of its previous row.
		check.setBackgroundResource(isSelected(id) ? R.drawable.checkbox_select : R.drawable.checkbox);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 按整项匹配，避免"1"匹配到"11"
				if (isSelected(id)) {
					check.setBackgroundResource(R.drawable.checkbox);
					// Example: removing "1" from "1,11," turns ",1,11," into ",11," after the
					// replace, and dropping the leading comma leaves "11,".
					nameList = ("," + nameList).replace("," + id + ",", ",").substring(1);
				} else {
					check.setBackgroundResource(R.drawable.checkbox_select);
					// isSelected has just returned false, so the id is never added twice.
					nameList += id + ",";
				}
			}
		});
		return convertView;
	}

	private boolean isSelected(String id) {
		return ("," + nameList).contains("," + id + ",");
	}
}
