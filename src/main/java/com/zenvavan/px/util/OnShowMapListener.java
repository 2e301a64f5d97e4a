/*
 * Callback that passes a single string key to the implementer to show a map.
 */
package com.zenvavan.px.util;

public interface OnShowMapListener {
	public void onShowMap(String key);
}
