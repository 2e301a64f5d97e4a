/*
 * Binds family member rows with an avatar, a name and an edit button. The avatar URL is derived
 * from the numeric id and loaded through ZenvavanContext.loadIcon with the list view and position.
 * The edit button opens EditRemarkActivity for that id. The context must be an Activity, since the
 * constructor casts it.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.EditRemarkActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 家人列表(findFamilyList.htm)：头像、名称、修改备注
 */
public class FamilyAdapter extends MapListAdapter {
	private Activity me;
	private PullToRefreshListView listView;

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private View edit;
	}

	public FamilyAdapter(Context context, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
		this.me = (Activity) context;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.family_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.edit = convertView.findViewById(R.id.btn_edit);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// id must be numeric for Long.valueOf. The same string is captured by the edit listener,
		// which is replaced on each bind, so a recycled row edits the right member.
		final String id = StringUtils.chagneToString(data.get("id"));
		ZenvavanContext.loadIcon(me, listView, cache.icon, PXUtils.getHeaderUrl(Long.valueOf(id)), position, R.drawable.user_head);
		cache.name.setText(StringUtils.chagneToString(data.get("name")));
		cache.edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second argument is always the fixed value "0".
				EditRemarkActivity.showActivity(me, id, "0");
			}
		});
		return convertView;
	}
}
