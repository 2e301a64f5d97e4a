/*
 * Plain holder for a voice clip's length in seconds and its file size, with getters and setters
 * only.
 */
package com.zenvavan.px.entity;

/**
 * 语音信息：时长(秒)、文件大小
 */
public class AudioProperty {
	private int second;
	private long size;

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
}
