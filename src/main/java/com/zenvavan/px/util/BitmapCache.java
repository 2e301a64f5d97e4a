/*
 * Keeps one shared table that maps keys (file paths, URLs, or "#" plus a resource id) to soft
 * references to Bitmaps. Each getter looks up its key first and uses the bitmap if it is still
 * alive. If the key is missing, or its bitmap has been collected, the getter decodes the image
 * again and stores it through addCacheBitmap. Collected references reach refQueue, and cleanCache
 * uses that queue to drop their keys whenever an entry is added or cleared.
 */
package com.zenvavan.px.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class BitmapCache {

	private static BitmapCache cache = new BitmapCache();

	// 存放缓存的hash表
	private Hashtable<String, BtimapRef> bitmapRefs = new Hashtable<String, BtimapRef>();

	/**
	 * The garbage collector enqueues each BtimapRef here once its bitmap is cleared, which lets
	 * cleanCache find the stale keys without scanning the table.
	 */
	private ReferenceQueue<Bitmap> refQueue = new ReferenceQueue<Bitmap>();

	public static BitmapCache getInstance() {
		return cache;
	}

	private BitmapCache() {
	}

	public Bitmap getDefBmp() {
		return null;
	}

	/**
	 * Keeps its key so that cleanCache can map an enqueued reference back to its table entry.
	 */
	private class BtimapRef extends SoftReference<Bitmap> {
		private String _key = "";

		public BtimapRef(Bitmap bmp, ReferenceQueue<Bitmap> queue, String key) {
			super(bmp, queue);
			_key = key;
		}
	}

	/**
	 * An existing entry under the same key is replaced. A null bmp from a failed decode is still
	 * stored, and because its reference reads back as null, the next lookup reloads the image.
	 */
	public void addCacheBitmap(Bitmap bmp, String key) {
		cleanCache();// 清除垃圾引用

		BtimapRef ref = new BtimapRef(bmp, refQueue, key);
		bitmapRefs.put(key, ref);
	}

	/**
	 * 从本地图获取图片
	 * 
	 * @param filename
	 * @return
	 */
	public Bitmap getBitmap(String filename) {
		Bitmap bitmapImage = null;
		// 缓存中是否有该图片
		if (!StringUtils.isEmpty(filename)) {
			// A present entry whose bitmap has been collected yields null here, which sends
			// control to the reload below.
			if (bitmapRefs.containsKey(filename)) {
				BtimapRef ref = bitmapRefs.get(filename);
				bitmapImage = ref.get();
			}

			// 如果该图片已经被回收，则重新加载图片
			if (bitmapImage == null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, so memory is
				// halved but alpha is lost.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;// 设置图片格式
				// inPurgeable lets the system free the pixel memory and decode it again when
				// needed; inInputShareable lets it keep a reference to the input instead of
				// copying it.
				opt.inPurgeable = true;
				opt.inInputShareable = true;

				BufferedInputStream inStream;
				try {
					inStream = new BufferedInputStream(new FileInputStream(
							filename));
					bitmapImage = BitmapFactory.decodeStream(inStream, null,
							opt);
					inStream.close();
					addCacheBitmap(bitmapImage, filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmapImage;
	}

	/**
	 * 从网络获取图片
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getHTTPBitmap(String url) {
		Bitmap bitmapImage = null;
		// 缓存中是否有该图片
		if (!StringUtils.isEmpty(url)) {
			if (bitmapRefs.containsKey(url)) {
				BtimapRef ref = bitmapRefs.get(url);
				bitmapImage = ref.get();
			}

			// 如果该图片已经被回收，则重新加载图片
			if (bitmapImage == null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;// 设置图片格式
				opt.inPurgeable = true;
				opt.inInputShareable = true;

				try {
					// The cache key is the raw url string, while the request goes to the address
					// that PXUtils.getUrl builds from it.
					URL picUrl = new URL(PXUtils.getUrl(url));
					URLConnection conn = picUrl.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream inStream = new BufferedInputStream(is);
					bitmapImage = BitmapFactory.decodeStream(inStream, null,
							opt);
					inStream.close();
					addCacheBitmap(bitmapImage, url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmapImage;
	}

	public Bitmap get1024Bmp(String filename) {
		Bitmap bitmapImage = null;
		// 缓存中是否有该图片
		if (StringUtils.isEmpty(filename)) {
			return null;
		}
		if (bitmapRefs.containsKey(filename)) {
			BtimapRef ref = bitmapRefs.get(filename);
			bitmapImage = ref.get();
		}
		// 如果该图片已经被回收，则重新加载图片
		if (bitmapImage == null) {

			try {
				// Scaled through ImageUtil.zoomBitmap with a limit of 1024 and cached under the
				// plain filename.
				bitmapImage = ImageUtil.zoomBitmap(filename, 1024);
				addCacheBitmap(bitmapImage, filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmapImage;

	}

	public Bitmap getBitmapById(Context context, int id) {
		Bitmap bitmapImage = null;
		// Zero is rejected before any lookup, because Android never assigns 0 as a valid resource
		// id.
		if (id == 0) {
			return null;
		}
		// 缓存中是否有该图片
		if (bitmapRefs.containsKey("#" + id)) {
			BtimapRef ref = bitmapRefs.get("#" + id);
			bitmapImage = ref.get();
		}

		// 如果该图片已经被回收，则重新加载图片
		if (bitmapImage == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), id);
			if (bitmap != null) {
				// Rounds the decoded bitmap's corners with a radius of 6 before caching it.
				bitmapImage = ImageUtil.getRoundedCornerBitmap(bitmap, 6);
				addCacheBitmap(bitmapImage, "#" + id);
			}
		}
		return bitmapImage;
	}

	public Bitmap getFaceById(Context context, int id) {
		Bitmap bitmapImage = null;
		if (id == 0) {
			return null;
		}
		// 缓存中是否有该图片
		if (bitmapRefs.containsKey("#" + id)) {
			BtimapRef ref = bitmapRefs.get("#" + id);
			bitmapImage = ref.get();
		}

		// 如果该图片已经被回收，则重新加载图片
		if (bitmapImage == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), id);
			if (bitmap != null) {
				// Scales the decoded resource to 20 dp, converted to pixels for this device's
				// screen density.
				bitmapImage = ImageUtil.zoomBitmap(bitmap,
						PhoneUtils.DpToPix(context, 20));
				addCacheBitmap(bitmapImage, "#" + id);
			}
		}
		return bitmapImage;
	}

	// 清除已被回收的引用
	private void cleanCache() {
		BtimapRef ref = null;
		// poll does not block, so this loop drains only the references already queued and then
		// returns.
		while ((ref = (BtimapRef) refQueue.poll()) != null) {
			bitmapRefs.remove(ref._key);
		}
	}

	public void clearCache(String fileName) {
		cleanCache();// 清除垃圾引用

		bitmapRefs.remove(fileName);
	}

	// 清除所有缓存
	public void clearAllCache() {
		// Drops every entry, but a bitmap stays in memory as long as any caller still holds it.
		bitmapRefs.clear();
	}
}
