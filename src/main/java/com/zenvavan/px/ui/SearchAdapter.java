/*
 * Renders search results of one category chosen at construction: type "0" schools, "1" topics, "2"
 * groups and "3" users. For each row, getView reads the map keys of that category and fills the
 * title, distance and description labels. It loads an avatar for every category except groups and
 * sets a row click that opens the matching screen. Every value passes through
 * StringUtils.chagneToString before use. A type outside "0" to "3" leaves the row unbound and
 * without a click handler.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.AgencyActivity;
import com.zenvavan.px.ChatActivity;
import com.zenvavan.px.HomeOtherActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.TopicActivity;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
	private Activity me;
	private LayoutInflater mInflater;
	private List<HashMap<String, Object>> mData;
	/**
	 * Fixed for the adapter's lifetime and compared with equals on every getView call, so it must
	 * not be null.
	 */
	private String type;

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView time;
		private TextView content;
	}

	public SearchAdapter(Activity me, List<HashMap<String, Object>> mData, String type) {

		this.mData = mData;
		mInflater = me.getLayoutInflater();
		this.me = me;
		this.type = type;
	}

	public void setData(List<HashMap<String, Object>> mData) {
		this.mData = mData;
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
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if ((convertView == null) || (convertView.getTag() == null)) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.search_result_item, parent, false);

			cache.icon = (ImageView) convertView.findViewById(R.id.imageView);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (TextView) convertView.findViewById(R.id.content);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		if (type.equals("0")) {//机构
			// A missing key leaves that label as it is rather than clearing it; only the distance
			// label is reset to empty.
			if (data.get("schoolName") != null) {
				cache.title.setText(StringUtils.chagneToString(data.get("schoolName")));
			}
			if (data.get("range") != null) {
				// Drops the last two characters of range and appends "m": "350.0" becomes "350m".
				// A range shorter than two characters cannot be cut this way.
				cache.time.setText(StringUtils.chagneToString(data.get("range")).substring(0, StringUtils.chagneToString(data.get("range")).length() - 2) + "m");
			} else {
				cache.time.setText("");
			}
			if (data.get("schoolId") != null) {
				// schoolId also serves as the avatar id. The last argument here is 1, while topics
				// and users pass 0.
				ZenvavanContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data.get("schoolId")))), cache.icon, 1);
			}
			if (data.get("typeName") != null) {
				cache.content.setText(StringUtils.chagneToString(data.get("typeName")));
			}
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap opens AgencyActivity for this row's schoolId.
					AgencyActivity.showActivity(me, StringUtils.chagneToString(data.get("schoolId")), R.id.imageView);

				}
			});
		} else if (type.equals("1")) {
			if (data.get("topicUserName") != null) {
				cache.title.setText(StringUtils.chagneToString(data.get("topicUserName")));
			}
			if (data.get("range") != null) {
				cache.time.setText(StringUtils.chagneToString(data.get("range")).substring(0, StringUtils.chagneToString(data.get("range")).length() - 2) + "m");
			} else {
				cache.time.setText("");
			}
			
			
			if (data.get("topicContent") != null) {
				cache.content.setText(StringUtils.chagneToString(data.get("topicContent")));
			}
			// topicUserId is parsed without a null check, so it must hold a numeric string.
			ZenvavanContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data.get("topicUserId")))), cache.icon, 0);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// A tap opens TopicActivity for this row's topicId.
					TopicActivity.showActivity(me, R.id.listView, StringUtils.chagneToString(data.get("topicId")));
					
				}
			});
		} else if (type.equals("2")) {
			if (data.get("groupName") != null) {
				// Title joins the group name with its member count in parentheses: name "Study"
				// and count "12" give "Study(12人)".
				cache.title.setText(StringUtils.chagneToString(data.get("groupName")) + "(" + StringUtils.chagneToString(data.get("count")) + "人)");
			}

			if (data.get("range") != null) {
				// Group distance keeps only the first three characters and appends "km", so
				// "1.234" becomes "1.2km". range must therefore hold at least three characters.
				cache.time.setText(StringUtils.chagneToString(data.get("range")).substring(0, 3) + "km");
			} else {
				cache.time.setText("");
			}
			if (data.get("groupDescribe") != null) {
				cache.content.setText(StringUtils.chagneToString(data.get("groupDescribe")));
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// A tap opens the chat for the group's long_id, flagged as a public group.
					ChatActivity.show(me, R.id.listView, StringUtils.chagneToString(data.get("long_id")), StringUtils.chagneToString(data.get("groupName")), ChatActivity.PUBLIC_GROUP);
					
				}
			});
		} else if (type.equals("3")) {
			
			if (data.get("userName") != null) {
				cache.title.setText(StringUtils.chagneToString(data.get("userName")));
			}
			if (data.get("range") != null) {
				cache.time.setText(StringUtils.chagneToString(data.get("range")).substring(0, StringUtils.chagneToString(data.get("range")).length() - 2) + "m");
			} else {
				cache.time.setText("");
			}
			if (data.get("signature") != null) {
				cache.content.setText(StringUtils.chagneToString(data.get("signature")));
			}
			// userId must be a numeric string, since it is parsed for the avatar URL.
			ZenvavanContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data.get("userId")))), cache.icon, 0);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap opens the home screen of the user with this userId.
					HomeOtherActivity.show(me, StringUtils.chagneToString(data.get("userId")), R.id.cancel);

				}
			});
		}
		return convertView;
	}

}
