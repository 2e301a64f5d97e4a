/*
 * Fills a grid with face images, resolving each entry to a drawable through PXUtils.getDrawable.
 * Cells are reused whenever convertView is non-null.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.PXUtils;

import java.util.ArrayList;

/**
 * 表情面板：每格显示以表情编码(如 e415)命名的图片，点击由宿主处理
 */
public class FaceAdapter extends BaseAdapter {
	private Context me;
	private LayoutInflater mInflater;
	private ArrayList<String> mData;

	public FaceAdapter(Context context, ArrayList<String> mData) {
		this.me = context;
		this.mData = mData;
		mInflater = LayoutInflater.from(context);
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.face_item, parent, false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.face_item);
		// Only the first char of each string is used. Its code becomes lowercase hex without
		// leading zeros, so a char U+E056 looks up a drawable named e056. An empty string would
		// throw here.
		iv.setImageResource(PXUtils.getDrawable(me, Integer.toHexString(mData.get(position).charAt(0))));
		return convertView;
	}
}
