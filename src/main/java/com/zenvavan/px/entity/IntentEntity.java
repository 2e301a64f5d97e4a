/*
 * Wraps a HashMap so it can travel in an Intent as a Parcelable: writeToParcel writes the map and
 * CREATOR reads it back into a new instance. The map is kept by reference, so getMap returns the
 * same object the constructor received.
 */
package com.zenvavan.px.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 在 Activity 之间传递服务器返回的数据(HashMap)
 */
public class IntentEntity implements Parcelable {
	private HashMap<String, Object> map;

	public IntentEntity(HashMap<String, Object> map) {
		this.map = map;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every value must be a type that Parcel.writeValue can write; otherwise writing throws a
		// RuntimeException.
		dest.writeMap(map);
	}

	public static final Parcelable.Creator<IntentEntity> CREATOR = new Parcelable.Creator<IntentEntity>() {
		@SuppressWarnings("unchecked")
		@Override
		public IntentEntity createFromParcel(Parcel source) {
			// Reading uses this class's loader to restore nested values. The result is a new
			// HashMap, not the sender's instance.
			return new IntentEntity(source.readHashMap(IntentEntity.class.getClassLoader()));
		}

		@Override
		public IntentEntity[] newArray(int size) {
			return new IntentEntity[size];
		}
	};
}
