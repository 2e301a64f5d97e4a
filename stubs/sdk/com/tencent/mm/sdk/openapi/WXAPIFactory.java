// Stand-in for WeChat's old SDK com.tencent.mm.sdk.openapi.WXAPIFactory: WeChat is not installed, nothing is sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}
		};
	}
}
