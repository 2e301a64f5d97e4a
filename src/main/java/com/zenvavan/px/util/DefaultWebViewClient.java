/*
 * Handles navigation for a WebView so that each clicked link loads in the same view, but only
 * while the device is online; otherwise it shows an alert. It resets the given progress bar to
 * zero when a page starts, and when a load error happens offline it shows a toast instead of the
 * default error handling.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvavan.px.R;

public class DefaultWebViewClient extends  WebViewClient{
	private Activity context=null;
	private ProgressBar pb=null;
	/**
	 * Links with this prefix are never loaded into the view.
	 */
	private String prifixLeaf="showleafid:";
	public DefaultWebViewClient(Activity a,ProgressBar pb){
		this.context=a;
		this.pb=pb;
	}
		
	/**
	 * 所有链接跳转会走此方法
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Before loading, the settings are switched to UTF-8 with caching off. The method returns
		// true on every path, so the WebView never handles the URL on its own.
		if(PhoneUtils.isConnectInternet(context)){
			WebSettings webSettings = view.getSettings();
			webSettings.setDefaultTextEncodingName("UTF-8");
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			if(url!=null&&url.startsWith(prifixLeaf)){
				url.substring(prifixLeaf.length());
			}else{
				view.loadUrl(url);
			}}else{
			MessageBox.alert(context,context.getString(R.string.internet));
		}
		return true;
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		System.out.println("url:"+url);
		super.onPageFinished(view, url);
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Resets the bar only; nothing in this class raises the progress again.
		pb.setProgress(0);
		super.onPageStarted(view, url, favicon);
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		// When offline, the default error handling is skipped and a toast is shown instead.
		if(!PhoneUtils.isConnectInternet(context))
			MessageBox.toast(context, R.string.internet);
		else
		super.onReceivedError(view, errorCode, description, failingUrl);
	}	

}
