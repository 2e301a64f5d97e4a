/*
 * Binds each selectable user row to an avatar, a name and a checkbox image that reflects the row
 * map's isChecked flag at bind time.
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
 * @人选择列表：头像、名称、选中标记(isChecked 由宿主切换)
 */
public class UserSelAdapter extends MapListAdapter {
	private Context me;

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private ImageView check;
	}

	public UserSelAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
		this.me = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.user_sel_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.check = (ImageView) convertView.findViewById(R.id.checkUser);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// parent is cast to ListView for the icon loader, so this adapter works only inside a
		// ListView; other parents throw ClassCastException. The id field must be numeric for
		// Long.valueOf.
		ZenvavanContext.loadIcon(me, (ListView) parent, cache.icon,
				PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data.get("id")))), position, R.drawable.user_head);
		cache.name.setText(StringUtils.chagneToString(data.get("name")));
		// Only a Boolean true marks the row, so a missing flag or the string "true" shows the
		// empty checkbox. After toggling, the host must call notifyDataSetChanged for the image to
		// change.
		cache.check.setBackgroundResource(Boolean.TRUE.equals(data.get("isChecked")) ? R.drawable.checkbox_select
				: R.drawable.checkbox);
		return convertView;
	}
}
