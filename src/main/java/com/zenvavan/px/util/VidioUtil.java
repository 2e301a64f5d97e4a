package com.zenvavan.px.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

/** 视屏辅助类 **/
public class VidioUtil {

	private static VidioUtil instance = new VidioUtil();

	private VidioUtil() {

	}

	public static VidioUtil getInstance() {
		if (instance == null) {
			instance = new VidioUtil();
		}
		return instance;
	}

	/**
	 * 获取视频的缩略图：通过MediaMetadataRetriever取一帧，再用ImageUtil.zoomBitmap缩放。
	 * width、height、kind 目前未使用。
	 * 
	 * @param videoPath
	 *            视频的路径
	 * @return 缩放后的视频缩略图，读取失败时为null
	 */
	
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			bitmap = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
			// Assume this is a corrupt video file
		} catch (RuntimeException ex) {
			// Assume this is a corrupt video file.
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				// Ignore failures while cleaning up.
			}
		}
		if (bitmap == null){
			return null;
		}else{
			bitmap = ImageUtil.zoomBitmap(bitmap);
		}
		return bitmap;
	}

	/**
	 * 获取视频的缩略图，kind 使用 MICRO_KIND。
	 * 
	 * @param videoPath
	 *            视频的路径
	 * @return 缩放后的视频缩略图，读取失败时为null
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width,
			int height) {
		return getVideoThumbnail(videoPath, width, height,
				MediaStore.Video.Thumbnails.MICRO_KIND);
	}
}
