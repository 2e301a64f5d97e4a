/*
 * Adds longitude, latitude and a place name to the width, height and size inherited from
 * PicProperty, so one object carries both the picture fields and the coordinates.
 */
package com.zenvavan.px.entity;

/**
 * 位置信息：地图截图(宽、高、大小)加经纬度和地名
 */
public class LocalProperty extends PicProperty {
	private float longitude;
	private float latitude;
	private String name;

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
