/*
 * Holder for a video clip's length in seconds, byte size, width and height. It declares these
 * fields itself rather than extending AudioProperty or PicProperty.
 */
package com.zenvavan.px.entity;

/**
 * 视频信息：时长(秒)、文件大小、宽、高
 */
public class VideoProperty {
	private int second;
	private long size;
	private int w;
	private int h;

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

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
}
