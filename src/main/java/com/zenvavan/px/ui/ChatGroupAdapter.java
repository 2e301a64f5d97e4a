/*
 * Binds conversation rows, stored as maps, to a recycled row layout. Looked-up child views are
 * kept in a ViewCache tag, so findViewById runs only when a row is first inflated. getView chooses
 * a group or private-chat avatar and sets a default image before handing the URL to the optional
 * OnLoadImgListener. It then turns the message type into preview text through getContentText and
 * compares time against readtime to decide whether the unread marker shows.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 会话列表(本地group_table)：头像、群名、最后一条消息、时间、未读标记
 */
public class ChatGroupAdapter extends BaseAdapter {
	private Context me;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mData;
	private OnLoadImgListener onLoadImgListener;

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView content;
		private TextView time;
		private View newNum;
	}

	public ChatGroupAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		this.me = context;
		this.mData = mData;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the list reference; the ListView redraws only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setDatas(ArrayList<HashMap<String, Object>> mData) {
		this.mData = mData;
	}

	public void setOnLoadImgListener(OnLoadImgListener onLoadImgListener) {
		this.onLoadImgListener = onLoadImgListener;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.chat_group_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.newNum = convertView.findViewById(R.id.new_num);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		long bigUid = Long.parseLong(StringUtils.chagneToString(data.get("bigUid")));
		long smallUid = Long.parseLong(StringUtils.chagneToString(data.get("smallUid")));
		String url;
		int defIcon;
		// Both uids equal to zero marks a group conversation, which uses the stored group image
		// and group default; otherwise the pair holds the two participants.
		if (bigUid == 0 && smallUid == 0) {
			url = StringUtils.chagneToString(data.get("groupImg"));
			defIcon = R.drawable.group_head;
		} else {
			// 私聊显示对方头像
			long other = String.valueOf(bigUid).equals(PXUtils.getUid(me)) ? smallUid : bigUid;
			// The other participant is chosen above by string comparison: with bigUid 7, smallUid
			// 3 and current uid "7", the header URL is built for 3. When the current uid matches
			// neither, bigUid is used.
			url = PXUtils.getHeaderUrl(other);
			defIcon = R.drawable.user_head;
		}
		// The default is set before any load, so a recycled row never keeps the previous
		// conversation's avatar while the new one loads or when no URL is available.
		cache.icon.setImageResource(defIcon);
		if (onLoadImgListener != null && StringUtils.isNotBlank(url)) {
			onLoadImgListener.onLoadImg(cache.icon, url, position, defIcon);
		}
		cache.title.setText(StringUtils.chagneToString(data.get("groupName")));
		cache.content.setText(getContentText(data));
		// time and readtime must be stored as Long objects for these casts. A zero time leaves the
		// label empty, and the marker shows only when the last message is newer than the last read
		// time.
		long time = (Long) data.get("time");
		cache.time.setText(time > 0 ? PXUtils.parseTime(time) : "");
		cache.newNum.setVisibility(time > (Long) data.get("readtime") ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private CharSequence getContentText(HashMap<String, Object> data) {
		String content = StringUtils.chagneToString(data.get("content"));
		// type must be stored as an Integer. Types 1, 2, 3 and 5 map to fixed bracketed labels,
		// while any other value renders the content with face images through PXUtils.getFaceText.
		switch ((Integer) data.get("type")) {
		case 1:
			return "[图片]";
		case 2:
			return "[语音]";
		case 3:
			return "[视频]";
		case 5:
			return "[位置]";
		default:
			return PXUtils.getFaceText(me, content);
		}
	}
}
