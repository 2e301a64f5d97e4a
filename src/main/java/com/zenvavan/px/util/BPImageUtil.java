/*
 * Applies per-pixel filters to a bitmap. Each filter reads all pixels into an int array, changes
 * the color channels while keeping alpha, and builds a new ARGB_8888 bitmap through create,
 * leaving the input bitmap unchanged.
 */
package com.zenvavan.px.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 像素滤镜：底片、浮雕、光照
 */
public class BPImageUtil {

	/** 底片 */
	public static Bitmap film(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// Each color channel is inverted, so red 200 becomes 55.
			int c = pixels[i];
			pixels[i] = Color.argb(Color.alpha(c), 255 - Color.red(c),
					255 - Color.green(c), 255 - Color.blue(c));
		}
		return create(pixels, w, h);
	}

	/** 浮雕：与右下相邻像素的差值加127 */
	public static Bitmap emboss(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		int[] out = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = pixels[y * w + x];
				// The neighbor index is capped at the last row and column, so edge pixels compare
				// with themselves and come out gray, with every channel at 127.
				int n = pixels[Math.min(y + 1, h - 1) * w + Math.min(x + 1, w - 1)];
				out[y * w + x] = Color.argb(Color.alpha(c),
						clamp(Color.red(c) - Color.red(n) + 127),
						clamp(Color.green(c) - Color.green(n) + 127),
						clamp(Color.blue(c) - Color.blue(n) + 127));
			}
		}
		return create(out, w, h);
	}

	/** 光照：以(cx,cy)为中心、半径为短边一半的圆内按距离增亮 */
	public static Bitmap sunshine(Bitmap bmp, int cx, int cy) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		// If either side is under 2 pixels, the radius is 0, no pixel passes d < radius, and the
		// image is copied unchanged. The boost falls linearly: 150 at the center, and 75 at half
		// the radius, for example at distance 50 of 100.
		int radius = Math.min(w, h) / 2;
		final float strength = 150f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double d = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
				if (d < radius) {
					int add = (int) (strength * (1.0 - d / radius));
					int c = pixels[y * w + x];
					pixels[y * w + x] = Color.argb(Color.alpha(c),
							clamp(Color.red(c) + add), clamp(Color.green(c) + add),
							clamp(Color.blue(c) + add));
				}
			}
		}
		return create(pixels, w, h);
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	private static Bitmap create(int[] pixels, int w, int h) {
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}
}
