/*
 * Application subclass that builds process-wide state in onCreate: a static self-reference, one
 * shared HttpClient, and a BMapManager started with a listener that toasts on map errors. It also
 * keeps the screen size and scale, which other code sets and reads.
 */
package com.zenvavan.px;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.zenvavan.px.util.MessageBox;

import java.net.ProxySelector;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 应用入口：共享的 HttpClient(保持会话 cookie)、百度地图管理器、屏幕尺寸
 */
public class PXApplication extends Application {
	/**
	 * Set in onCreate, so getInstence returns null before the application object has been created.
	 */
	private static PXApplication instance;

	/** 百度地图 Key */
	public String mStrKey = "YOUR_BAIDU_MAP_KEY";
	public BMapManager mBMapMan = null;

	/**
	 * One client for the whole process, so all requests share its cookie store.
	 */
	private DefaultHttpClient httpClient;
	private int[] displyer;
	private float scale;

	public static PXApplication getInstence() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		httpClient = createHttpClient();
		mBMapMan = new BMapManager(this);
		// The listener receives the map SDK's network and permission callbacks.
		mBMapMan.init(mStrKey, new MyGeneralListener());
	}

	private static DefaultHttpClient createHttpClient() {
		// Uses HTTP/1.1 with UTF-8 as the default content charset, plain sockets on port 80 and
		// the library's default SSL factory on 443.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// ThreadSafeClientConnManager pools connections, so this one client can serve requests
		// from several threads at once.
		DefaultHttpClient client = new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, registry), params);
		// 按系统代理设置选择路由
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client
				.getConnectionManager().getSchemeRegistry(), ProxySelector
				.getDefault()));
		return client;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Null until setDisplyer is called; nothing in this class fills it.
	 */
	public int[] getDisplyer() {
		return displyer;
	}

	public void setDisplyer(int[] displyer) {
		this.displyer = displyer;
	}

	/**
	 * 0 until setScale is called.
	 */
	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			MessageBox.toast(instance, "您的网络出错啦！");
		}

		@Override
		public void onGetPermissionState(int iError) {
			MessageBox.toast(instance, "请输入正确的地图授权Key！");
		}
	}
}
