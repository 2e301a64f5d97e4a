/*
 * Decodes the image in the parent task, then sets it on the list row whose tag still equals
 * position plus filename. A recycled row now showing other data keeps its own image.
 */
package com.zenvavan.px.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * 列表行图片加载：按 tag(position+url) 找到仍显示该图片的行再设置，避免复用行串图
 */
public class ListImageLoaderTask extends ImgSDCardLoaderTask {
	private ListView listView;
	private int position;
	private int defaultResId;
	private String filename;

	public ListImageLoaderTask(ListView listView, int position, int defaultResId) {
		super(null);
		this.listView = listView;
		this.position = position;
		this.defaultResId = defaultResId;
	}

	@Override
	protected Bitmap doInBackground(TaskParam... params) {
		// Kept so that onPostExecute can rebuild the row's tag.
		filename = params[0].getFilename();
		return super.doInBackground(params);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		View view = listView.findViewWithTag(position + filename);
		if (!(view instanceof ImageView)) {
			return;
		}
		// A null or cancelled result shows the default resource only when defaultResId is
		// positive; otherwise the view is left as it was.
		if (bitmap != null && !isCancelled()) {
			((ImageView) view).setImageBitmap(bitmap);
		} else if (defaultResId > 0) {
			((ImageView) view).setImageResource(defaultResId);
		}
	}
}
