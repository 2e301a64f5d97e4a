// Stand-in for the Tencent QQ open SDK's com.tencent.connect.auth.QQToken.
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;
	private String openId;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
