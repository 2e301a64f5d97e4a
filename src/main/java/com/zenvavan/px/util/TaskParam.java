/*
 * Carries the file name of an image to a loading task, which reads it through getFilename.
 */
package com.zenvavan.px.util;

import android.view.ViewGroup;

/**
 * 图片加载任务参数
 */
public class TaskParam {
	private String filename;
	private ViewGroup.LayoutParams params;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public ViewGroup.LayoutParams getParams() {
		return params;
	}
}
