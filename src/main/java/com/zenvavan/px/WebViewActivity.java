/*
 * Opens the address from the "url" extra in a WebView and carries over the app's session cookie
 * from PhoneUtils so the page shares that session. Before loading, it writes the cookie into the
 * WebView cookie store and syncs it. Relative addresses are resolved through PXUtils.getUrl. The
 * progress bar is handed to both client classes for load feedback. Toolbar buttons reload the page
 * or step back through history, and close the screen when there is no history.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

public class WebViewActivity extends BaseActivity
{

    /**
     * Passes the target under the "url" key that onCreate reads.
     */
    public static void show(Activity activity, String url)
    {
        Intent i = new Intent();
        i.setClass(activity, WebViewActivity.class);
        i.putExtra("url", url);
        activity.startActivity(i);
    }

    private WebView wv = null;

    private ProgressBar pb = null;

    AlertDialog.Builder exitDialog = null;

    String url;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Both window features are requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        url = getIntent().getStringExtra("url");
        // cookie
        CookieSyncManager.createInstance(this);
        Cookie sessionCookie = PhoneUtils.cookie;
        CookieManager cookieManager = CookieManager.getInstance();
        if (sessionCookie != null)
        {
            // Builds "name=value;domain=d" from the stored cookie. For name n, value v and domain
            // d, that gives "n=v;domain=d". It is registered against the url exactly as passed in.
            String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + ";" + "domain=" + sessionCookie.getDomain();
            cookieManager.setCookie(url, cookieString);
            CookieSyncManager.getInstance().sync();
            // the session value itself is not logged
            Log.i("web_jsessionid", sessionCookie.getName() + ";domain=" + sessionCookie.getDomain());
        }

        setProgressBarVisibility(true);
        if (StringUtils.isNotBlank(url) && !url.startsWith("http") && !url.startsWith("file:///android_asset/"))
        {
            url = PXUtils.getUrl(url);
        }
        setContentView(R.layout.webview);
        wv = (WebView) findViewById(R.id.webView1);
        pb = (ProgressBar) findViewById(R.id.progressBar1);
        // The maximum of 100 matches the 0 to 100 range that WebView reports for load progress.
        pb.setMax(100);
        initWebView(wv);
        initExit();

        findViewById(R.id.common_reflash).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                wv.reload();
            }
        });

        findViewById(R.id.common_canel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Back navigates inside the page history first and finishes the activity only when
                // there is nothing to go back to.
                if (wv.canGoBack())
                {
                    wv.goBack();
                }
                else
                {
                    finish();
                }
            }
        });

    }

    /**
     * Clears the cache and history so each opening starts fresh. The load is issued last, after
     * both clients are attached, so they observe the first page load.
     */
    private void initWebView(WebView mWebView)
    {
        wv.clearCache(true);
        wv.clearHistory();
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.requestFocus();
        mWebView.setWebViewClient(new DefaultWebViewClient(this, pb));
        mWebView.setWebChromeClient(new DefaultWebChromeClient(this, pb));
        mWebView.loadUrl(url);
    }

    /**
     * Prepares a non-cancelable confirmation whose positive button finishes the activity and whose
     * negative button does nothing.
     */
    private void initExit()
    {
        exitDialog = new AlertDialog.Builder(this);
        exitDialog.setMessage(R.string.exit_info);
        exitDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        exitDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        exitDialog.setCancelable(false);
        exitDialog.create();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Flushes WebView cookies to storage when leaving the screen. onResume stops the periodic
        // sync.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CookieSyncManager.getInstance().stopSync();
    }
}
