/*
 * Renders comment rows, prefixing replies with the target nickname and showing an audio panel when
 * a clip is attached; in type 0 it also shows a reply button. Tapping reply writes the author's
 * uid and the comment id into the public selUid and selCommentId fields, then calls
 * OnReplyClickListener with the nickname. The host reads those fields when it sends the reply and
 * calls clear to drop the target. Audio taps pass the clip with the row's duration label and both
 * icons to OnPlayerListener.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.OnPlayerListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 评论列表(微课提问/话题评论)，type 0 可回复，1 只读。点"回复"时记下 selUid/selCommentId
 */
public class CourseCommentAdapter extends MapListAdapter {
	private Context me;
	private PullToRefreshListView listView;
	/**
	 * Fixed at construction: 0 shows the reply button on every row, and any other value hides it
	 * on every row.
	 */
	private int type;
	private OnPlayerListener onPlayerListener;
	private OnReplyClickListener onReplyClickListener;

	/**
	 * Set only by a reply tap and reset by clear; null means there is no reply target.
	 */
	public String selUid;
	public String selCommentId;

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private TextView time;
		private TextView content;
		private TextView reply;
		private View audioPanel;
		private ImageView audioIcon;
		private ImageView audioIcon2;
		private TextView audioSecond;
	}

	public CourseCommentAdapter(Context context, PullToRefreshListView listView,
			ArrayList<HashMap<String, Object>> mData, int type) {
		super(context, mData);
		this.me = context;
		this.listView = listView;
		this.type = type;
	}

	/** 取消回复对象 */
	public void clear() {
		selUid = null;
		selCommentId = null;
	}

	public void setOnPlayerListener(OnPlayerListener onPlayerListener) {
		this.onPlayerListener = onPlayerListener;
	}

	public void setOnOnReplyClickListener(OnReplyClickListener onReplyClickListener) {
		this.onReplyClickListener = onReplyClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.topic_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.reply = (TextView) convertView.findViewById(R.id.reply);
			cache.audioPanel = convertView.findViewById(R.id.audio_panel);
			cache.audioIcon = (ImageView) convertView.findViewById(R.id.audio_icon);
			cache.audioIcon2 = (ImageView) convertView.findViewById(R.id.audio_icon2);
			cache.audioSecond = (TextView) convertView.findViewById(R.id.tv_audio_second);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		final String uid = StringUtils.chagneToString(data.get("uid"));
		final String nickname = StringUtils.chagneToString(data.get("nickname"));
		// uid must be a numeric string, since Long.valueOf parses it to build the avatar URL.
		ZenvavanContext.loadIcon(me, listView, cache.icon, PXUtils.getHeaderUrl(Long.valueOf(uid)), position, R.drawable.user_head);
		cache.name.setText(nickname);
		cache.time.setText(PXUtils.parseTime(StringUtils.chagneToString(data.get("createtime"))));

		String content = StringUtils.chagneToString(data.get("content"));
		String toNickname = StringUtils.chagneToString(data.get("toNickname"));
		// A non-blank toNickname turns the text into reply form: the fixed reply word, the
		// nickname, a full-width colon, then the original content.
		if (StringUtils.isNotBlank(toNickname)) {
			content = "回复" + toNickname + "：" + content;
		}
		cache.content.setText(PXUtils.getFaceText(me, content));

		final String audio = StringUtils.chagneToString(data.get("audio"));
		if (StringUtils.isBlank(audio)) {
			cache.audioPanel.setVisibility(View.GONE);
		} else {
			cache.audioPanel.setVisibility(View.VISIBLE);
			// Each bind resets the two icons to the same starting state, so a recycled row does
			// not keep an icon state left over from an earlier item.
			cache.audioIcon.setVisibility(View.GONE);
			cache.audioIcon2.setVisibility(View.VISIBLE);
			// The stored clip length is shown followed by two apostrophes; for example, audioSize
			// 12 shows as 12''.
			cache.audioSecond.setText(StringUtils.chagneToString(data.get("audioSize")) + "''");
			// The anonymous listener needs a final reference, and this copy points at this row's
			// own views.
			final ViewCache c = cache;
			cache.audioPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onPlayerListener != null) {
						onPlayerListener.onPlayer(audio, c.audioSecond, c.audioIcon, c.audioIcon2, null);
					}
				}
			});
		}

		if (type == 0) {
			cache.reply.setVisibility(View.VISIBLE);
			cache.reply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The fields hold only the latest tap; tapping another row's reply overwrites
					// both.
					selUid = uid;
					selCommentId = StringUtils.chagneToString(data.get("commentId"));
					if (onReplyClickListener != null) {
						onReplyClickListener.onClick(nickname);
					}
				}
			});
		} else {
			cache.reply.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static interface OnReplyClickListener {
		public void onClick(String userName);
	}
}
