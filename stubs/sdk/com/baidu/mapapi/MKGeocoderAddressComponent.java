// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKGeocoderAddressComponent (parts of a found address).
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
	public String district;
	public String street;
}
