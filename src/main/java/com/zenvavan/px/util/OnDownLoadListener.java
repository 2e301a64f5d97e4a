package com.zenvavan.px.util;

import android.view.View;

import java.io.File;

/**
 * 适配器请求宿主把 url 下载到 saveDir
 */
public interface OnDownLoadListener {
	void onDownload(View v, File saveDir, String url);
}
