// Stand-in for the Tencent QQ open SDK's com.tencent.t.Weibo (Tencent Weibo): posts are not sent.
package com.tencent.t;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class Weibo {
	public Weibo(Context context, QQToken token) {
	}

	public void sendText(String content, IUiListener listener) {
		listener.onError(new UiError(-1, "分享未发送"));
	}

	public void sendPicText(String content, String picPath, IUiListener listener) {
		listener.onError(new UiError(-1, "分享未发送"));
	}
}
