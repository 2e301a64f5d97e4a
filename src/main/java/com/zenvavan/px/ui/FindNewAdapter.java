/*
 * Lays out a grid of tiles two per row, with one inner list in mData for each row. getView reuses
 * the cached ImageViews, and bindTile clears each image and asks the optional OnLoadImgListener to
 * load the tile's img URL. bindTile also sets a click listener that reports the row position, the
 * tile index (0 left, 1 right) and the tile's uri to OnItemSubjectClickListener. Both listeners
 * are read at bind time, so set them before the list draws.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发现页分类格子：每行两格{img, uri}，第二格可为null
 */
public class FindNewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ArrayList<HashMap<String, Object>>> mData;
	private OnItemSubjectClickListener onItemSubjectClickListener;
	private OnLoadImgListener onLoadImgListener;

	static class ViewCache {
		private ImageView left;
		private ImageView right;
	}

	public FindNewAdapter(Context context, ArrayList<ArrayList<HashMap<String, Object>>> mData) {
		this.mData = mData;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<ArrayList<HashMap<String, Object>>> mData) {
		this.mData = mData;
	}

	public void setOnItemSubjectClickListener(OnItemSubjectClickListener onItemSubjectClickListener) {
		this.onItemSubjectClickListener = onItemSubjectClickListener;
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
		ArrayList<HashMap<String, Object>> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.find_new_item, parent, false);
			cache.left = (ImageView) convertView.findViewById(R.id.image_left);
			cache.right = (ImageView) convertView.findViewById(R.id.image_right);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// Each row list must hold at least one tile, since index 0 is read without a check; a
		// missing or null second tile hides the right cell.
		bindTile(cache.left, data.get(0), position, 0);
		bindTile(cache.right, data.size() > 1 ? data.get(1) : null, position, 1);
		return convertView;
	}

	private void bindTile(ImageView iv, final HashMap<String, Object> tile, final int position, final int index) {
		if (tile == null) {
			// INVISIBLE keeps the empty cell's width so the left tile keeps its size. Removing the
			// listener stops a recycled cell from firing the previous tile's uri.
			iv.setVisibility(View.INVISIBLE);
			iv.setOnClickListener(null);
			return;
		}
		iv.setVisibility(View.VISIBLE);
		// Clearing first keeps a recycled cell from showing another tile's image until the new
		// load finishes.
		iv.setImageDrawable(null);
		if (onLoadImgListener != null) {
			onLoadImgListener.onLoadImg(iv, StringUtils.chagneToString(tile.get("img")), position);
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemSubjectClickListener != null) {
					onItemSubjectClickListener.onClick(v, position, index, StringUtils.chagneToString(tile.get("uri")));
				}
			}
		});
	}
}
