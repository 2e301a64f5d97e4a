/*
 * Shows the editable grid of picked images or mentioned users for a new topic, where a null item
 * is the add cell. Both lists are shared with the caller and changed in place by the delete
 * buttons. The buttons keep the lists index-aligned and, for images, keep an add cell at the end.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.BitmapCache;
import com.zenvavan.px.util.ZenvavanContext;

import java.util.ArrayList;

/**
 * 发话题时的图片/@人格子：items 为小图路径(isImg)或头像地址，null 为"添加"格；
 * values 为与之对应的大图路径或用户id，删除时两边同时移除
 */
public class TopicImgEditAdapter extends BaseAdapter {
	private Context me;
	private LayoutInflater mInflater;
	private ArrayList<String> items;
	private ArrayList<?> values;
	private boolean isImg;

	static class ViewCache {
		private ImageView preview;
		private ImageView delete;
	}

	public TopicImgEditAdapter(Context context, ArrayList<String> items, ArrayList<?> values, boolean isImg) {
		this.me = context;
		this.items = items;
		this.values = values;
		this.isImg = isImg;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.topic_editimg_item, parent, false);
			cache.preview = (ImageView) convertView.findViewById(R.id.img_preview);
			cache.delete = (ImageView) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		String item = items.get(position);
		// The caption is looked up by id on each bind because the holder does not keep it. Only
		// the add cell shows it.
		convertView.findViewById(R.id.caption).setVisibility(item == null ? View.VISIBLE : View.GONE);
		if (item == null) {
			cache.preview.setImageResource(R.drawable.topic_addimg);
			cache.delete.setVisibility(View.GONE);
			return convertView;
		}
		// The default head is set before the SD-card load, so a recycled cell does not show the
		// previous user while the new image loads.
		if (isImg) {
			cache.preview.setImageBitmap(BitmapCache.getInstance().getBitmap(item));
		} else {
			cache.preview.setImageResource(R.drawable.user_head);
			ZenvavanContext.loadSDCardIcon(me, cache.preview, item);
		}
		cache.delete.setVisibility(View.VISIBLE);
		cache.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position was captured at bind time. notifyDataSetChanged below rebinds every
				// cell, so later taps use fresh positions.
				items.remove(position);
				// values may be shorter than items, so an entry is removed from values only when
				// that index exists.
				if (position < values.size()) {
					values.remove(position);
				}
				// 删除后保留末尾的"添加"格
				if (isImg && items.get(items.size() - 1) != null) {
					items.add(null);
					((ArrayList<Object>) values).add(null);
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
