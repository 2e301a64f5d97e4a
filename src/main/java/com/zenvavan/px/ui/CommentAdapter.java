/*
 * Binds a list of comment records, each a map from string keys to values, to rows of a
 * pull-to-refresh list. Each row shows an avatar, nickname, time and text, plus an optional reply
 * section and an optional follow-up section. Rows are recycled through a ViewCache holder kept in
 * the view's tag. A reply button is shown or hidden by the adapter's type and by whether a reply
 * already exists, and a tap passes the row's caId and nickname to the registered listener.
 */
package com.zenvavan.px.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class CommentAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> mData;
	private LayoutInflater mInflater;
	public String courseId;
	/**
	 * Passed with the row position to the icon loader.
	 */
	private PullToRefreshListView listView=null;
	/**
	 * 0 hides the reply button and 1 shows it; any other value leaves the button as the recycled
	 * row last had it.
	 */
	private int type=0;
	private Activity me;
	
	private OnReplyClickListener onReplyClickListener;

	public CommentAdapter(Context context,
			List<HashMap<String, Object>> mData, String courseId,
			PullToRefreshListView listView,int type) {
		this.mData = mData;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.courseId = courseId;
		this.listView = listView;
		this.type=type;
		// The context must be an Activity, or this cast throws ClassCastException.
		me=(Activity)context;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must do that for the list to redraw.
	 */
	public void setData(List<HashMap<String, Object>> mData,int type) {
		this.mData = mData;
		this.type=type;
	}

	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache cache = null;
		if (convertView == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.comment_item, null);

			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.reply = (TextView) convertView.findViewById(R.id.reply);
			cache.againContent = (LinearLayout) convertView
					.findViewById(R.id.again_content);
			cache.againComment = (TextView) convertView
					.findViewById(R.id.again_comment);
			cache.replyContent = (LinearLayout) convertView
					.findViewById(R.id.reply_content);
			cache.replyComment = (TextView) convertView
					.findViewById(R.id.reply_comment);

			// Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}

		final HashMap<String, Object> data = mData.get(position);

		// The id is turned into a string and then parsed with Long.valueOf, so a non-numeric id
		// throws NumberFormatException.
		ZenvavanContext.loadIcon(me, listView, cache.icon,PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(data.get("buinId")))),position);
		
		cache.name.setText(StringUtils.chagneToString(data.get("nickname")));
		// The cast requires ctime to be a String, or ClassCastException is thrown.
		cache.time.setText(PXUtils.parseTime((String) data.get("ctime")));
		cache.content
				.setText(StringUtils.chagneToString(data.get("content")));
		
		// Every visibility is set again on each bind because a recycled row keeps the state of its
		// previous item.
		if(type==0){
			cache.reply.setVisibility(View.GONE);
		}else if(type==1){
			cache.reply.setVisibility(View.VISIBLE);
		}

		// 1、回复
		if (StringUtils
				.isBlank(StringUtils.chagneToString(data.get("replyContent")))) {
			cache.replyContent.setVisibility(View.GONE);
		} else {
			cache.replyContent.setVisibility(View.VISIBLE);
			cache.replyComment.setText(StringUtils
					.chagneToString(data.get("replyContent")));
			// This runs after the type check, so an existing reply hides the button even when type
			// is 1.
			cache.reply.setVisibility(View.GONE);
		}

		// 2、追问
		if (StringUtils.isBlank(StringUtils.chagneToString(data
				.get("addContent")))) {
			cache.againContent.setVisibility(View.GONE);
		} else {
			cache.againContent.setVisibility(View.VISIBLE);
			cache.againComment.setText(StringUtils.chagneToString(data
					.get("addContent")));
		}

		// 3、评论
		cache.reply.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				if(onReplyClickListener!=null){
					onReplyClickListener.onClick(StringUtils.chagneToString(data.get("caId")),StringUtils.chagneToString(data.get("nickname")));
				}
				// Redraws the list even when no listener is registered.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private TextView time;
		private TextView content;
		private TextView reply;
		private LinearLayout againContent;
		private TextView againComment;
		private LinearLayout replyContent;
		private TextView replyComment;
	}

	public static interface OnReplyClickListener{
		public void onClick(String caId,String nickname);
	}
	
	public void setOnOnReplyClickListener(OnReplyClickListener onReplyClickListener) {
		this.onReplyClickListener = onReplyClickListener;
	}
	
}
