/*
 * Binds friend rows with an avatar, a name and two buttons, using the inflater, image loader and
 * click listener fields inherited from MapListAdapter. Both buttons forward to the same
 * OnItemSubjectClickListener, told apart by index, with the friend id as the last argument.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友列表(findFriendList.htm)：头像、名称；子项 0 修改备注，1 发私信，obj[0] 为好友id
 */
public class FriendsAdapter extends MapListAdapter {

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private View edit;
		private View sendMessage;
	}

	public FriendsAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		super(context, mData);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.friends_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.edit = convertView.findViewById(R.id.btn_edit);
			cache.sendMessage = convertView.findViewById(R.id.btn_send_message);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		final String id = StringUtils.chagneToString(data.get("id"));
		// The default is set first, so a recycled row does not show another friend's avatar when
		// no loader is set or before the load completes. id must be numeric for Long.valueOf.
		cache.icon.setImageResource(R.drawable.user_head);
		if (onLoadImgListener != null) {
			onLoadImgListener.onLoadImg(cache.icon, PXUtils.getHeaderUrl(Long.valueOf(id)), position, R.drawable.user_head);
		}
		cache.name.setText(StringUtils.chagneToString(data.get("name")));
		cache.edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemSubjectClickListener != null) {
					// Index 0 marks the edit button and 1 the send-message button below. Both
					// listeners are replaced on each bind, so they carry this row's position and
					// id.
					onItemSubjectClickListener.onClick(v, position, 0, id);
				}
			}
		});
		cache.sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemSubjectClickListener != null) {
					onItemSubjectClickListener.onClick(v, position, 1, id);
				}
			}
		});
		return convertView;
	}
}
