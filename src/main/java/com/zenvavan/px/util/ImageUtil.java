/*
 * Scales, rounds and recolors Bitmaps. Decoding from a file first reads only the bounds to pick a
 * power-of-two sample size, then decodes and scales exactly. The corner and color helpers draw the
 * source into a new ARGB_8888 bitmap through a Canvas and Paint.
 */
package com.zenvavan.px.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;

/**
 * 图片缩放、圆角、颜色处理
 */
public class ImageUtil {

	/** 视频缩略图的默认边长 */
	private static final int THUMB_SIZE = 240;

	/**
	 * 按最长边不超过maxSide读取图片文件，无法解码时返回null
	 */
	public static Bitmap zoomBitmap(String path, int maxSide) throws IOException {
		if (!new File(path).exists()) {
			throw new IOException("file not found: " + path);
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		int side = Math.max(op.outWidth, op.outHeight);
		int sample = 1;
		// Doubles the sample while halving again would still leave at least maxSide pixels. With a
		// 3000 px side and maxSide 700, 1500 and 750 pass and 375 fails, so the sample is 4 and
		// the decode is 750 px.
		while (side / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		op.inJustDecodeBounds = false;
		op.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, op);
		if (bitmap == null) {
			return null;
		}
		// The final exact scale runs on the subsampled bitmap, for example 750 down to 700.
		return zoomBitmap(bitmap, maxSide);
	}

	public static Bitmap zoomBitmap(Bitmap bitmap) {
		return zoomBitmap(bitmap, THUMB_SIZE);
	}

	/**
	 * 等比缩放，最长边为maxSide
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int maxSide) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// At the target size the same object is returned, not a new one, so recycling the result
		// recycles the input.
		if (Math.max(w, h) == maxSide) {
			return bitmap;
		}
		// Scale comes from the longer side, and each side is rounded and kept at least 1. For a
		// target of 240, 800x200 gives 240x60, and 1000x2 gives 240x1 rather than 0.
		float scale = (float) maxSide / Math.max(w, h);
		return zoomBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)));
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		return getRoundedCornerBitmap(bitmap, radius,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, Rect dst) {
		// Only dst's size is used; its position is ignored, and the whole source is stretched into
		// it. SRC_IN keeps source pixels only inside the rounded shape drawn first, which leaves
		// the corners transparent.
		Bitmap output = Bitmap.createBitmap(dst.width(), dst.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Rect rect = new Rect(0, 0, dst.width(), dst.height());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
				bitmap.getHeight()), rect, paint);
		return output;
	}

	public static Bitmap toGrayscale(Bitmap bitmap) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		return applyColorMatrix(bitmap, cm);
	}

	/**
	 * cm holds the 20 floats of a 4x5 color matrix, row by row.
	 */
	public static Bitmap colorManange(Bitmap bitmap, float[] cm) {
		return applyColorMatrix(bitmap, new ColorMatrix(cm));
	}

	private static Bitmap applyColorMatrix(Bitmap bitmap, ColorMatrix cm) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
