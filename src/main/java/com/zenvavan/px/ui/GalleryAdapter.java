/*
 * Shows full-screen images for an array of URLs, each displayed only once its file exists locally.
 * getView builds a fresh ImageView on every call instead of reusing convertView, resolves the file
 * through getLocalFile, and decodes it via BitmapCache. setSlideListener reaches into the hosting
 * Activity for the gallery view, so the context must be an Activity whose content view is already
 * set.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvavan.px.R;
import com.zenvavan.px.util.BitmapCache;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.ZenvavanContext;

import java.io.File;

/**
 * 大图浏览：显示已下载到本地缓存的图片(宿主负责下载后刷新)
 */
public class GalleryAdapter extends BaseAdapter {
	private Context me;
	private String[] urls;

	public GalleryAdapter(Context context, String[] urls) {
		this.me = context;
		this.urls = urls;
	}

	public void setSlideListener(final SlideListener slideListener) {
		// 翻到哪一张(选中项变化)时通知宿主
		((AdapterView<?>) ((Activity) me).findViewById(R.id.gallery)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> gallery, View view, int position, long id) {
				slideListener.slided(position, view);
			}

			@Override
			public void onNothingSelected(AdapterView<?> gallery) {
			}
		});
	}

	@Override
	public int getCount() {
		return urls == null ? 0 : urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = new ImageView(me);
		iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		File file = getLocalFile(urls[position]);
		// A missing file leaves the cell empty, with no placeholder image.
		if (file.exists()) {
			iv.setImageBitmap(BitmapCache.getInstance().getBitmap(file.getAbsolutePath()));
		}
		return iv;
	}

	// 与 ImgSDCardLoaderTask 的缓存位置一致
	private File getLocalFile(String url) {
		// A URL that is already an existing local path is used as is. Otherwise the name from
		// PXUtils.getLocalFileName is looked up in the image cache directory.
		File file = new File(url);
		if (file.exists()) {
			return file;
		}
		// The backslash escape is needed because ? is a regex quantifier; every question mark is
		// removed from the derived name.
		return new File(ZenvavanContext.getImgCacheDir(), PXUtils.getLocalFileName(url).replaceAll("\\?", ""));
	}

	public static interface SlideListener {
		public void slided(int position, View v);
	}
}
