// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKSearchListener (only the address callback is used).
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetAddrResult(MKAddrInfo result, int iError);
}
