// Stand-in for the Tencent QQ open SDK's com.tencent.connect.UserInfo: answers only for the account a test signed in.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * getUserInfo calls back before returning, whereas the SDK fetches the profile asynchronously over
 * the network.
 */
public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQAuth auth, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		String nickname = Tencent.getSignedInNickname(token.getOpenId());
		if (nickname == null) {
			listener.onError(new UiError(-1, "未登录QQ"));
			return;
		}
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("ret", 0);
		values.put("nickname", nickname);
		values.put("figureurl_qq_2", "http://qzapp.qlogo.example/qzapp/" + token.getAppId() + "/" + token.getOpenId() + "/100");
		listener.onComplete(new JSONObject(values));
	}
}
