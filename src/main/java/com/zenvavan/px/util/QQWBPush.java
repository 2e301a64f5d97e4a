/*
 * Posts a title, a link and an optional cached image to a Tencent microblog or to Qzone through
 * the Tencent SDK, showing SDK errors in an alert. share() first makes sure a QQ session exists:
 * with no QQLoginHelper.mQQAuth it either registers a linked QQ account or runs a binding login,
 * and showWeibo() posts once that completes; with a session it posts at once. shareQzone() builds
 * a request bundle that doShareToQzone() sends on a new thread. onActivityResult passes activity
 * results to the login helper if one was made, else to the Tencent instance.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class QQWBPush {
	private Activity me;
	/**
	 * Set only by share() when images is non-null; showWeibo() reads it only in that same case.
	 */
	private File file = null;
	private String title;
	Dialog dialog = null;
	private String site;
	private String fromUrl;
	private String images;
	private String titleUrl;
	private String summary;
	private String comment;
	Handler mHandler;
	private Tencent mTencent;
	private QQLoginHelper helper;
	/**
	 * Only stores the values; no login or network call happens until share() or shareQzone().
	 */
	public QQWBPush(Activity me, String comment, String title, String titleUrl, String summary, String images, String site, String fromUrl) {
		super();
		this.me = me;
		this.summary = summary;
		this.images = images;
		this.title = title;
		this.titleUrl = titleUrl;
		this.site = site;
		this.fromUrl = fromUrl;
		this.comment = comment;
	}
	public void push(){
		
	}
	public void share() {
		// The image is looked up in the local image cache by its derived file name, not downloaded
		// here.
		if(images != null){
		String filePath = PXUtils.getLocalFileName(images);
		File file = new File(ZenvavanContext.getImgCacheDir(), filePath);
		this.file = file;}
		// Authorisation callback: once the session is granted it goes straight on to posting.
		IUiListener listener = new IUiListener() {
			@Override
			public void onError(UiError e) {
				MessageBox.alert(me, e.errorMessage);
			}
			@Override
			public void onComplete(Object v) {
				showWeibo();
			}
			@Override
			public void onCancel() {
			}
		};
		// QQ微博初始化
		if(QQLoginHelper.mQQAuth == null){
			// A non-empty "user_qq" entry means a QQ account is already linked, so registering is
			// enough; otherwise a binding login runs.
			if(PXUtils.getUserInfo(me).get("user_qq") != null && !PXUtils.getUserInfo(me).get("user_qq").equals(""))
				QQLoginHelper.RegQQ(me, listener);
			else{
				// After binding it closes the class's dialog and posts, so the post waits for the
				// binding login.
				helper = new QQLoginHelper(me){
					@Override
					protected void afterBind() {
						dialog.dismiss();
						showWeibo();
					}
				};
				helper.binds = true;
				helper.login();
			}
		} else
			showWeibo();
		// Taken from QQLoginHelper after either branch, so onActivityResult has an instance to
		// forward to.
		mTencent = QQLoginHelper.mTencent;
	}
	private void showWeibo() {

		// Needs QQLoginHelper.mQQAuth set, which share() checks or obtains before any call reaches
		// here.
		Weibo mWeibo = new Weibo(me,QQLoginHelper.mQQAuth.getQQToken() );
		IUiListener listener = new IUiListener() {
			@Override
			public void onError(UiError e) {
				MessageBox.alert(me, e.errorMessage);
			}
			@Override
			public void onComplete(Object v) {
				MessageBox.toast(me, "分享成功");
			}
			@Override
			public void onCancel() {
				
			}
		};
		// The text is title and titleUrl joined by one space, so title "Hello" and titleUrl "u"
		// give "Hello u".
		if(images != null)
			mWeibo.sendPicText(title+" "+titleUrl, file.getPath(), listener);
		else mWeibo.sendText(title+" "+titleUrl, listener);
	}
	
	public void shareQzone() {
	 
		final Bundle params = new Bundle();
		int shareType = 1;
		params.putInt("req_type", shareType);
		params.putString("title", title);
		// The "summary" key gets the comment value, not the summary field.
		params.putString("summary", comment);
		params.putString("targetUrl", titleUrl);
		// Always put in the bundle; it stays empty when images is null.
		ArrayList<String> imageUrls=new ArrayList<String>();
		if(images != null){
		String filePath = PXUtils.getLocalFileName(images);
		File file = new File(ZenvavanContext.getImgCacheDir(), filePath);
		imageUrls.add(file.getPath());}
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);
	}

		private void doShareToQzone(final Bundle params) {
		// A new Tencent instance is made on each call and kept in mTencent for onActivityResult.
		final Tencent tencent = mTencent = Tencent.createInstance(QQLoginHelper.mAppid, me);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQzone(me, params, new IUiListener() {
					@Override
					public void onCancel() {
						System.out.println(123);
						
					}
					@Override
					public void onError(UiError e) {
						MessageBox.alert(me, e.errorMessage);
					}
					@Override
					public void onComplete(Object response) {
						MessageBox.toast(me,response.toString());
					}
				});
			}
		}).start();
	}
		public void onActivityResult(int requestCode, int resultCode,
				Intent data)
		{
			// helper is non-null only after share() took the binding-login branch.
			if(helper != null){
				
				helper.onActivityResult(requestCode, resultCode, data);
			}else
			mTencent.onActivityResult(requestCode, resultCode, data);
			
		}	
}
