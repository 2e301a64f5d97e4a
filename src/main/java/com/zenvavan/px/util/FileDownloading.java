/*
 * Downloads one file over HTTP into a target directory, resuming from a partial copy in the
 * download cache, and can show a full-screen popup with a progress bar and a cancel button. start
 * builds the popup and runs the LoadVedio task. The task's background work calls saveFileTo, which
 * posts byte counts through the handler field so the callback and the popup see progress. Once the
 * full length is written, the cached copy is moved into the target directory and the final path
 * goes to the OnComplationLoading listener. The stop and size fields are shared between the task,
 * the cancel button and the handler.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavan.px.R;
import com.zenvavan.px.http.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class FileDownloading {
	private Activity context;
	private File savePath;
	private PopupWindow pop;
	private LayoutInflater mInflater;
	private ViewGroup view;
	private TextView loading;
	private ProgressBar pb;
	private boolean stop = false;
	private View parent;
	private boolean isPopProgress = true;// 是否显示进度提示
	private int size = 0;

	public void setOnComplationLoading(OnComplationLoading onComplationLoading) {
		this.onComplationLoading = onComplationLoading;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public FileDownloading(Activity context, View parent, File savePath) {
		this.context = context;
		this.savePath = savePath;
		this.parent = parent;
	}

	public FileDownloading(Activity context, View parent, File savePath,
			boolean isPopProgress) {
		this(context, parent, savePath);
		this.isPopProgress = isPopProgress;
	}

	/**
	 * params[0] is the URL, and an optional params[1] overrides the saved file name. Resetting
	 * stop and size lets one instance be started again.
	 */
	public void start(String... params) {
		this.stop = false;
		size = 0;
		initView();
		new LoadVedio().execute(params);

	}

	private void initView() {
		if (this.isPopProgress) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (ViewGroup) mInflater.inflate(R.layout.file_downloading,
					null);
			loading = (TextView) view.findViewById(R.id.loading);
			pb = (ProgressBar) view.findViewById(R.id.loading_progress);
			pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			pop.setFocusable(true);
			showAtLocation(parent);
			view.findViewById(R.id.cancel).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							pop.dismiss();
							stop = true;
							if (onComplationLoading != null) {
								onComplationLoading.onCancel();
							}
						}

					});
		}

	}

	/**
	 * Appends the stream to destFile starting at loadedSize and posts the running byte count after
	 * each chunk of at most 1024 bytes. It returns true only if the loop was not stopped and the
	 * count equals size: 400 cached bytes plus 600 read gives 1000 against an expected 1000. Only
	 * then is the file copied into savePath under its own name and the cached copy deleted.
	 */
	public boolean saveFileTo(InputStream src, File destFile, int size, long loadedSize)
			throws IOException {
		if (this.isPopProgress) {
			pb.setMax(size / 1024);
		}
		this.size = size / 1024;
		RandomAccessFile fos = new RandomAccessFile(destFile, "rw");
		byte[] buf = new byte[1024];
		int readLen;
		long count = loadedSize;
		fos.seek(count);
		while (!stop && (readLen = src.read(buf)) != -1) {
			fos.write(buf, 0, readLen);
			count += readLen;
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putLong("loading", count);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		fos.close();
		src.close();
		boolean rt = true;
		if (stop || count != size) {
			rt = false;
		} else {
			String fileName = destFile.getAbsolutePath();
			File imgFile = new File(savePath, fileName.substring(fileName
					.lastIndexOf("/")));
			File srcFile = new File(fileName);
			ZenvavanContext.copyFileTo(srcFile, imgFile);
			srcFile.delete();
		}
		return rt;
	}

	/**
	 * Canonical paths resolve ".." segments first. The appended separator keeps a sibling such as
	 * /data/img2 from matching the base /data/img. A null dir falls back to the current directory.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = (dir == null ? new File("") : dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void showAtLocation(View v) {
		if (this.isPopProgress) {
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(true);
			pop.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * onDownloaded gets the local path and whether the file was already present. progress gets the
	 * bytes written and the total in KB. onCancel runs when the popup's cancel button is pressed.
	 */
	public interface OnComplationLoading {
		void onDownloaded(String result, boolean isoldfile);

		void progress(long loading, long total);
		
		void onCancel();
	}

	private OnComplationLoading onComplationLoading;

	class LoadVedio extends AsyncTask<String, Void, String> {
		private boolean isExists = true;

		protected String doInBackground(String... params) {
			String image = null;
			String url = params[0];
			String fileName = null;
			if (params.length > 1) {// 自定义保存文件名称
				fileName = params[1];
			}
			try {
				image = getImage(url, fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return image;
		}

		/**
		 * fileName defaults to the URL's last segment including its slash, e.g. "/clip.mp4", which
		 * new File still places under savePath. A path that escapes savePath gives null, and a
		 * target that already exists is returned without any network access.
		 */
		private String getImage(String url, String fileName) throws IOException {
			String rtnFile = null;
			if (StringUtils.isBlank(url)) {
				return rtnFile;
			}
			if(StringUtils.isBlank(fileName)){
				fileName = url.substring((url.lastIndexOf("/")));
			}
			File imgFile = new File(savePath, fileName);
			if (!isInsideDir(savePath, imgFile)) {
				return rtnFile;
			}
			if (imgFile.exists()) {
				return imgFile.getAbsolutePath();
			}
			isExists = false;
			File loaded = new File(ZenvavanContext.getDownloadCacheDir(), fileName);
			long loadedSize = loaded.exists()?loaded.length():0;
				HttpClient client = Request.getInstence().getHttpClient();
				HttpUriRequest request = null;
				try {
					request = new HttpGet(PXUtils.getUrl(url));
					request.setHeader("Range", "bytes="+loadedSize+"-");
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						// A ranged response reports only the remaining bytes, so the cached length
						// is added to get the full size that saveFileTo checks.
						long size = entity.getContentLength();
						if(!saveFileTo(is, loaded, (int)(size+loadedSize),loadedSize)){
							return null;
						}
						is.close();
					}
				} catch (Exception e) {
					return rtnFile;
				}
			rtnFile = imgFile.getAbsolutePath();
			return rtnFile;
		}

		/**
		 * Runs on the UI thread. A null result, including one from a stopped transfer, shows an
		 * alert that depends on whether a storage card is present.
		 */
		protected void onPostExecute(String result) {
			if (isPopProgress) {
				pop.dismiss();
			}
			if (null == result) {
				if (!PhoneUtils.existSDcard()) {
					MessageBox.alert(context, "你的手机没有检测到存储卡，无法下载文件。");
				} else {

					MessageBox.alert(context, "下载文件失败，请稍后再试。");
				}
			} else {
				if (onComplationLoading != null) {
					onComplationLoading.onDownloaded(result, isExists);
				}
			}
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that creates this object, so progress
	 * updates run there and not on the download thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			long progress = data.getLong("loading");
			if (onComplationLoading != null) {
				onComplationLoading.progress(progress, size);
			}
			if (isPopProgress) {
				pb.setProgress((int) (progress / 1024));// 以K来显示
				// The percentage uses whole KB, so 500 KB of 2000 KB shows 25. A zero total shows
				// 0 instead of dividing by zero.
				loading.setText("当前已下载:" + (size > 0 ? (progress / 1024) * 100 / size : 0)
						+ "%");
			}
		}

	};
}
