// Stand-in for the Tencent QQ open SDK's com.tencent.connect.auth.QQAuth: holds the QQ token of this app.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	private final QQToken token;

	private QQAuth(String appId) {
		token = new QQToken(appId);
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth(appId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public void setOpenId(Context context, String openId) {
		token.setOpenId(openId);
	}

	public void logout(Context context) {
		token.setOpenId(null);
	}
}
