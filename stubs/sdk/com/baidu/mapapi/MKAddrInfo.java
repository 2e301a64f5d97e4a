// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKAddrInfo (reverse geocoding result).
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public MKGeocoderAddressComponent addressComponents;
}
