/*
 * Binds each teacher row to an avatar built from the teacher's numeric id, a nickname, a signature
 * and a course count. Images are loaded through ZenvavanContext.loadIcon against the list view.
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
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 老师列表(getSchoolTeacher.htm)：头像、昵称、签名、课程数，点击由宿主处理
 */
public class TeacherListAdatper extends MapListAdapter {
	private Context me;
	private PullToRefreshListView listView;

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private TextView content;
		private TextView count;
	}

	public TeacherListAdatper(Context context, ArrayList<HashMap<String, Object>> mData, PullToRefreshListView listView) {
		super(context, mData);
		this.me = context;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		// Child views are looked up once per inflated row and kept in the row's tag.
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.teacher_list_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.count = (TextView) convertView.findViewById(R.id.course_count);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// The avatar URL is built from buinId, which must be a decimal number, because
		// Long.valueOf throws NumberFormatException on other text. user_head is the default image.
		String buinId = StringUtils.chagneToString(data.get("buinId"));
		ZenvavanContext.loadIcon(me, listView, cache.icon, PXUtils.getHeaderUrl(Long.valueOf(buinId)), position, R.drawable.user_head);
		cache.name.setText(StringUtils.chagneToString(data.get("nickname")));
		cache.content.setText(StringUtils.chagneToString(data.get("signature")));
		// courseCount is shown as text after a fixed label, so a count of 4 reads as "课程：4".
		cache.count.setText("课程：" + StringUtils.chagneToString(data.get("courseCount")));
		return convertView;
	}
}
