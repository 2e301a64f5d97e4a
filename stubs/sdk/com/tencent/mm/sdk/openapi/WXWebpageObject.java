// Stand-in for WeChat's old SDK com.tencent.mm.sdk.openapi.WXWebpageObject.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
