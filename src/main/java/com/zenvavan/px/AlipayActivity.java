/*
 * Displays a web page inside a WebView, usually a payment page given the exit prompt, for the URL
 * passed in the launching intent. Before loading, onCreate copies the session cookie held in
 * PhoneUtils.cookie into the WebView cookie store and passes URLs that are not http or
 * bundled-asset URLs through PXUtils.getUrl. The page's scripts can close the screen through the
 * "phoneTool" bridge. Leaving through the cancel button or the back key goes through a
 * confirmation dialog.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenvavan.px.util.DefaultWebChromeClient;
import com.zenvavan.px.util.DefaultWebViewClient;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import org.apache.http.cookie.Cookie;

public class AlipayActivity extends BaseActivity implements View.OnClickListener {
	private WebView wv = null;
	private ProgressBar pb = null;
	String url;
	private AlipayActivity me = this;

	/**
	 * Puts the target address under the "url" extra, which onCreate reads back.
	 */
	public static void show(Activity activity, String url) {
		Intent intent = new Intent();
		intent.setClass(activity, AlipayActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView further down, or Android throws.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		url = getIntent().getStringExtra("url");

		CookieSyncManager.createInstance(this);
		Cookie sessionCookie = PhoneUtils.cookie;
		CookieManager cookieManager = CookieManager.getInstance();
		if (sessionCookie != null) {
			// Builds a single Set-Cookie style string; a cookie A with value 1 and domain d gives
			// "A=1;domain=d".
			String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + ";domain=" + sessionCookie.getDomain();
			cookieManager.setCookie(url, cookieString);
			CookieSyncManager.getInstance().sync();
			Log.i("web_jsessionid", cookieString);
		}

		this.setProgressBarVisibility(true);
		// Blank URLs, URLs starting with "http" and bundled asset URLs are used unchanged;
		// anything else, such as a bare path, goes through PXUtils.getUrl.
		if (StringUtils.isNotBlank(url) && !url.startsWith("http")) {
			if (!url.startsWith("file:///android_asset/")) {
				url = PXUtils.getUrl(url);
			}
		}

		setContentView(R.layout.alipay);
		wv = (WebView) findViewById(R.id.webView1);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setMax(100);
		initWebView(wv);
		findViewById(R.id.common_canel).setOnClickListener(this);
		findViewById(R.id.common_reflash).setOnClickListener(this);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView mWebView) {
		this.wv.clearCache(true);
		this.wv.clearHistory();

		// 显示放大丶缩小图标
		this.wv.getSettings().setBuiltInZoomControls(true);

		// 支援JS
		this.wv.getSettings().setJavaScriptEnabled(true);
		this.wv.requestFocus();

		// Both clients receive the same progress bar, so page events and load progress drive one
		// indicator.
		mWebView.setWebViewClient(new DefaultWebViewClient(this, pb));
		mWebView.setWebChromeClient(new DefaultWebChromeClient(this, pb));
		mWebView.loadUrl(url);
		// Page JavaScript reaches WebViewTool under the name "phoneTool", so phoneTool.close()
		// finishes this activity.
		mWebView.addJavascriptInterface(new WebViewTool(), "phoneTool");
	}

	class WebViewTool {

		public void close() {
			me.finish();
		}

	}

	/**
	 * Only the positive button finishes the activity; cancel does nothing, and
	 * setCancelable(false) stops a tap outside or the back key from dismissing the dialog.
	 */
	private void initExit() {
		AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
		exitDialog.setMessage("是否确定退出支付程序？");
		exitDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				me.finish();
			}
		});
		exitDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		exitDialog.setCancelable(false);
		exitDialog.create();
		exitDialog.show();
	}

	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	};

	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().stopSync();
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_canel:
			initExit();
			break;
		case R.id.common_reflash:
			wv.reload();
			break;
		}
	}
	
	/**
	 * Only the first back-key press-down, with repeat count 0, is consumed and opens the exit
	 * prompt. Key releases, auto-repeats and other keys go to the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b = false;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0){
			initExit();
			b=true;
		}else{
			b=super.dispatchKeyEvent(event);
		}
		return b;
	}
}
