/*
 * Base class for map-backed list adapters. It holds the row list, the inflater and two optional
 * callbacks that subclasses read in getView, and it reports the row count. Each subclass supplies
 * getView.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.zenvavan.px.util.OnItemSubjectClickListener;
import com.zenvavan.px.util.OnLoadImgListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 以 ArrayList<HashMap> 为数据的列表适配器的公共部分：数据、inflater、行内子项点击与图片加载回调
 */
public abstract class MapListAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected ArrayList<HashMap<String, Object>> mData;
	protected OnItemSubjectClickListener onItemSubjectClickListener;
	protected OnLoadImgListener onLoadImgListener;

	public MapListAdapter(Context context, ArrayList<HashMap<String, Object>> mData) {
		this.mData = mData;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * This only swaps the reference, so the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setData(ArrayList<HashMap<String, Object>> mData) {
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
		// A null list counts as empty, so an adapter can be created before its data arrives.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed here; subclasses read mData by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
