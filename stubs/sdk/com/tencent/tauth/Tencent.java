// Stand-in for the Tencent QQ open SDK's com.tencent.tauth.Tencent: no QQ client, so sign-in answers not signed in (unless a test signed an account in) and Qzone shares are not sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
	private static final long EXPIRES_IN = 7776000;
	private static String signedInOpenId;
	private static String signedInAccessToken;
	private static String signedInNickname;

	private String openId;
	private String accessToken;
	private long expiresAt;

	public static void signInForTest(String openId, String accessToken, String nickname) {
		signedInOpenId = openId;
		signedInAccessToken = accessToken;
		signedInNickname = nickname;
	}

	public static String getSignedInNickname(String openId) {
		return signedInOpenId != null && signedInOpenId.equals(openId) ? signedInNickname : null;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * The QQ SDK starts the QQ client or a web page to authorize. This stub instead answers at
	 * once with the account from signInForTest, or with an error when none is set.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		if (signedInOpenId == null) {
			listener.onError(new UiError(-1, "未登录QQ"));
			return -1;
		}
		openId = signedInOpenId;
		accessToken = signedInAccessToken;
		expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("ret", 0);
		values.put("openid", openId);
		values.put("access_token", accessToken);
		values.put("expires_in", EXPIRES_IN);
		listener.onComplete(new JSONObject(values));
		return 0;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "分享未发送"));
	}
}
