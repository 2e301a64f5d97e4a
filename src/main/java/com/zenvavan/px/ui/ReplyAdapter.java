/*
 * Turns a list of reply records, each a map of string fields, into rows for a ListView. getView
 * reads one map per position and loads the avatar through ZenvavanContext using the list view and
 * position. It builds the reply body either as an audio chip or as text. Below that, a bold prefix
 * chosen by the record's type is joined with the quoted content and rendered as HTML. The context
 * passed in must be an Activity, because the constructor casts it.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;

import java.util.HashMap;
import java.util.List;

public class ReplyAdapter extends BaseAdapter {
	private Activity me;
	private LayoutInflater mInflater;
	/**
	 * setData only swaps this reference; nothing here notifies the list of the change.
	 */
	private List<HashMap<String, Object>> mData;
	private ListView listView;

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView time;
		private ViewGroup content;
		private TextView reply;
	}

	public ReplyAdapter(Context context, ListView listView, List<HashMap<String, Object>> mData) {
		this.mData = mData;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		me = (Activity) context;
		this.listView = listView;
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
		// getItem returns null and getItemId returns 0 for every row, so row data must be read
		// from mData directly.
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
			convertView = mInflater.inflate(R.layout.reply_item, parent, false);

			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (ViewGroup) convertView.findViewById(R.id.content);
			cache.reply = (TextView) convertView.findViewById(R.id.reply);
		} else {
			cache = (ViewCache) convertView.getTag();
		}

		// userId holds a decimal string, which is parsed to a long to build the avatar URL.
		if (data.get("userId") != null) {
			ZenvavanContext.loadIcon(me, listView, cache.icon, PXUtils.getHeaderUrl(Long.valueOf((String) data.get("userId"))), position);
		}
		cache.title.setText((String) data.get("nickname"));
		cache.time.setText(PXUtils.parseTime((String) data.get("createtime")));

		Object rc = data.get("replyContent");
		// Clears any child views before adding this row's body.
		cache.content.removeAllViews();
		// With no text reply, audioSize (a decimal string) decides the body. Above 0 it shows a
		// 64x28dp player labelled, for 12, as "12''". At 0 or below the body stays empty.
		if (rc == null) {
			String audioSize = (String) data.get("audioSize");
			if (Integer.valueOf(audioSize) > 0) {
				ViewGroup vg = (ViewGroup) mInflater.inflate(R.layout.audio_player, null);
				TextView tv = (TextView) vg.findViewById(R.id.audio_image);
				tv.setText(Integer.valueOf(audioSize) + "''");
				android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(PhoneUtils.DpToPix(me, 64), 
						PhoneUtils.DpToPix(me, 28));
				cache.content.addView(vg, lp);
			}
		} else {
			TextView tv = new TextView(me);
			// getFaceText works on the string form of the reply, and its result is turned back
			// into a plain String.
			String ss = String.valueOf(PXUtils.getFaceText(me, rc + ""));
			tv.setText(ss);
			tv.setTextSize(15);
			tv.setTextColor(Color.parseColor("#ff272727"));
			cache.content.addView(tv);
		}

		int type = Integer.valueOf((String) data.get("type"));
		String prefix;
		// Type 0 gets the topic prefix; any other number gets the comment prefix.
		if (type == 0) {
			prefix = "<b>回复话题:</b>";
		} else {
			prefix = "<b>回复评论:</b>";
		}
		rc = data.get("content");
		if (rc != null) {
			prefix += rc;
		}
		// Html.fromHtml renders the bold prefix and the appended content as styled text.
		cache.reply.setText(Html.fromHtml(prefix));

		return convertView;
	}

}
