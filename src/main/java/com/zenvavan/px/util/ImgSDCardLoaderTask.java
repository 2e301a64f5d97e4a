/*
 * Loads a bitmap for a local path or a remote URL in the background and shows it in an ImageView.
 * doInBackground takes the file name from the first TaskParam. An existing local file is used as
 * it is; otherwise the image is downloaded once into the image cache, later runs reuse it, and
 * BitmapCache decodes the resulting path. onPostExecute applies the optional layout params and the
 * bitmap, then notifies the listener whether or not a bitmap was loaded.
 */
package com.zenvavan.px.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImgSDCardLoaderTask extends AsyncTask<TaskParam, Void, Bitmap> {
	protected ImageView imageView;
	private TaskParam param;
	private OnComplateImgLoad onComplateImgLoad;

	public void setOnComplateImgLoad(OnComplateImgLoad onComplateImgLoad) {
		this.onComplateImgLoad = onComplateImgLoad;
	}

	public ImgSDCardLoaderTask(ImageView imageView) {
		this.imageView = imageView;
	}

	protected Bitmap doInBackground(TaskParam... params) {
		param = params[0];

		return loadImageFile(param.getFilename());
	}

	protected String getImage(String url) throws IOException {

		String rtnFile = null;
		if (StringUtils.isBlank(url)) {
			return rtnFile;
		}
		File imgFile = new File(url);

		if (imgFile.exists()) {// 如果文件已经存在则不下载
			return imgFile.getAbsolutePath();
		}

		String fileName = PXUtils.getLocalFileName(url);
		// Question marks are stripped so a query string cannot appear in the cache file name:
		// "a.jpg?v2" becomes "a.jpgv2".
		if (fileName.contains("?")) {
			fileName = fileName.replaceAll("\\?", "");
		}

		fileName.split(".");

		imgFile = new File(ZenvavanContext.getImgCacheDir(),
				fileName);
		if (!imgFile.exists()) {
			URL picUrl = new URL(PXUtils.getUrl(url));  
			URLConnection conn = picUrl.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			ZenvavanContext.saveFileTo(is, imgFile);
		}
		rtnFile = imgFile.getAbsolutePath();

		return rtnFile;

	}

	protected Bitmap loadImageFile(String url) {
		Bitmap bitmap = null;

		InputStream is = null;
		try {
			String fn = getImage(url);
			bitmap = BitmapCache.getInstance().getBitmap(fn);

		} catch (Exception e) {

			// Any failure, whether in the download or the decode, is logged and yields null, which
			// onPostExecute passes to the listener.
			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);

			return null;

		} finally {

			if (is != null) {

				try {

					is.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

		}

		return bitmap;
	}

	/**
	 * Once we have our Bitmap, we check if we've been canceled, and if not we
	 * then set the Bitmap to our ImageView.
	 */
	protected void onPostExecute(Bitmap bitmap) {

		// A cancelled task never touches the view, and the listener then receives null.
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageView != null && bitmap != null) {

			if (param.getParams() != null) {
				imageView.setLayoutParams(param.getParams());
			}
			imageView.setImageBitmap(bitmap);
		}

		if (onComplateImgLoad != null) {
			onComplateImgLoad.onComplateLoad(bitmap);
		}

	};

	public interface OnComplateImgLoad {
		void onComplateLoad(Bitmap result);
	}

}
