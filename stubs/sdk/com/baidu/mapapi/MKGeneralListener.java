// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKGeneralListener (engine state callbacks).
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
