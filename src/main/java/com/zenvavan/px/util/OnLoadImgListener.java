/*
 * Lets an adapter ask its host to load a url into a row's ImageView.
 */
package com.zenvavan.px.util;

import android.widget.ImageView;

/**
 * 适配器请求宿主加载图片：params[0] 为默认图片资源id(Integer)
 */
public interface OnLoadImgListener {
	void onLoadImg(ImageView view, String url, int position, Object... params);
}
