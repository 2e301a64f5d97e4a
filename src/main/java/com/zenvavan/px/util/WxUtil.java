/*
 * Builds a WeChat web page message from a URL, title, description and optional thumbnail. Each
 * call creates and registers a new API object, then sends the message to the given scene.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享(好友 scene=0 / 朋友圈 scene=1)
 */
public class WxUtil {
	public static final String APP_ID = "YOUR_WX_APP_ID";

	/** 微信缩略图上限 32K */
	private static final int THUMB_MAX = 32 * 1024;

	public Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public void shareByWXToSpace(Activity me, String url, String title,
			String description, Bitmap thumb, int scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(me, APP_ID, true);
		api.registerApp(APP_ID);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if (thumb != null) {
			msg.thumbData = toBytes(thumb);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Appending the current time gives each request its own transaction id.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	private byte[] toBytes(Bitmap bmp) {
		byte[] data;
		int quality = 90;
		// Compresses as JPEG at quality 90, then 80, 70 and so on until the bytes fit 32K or
		// quality 10 has been tried. The last attempt is returned even if it is still too large.
		do {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			data = out.toByteArray();
			quality -= 10;
		} while (data.length > THUMB_MAX && quality > 0);
		return data;
	}
}
