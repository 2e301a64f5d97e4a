/*
 * Mirrors a WebView's load progress onto the given ProgressBar, which is hidden once loading
 * reaches 100, and onto the Activity's window progress.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class DefaultWebChromeClient extends WebChromeClient {
	private Activity context = null;
	private ProgressBar pb = null;

	public DefaultWebChromeClient(Activity a, ProgressBar pb) {
		this.context = a;
		this.pb = pb;
	}

	/**
	 * 页面加载进度
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		pb.setProgress(newProgress);
		pb.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		// Window progress runs from 0 to 10000, hence the factor of 100: for example, 45 percent
		// becomes 4500.
		context.setProgress(newProgress * 100);
		super.onProgressChanged(view, newProgress);
	}
}
