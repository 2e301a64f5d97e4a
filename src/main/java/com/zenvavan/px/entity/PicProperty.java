/*
 * Picture width, height and byte size with plain accessors; LocalProperty extends it to add a
 * position.
 */
package com.zenvavan.px.entity;

/**
 * 图片信息：宽、高、文件大小(资源图片为-1)
 */
public class PicProperty {
	private int w;
	private int h;
	private long size;

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
