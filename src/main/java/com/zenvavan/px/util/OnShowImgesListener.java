/*
 * Callback that hands its implementer an array of image URL strings to show.
 */
package com.zenvavan.px.util;

public interface OnShowImgesListener {

	public void onShowImges(String[] urls);

}
