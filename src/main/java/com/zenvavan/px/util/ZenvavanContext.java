/*
 * Static helpers for an Android app. They resolve and create working folders under external
 * storage, copy streams and bitmaps into files, start background image loads into views, map file
 * extensions to drawable resources, and pre-measure views. They also run the update flow.
 * saveVersion stores the server's version data through PhoneDAO, and updateVersion compares it
 * with SHOFT_VERSION to open SysUpdateACtivity. When that screen returns OK, downVersion downloads
 * the package and opens the installer only if its signature matches the running app. Shared state
 * lives in mutable public static fields such as loginState.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavan.px.R;
import com.zenvavan.px.SysUpdateACtivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class ZenvavanContext {
	public static final String SP_FIRST_RUN = "firstrun";
	/**
	 * The SP_VERSION_* names are parameter keys in the PhoneDAO table; SP_VERSION_KNOW is read by
	 * updateVersion but not written by any method here.
	 */
	public static final String SP_VERSION_INFO = "max_version_info";
	public static final String SP_VERSION_MAX = "max_version";
	public static final String SP_VERSION_MIN = "min_version";
	public static final String SP_VERSION_URL = "version_url";
	public static final String SP_VERSION_KNOW = "know_version";
	public static final String SP_OPINION_URL = "opinionUrl";
	public static final String SP_EVALUATE_URL = "evaluateUrl";

	public static final int MSG_TYPE_SYS = 3;
	public static final int MSG_TYPE_PERSON = 7;

	public static final int orderByCreate = 1; // 根据创建时间排序
	public static final int orderByUpdate = 2; // 根据更新时间排序

	/**
	 * Parsed as a float in updateVersion, so it must stay a plain decimal number such as "3.14".
	 */
	public static String SHOFT_VERSION = "3.14";
	public static int DB_VERSION = 7;

	public static HashMap<String, Object> selTree;
	public static int selTreeType;

	public static boolean isTabHostClick = false;

	public static boolean isShortCutIn = false;

	public static int msgNum = 0;

	public static boolean waitDel = false;

	// 相册目录
	public static String IMG_DIR = "wjt/albums/";
	public static final String IMG_SUFIX = "img";

	public static String DB_DIR = "wjt/db/";

	// 缓存目录
	public static String CACHE_IMG_DIR = "wjt/cache/img/";
	public static String CACHE_AUDIO_DIR = "wjt/cache/audio/";
	public static String CACHE_VIDEO_DIR = "wjt/cache/video/";
	public static String CACHE_DOWNLOAD_DIR = "wjt/cache/download/";
	public static String CACHE_FILE_DIR = "wjt/cache/file/";

	public static String VERSION_FILE = "wjt/version/";

	/**
	 * Maps lower-case extensions to drawable names; getFileType lower-cases the extension before
	 * looking it up, so keys must stay lower case.
	 */
	private static HashMap<String, String> FileContent = new HashMap<String, String>();

	static {
		FileContent.put("jpeg", "files_image");
		FileContent.put("jpg", "files_image");
		FileContent.put("gif", "files_image");
		FileContent.put("png", "files_image");
		FileContent.put("bmp", "files_image");
		FileContent.put("xlsx", "files_excel");
		FileContent.put("xls", "files_excel");
		FileContent.put("pdf", "files_pdf");
		FileContent.put("pptx", "files_ppt");
		FileContent.put("ppt", "files_ppt");
		FileContent.put("txt", "files_txt");
		FileContent.put("mp4", "files_video");
		FileContent.put("doc", "files_word");
		FileContent.put("docx", "files_word");
		FileContent.put("rar", "files_zip");
		FileContent.put("zip", "files_zip");
	}

	public static int LOGIN_OUT = -1;
	public static int LOGIN_ING = 1;
	public static int LOGIN_IN = 0;
	/**
	 * updateVersion does nothing unless this equals LOGIN_IN (0), which is also the starting
	 * value.
	 */
	public static int loginState = LOGIN_IN;

	public static File getSDCardRoot() {
		// 检查结果未被使用，始终返回外部存储根目录
		Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	public static File getAlbumsDir() {
		return getDir(IMG_DIR);
	}

	public static File getImgCacheDir() {
		return getDir(CACHE_IMG_DIR);
	}

	public static File getDBDir() {
		return getDir(DB_DIR);
	}

	public static File getAudioCacheDir() {
		return getDir(CACHE_AUDIO_DIR);
	}

	public static File getVideoCacheDir() {
		return getDir(CACHE_VIDEO_DIR);
	}

	public static File getDownloadCacheDir() {
		return getDir(CACHE_DOWNLOAD_DIR);
	}

	public static File getFileCacheDir() {
		return getDir(CACHE_FILE_DIR);
	}

	public static File getVersionDir() {
		return getDir(VERSION_FILE);
	}

	/**
	 * Every get*Dir method resolves through here. mkdirs also creates missing parents, and the
	 * File is returned whether or not creation succeeded.
	 */
	public static File getDir(String dir) {
		File file = new File(getSDCardRoot(), dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static boolean copyFileTo(File srcFile, File destFile) {
		// A directory on either side returns false before any stream is opened; I/O failures are
		// rethrown unchecked, so false never means a failed copy.
		if (srcFile.isDirectory() || destFile.isDirectory())
			return false;// 判定是文件还是文件夹
		try {
			FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = new FileOutputStream(destFile);
			int readLen = 0;
			byte[] buf = new byte[1024];
			while ((readLen = fis.read(buf)) != -1) {
				fos.write(buf, 0, readLen);
			}
			fos.flush();
			fos.close();
			fis.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/**
	 * Closes both the output and the caller's src stream on success; on an IOException the
	 * exception propagates to the caller.
	 */
	public static boolean saveFileTo(InputStream src, File destFile)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(destFile);
		int readLen = 0;
		byte[] buf = new byte[1024];
		while ((readLen = src.read(buf)) != -1) {
			fos.write(buf, 0, readLen);
		}
		fos.flush();
		fos.close();
		src.close();
		return true;
	}

	/**
	 * 保存图片到本地SD卡
	 * 
	 * @param mBitmap
	 *            要保存的bitmap
	 * @param bitName
	 *            图片文件名
	 * @return 保存后的绝对路径，失败时为null
	 */
	public static String saveBitmap(Bitmap mBitmap, String bitName) {
		// bitName is a bare file name placed in the albums folder, encoded as JPEG at quality 70.
		File file = new File(getAlbumsDir(), bitName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			// The path is computed before the finally block flushes and closes the stream; null is
			// returned only when the file cannot be opened.
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static String save2DCode(Bitmap mBitmap, String bitName) {
		// Unlike saveBitmap, bitName here is a full path, and the JPEG is written at quality 100.
		File file = new File(bitName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static void loadUserIcon(final Activity context, final String iconUrl,
			final ImageView icon, final int type) {
		TaskParam param = new TaskParam();
		param.setFilename(iconUrl);
		ImgSDCardLoaderTask task = new ImgSDCardLoaderTask(icon) {
			@Override
			protected void onPostExecute(Bitmap bitmap) {

				if (isCancelled()) {
					// A cancelled task is treated like a failed load, so the placeholder is shown
					// instead of a late image.
					bitmap = null;
				}

				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						// Types 0 and 2 fall back to user_head and type 1 to school_head; any
						// other type leaves the view's current image unchanged.
						switch (type) {
						case 0:
							imageView.setImageResource(R.drawable.user_head);
							break;
						case 1:
							imageView.setImageResource(R.drawable.school_head);
							break;
						case 2:
							imageView.setImageResource(R.drawable.user_head);
							break;
						}
					}
				}
			}
		};
		task.execute(param);
	}

	public static void loadSDCardIcon(Context context, ImageView icon,
			String iconUrl) {
		TaskParam param = new TaskParam();
		param.setFilename(iconUrl);
		ImgSDCardLoaderTask task = new ImgSDCardLoaderTask(icon);
		task.execute(param);
	}

	public static void loadIcon(Context context, ListView listView,
			ImageView icon, String iconUrl, int point, int did) {
		TaskParam param = new TaskParam();
		param.setFilename(iconUrl);
		// The tag joins position and URL, e.g. point 3 with "a.png" gives "3a.png". The task
		// receives the list, position and did, not this ImageView.
		icon.setTag(point + iconUrl);
		ListImageLoaderTask task = new ListImageLoaderTask(listView, point, did);
		task.execute(param);
	}

	public static void loadIcon(Context context, ListView listView,
			ImageView icon, String iconUrl, int point) {
		// Passes did as 0.
		loadIcon(context, listView, icon, iconUrl, point, 0);
	}

	public static String getFileType(String fileName) {
		// Takes the text after the last dot. "Report.PDF" gives "PDF", lower-cased to "pdf",
		// giving "files_pdf". A name with no dot gives lastIndexOf -1 + 1 = 0, so the whole name
		// is looked up; "README" maps to "files_unknow".
		String excName = fileName.substring(fileName.lastIndexOf(".") + 1);
		String result = FileContent.get(excName.toLowerCase());
		if (null == result) {
			return "files_unknow";
		} else {
			return FileContent.get(excName.toLowerCase());
		}
	}

	public static int getFileIcon(Context me, String info) {
		String res = getFileType(info);
		// Resolves the name from getFileType as a drawable; getIdentifier returns 0 when no such
		// drawable exists.
		return getDrawable(me, res);
	}

	public static Bitmap getHeadIcon(Context context, String iconPath) {
		// Target edge is 36dp converted to pixels for this screen.
		int size = PhoneUtils.DpToPix(context, 36);
		Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
		if (bitmap == null) {
			return null;
		}
		Bitmap bitmapImage = ImageUtil.getRoundedCornerBitmap(bitmap, 6,
				new Rect(0, 0, size, size));
		// The decoded source is recycled once the rounded copy exists, so only the returned bitmap
		// stays alive; a file that cannot be decoded yields null.
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return bitmapImage;
	}

	public synchronized static String login(Context context) {
		return null;
	}

	public static String initMobileId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		// Returns an empty string when the key has never been stored.
		String mobileId = settings.getString("XMPP_USERNAME", "");
		return mobileId;
	}

	public static void measureView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 is UNSPECIFIED with size 0, so a positive layout width is used
		// exactly and MATCH_PARENT or WRAP_CONTENT leave the width unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		// A height of 0, MATCH_PARENT or WRAP_CONTENT all fall to UNSPECIFIED, letting the view
		// report its natural height.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public static int getDrawable(Context context, String img) {
		return context.getResources().getIdentifier(img, "drawable",
				R.class.getPackage().getName());
	}

	public static void saveVersion(Context me, HashMap<String, Object> vsersionData) {
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);

		// Each key is deleted before insert so the table keeps one row per key. The map must carry
		// String values under newDescribe, newVer, lowVer and downUrl.
		PhoneDAO.delParam(sdb, SP_VERSION_INFO);
		PhoneDAO.insertParam(sdb, SP_VERSION_INFO,
				(String) vsersionData.get("newDescribe"));

		PhoneDAO.delParam(sdb, SP_VERSION_MAX);
		PhoneDAO.insertParam(sdb, SP_VERSION_MAX,
				(String) vsersionData.get("newVer"));

		PhoneDAO.delParam(sdb, SP_VERSION_MIN);
		PhoneDAO.insertParam(sdb, SP_VERSION_MIN,
				(String) vsersionData.get("lowVer"));

		PhoneDAO.delParam(sdb, SP_VERSION_URL);
		PhoneDAO.insertParam(sdb, SP_VERSION_URL,
				(String) vsersionData.get("downUrl"));

		sdb.close();
	}

	public static void updateVersion(Activity context) {
		if (loginState == LOGIN_IN) {
			String maxVersion = PhoneDAO.getParamValue(context, SP_VERSION_MAX);
			String minVersion = PhoneDAO.getParamValue(context, SP_VERSION_MIN);
			String knowVersion = PhoneDAO.getParamValue(context,
					SP_VERSION_KNOW);
			// Versions compare as decimal numbers, so "3.2" counts as newer than "3.14".
			float version = Float.valueOf(SHOFT_VERSION);
			float mv = 0;
			float max = 0;
			float kv = 0;
			// Parsing stops at the first bad value, and any value not yet parsed stays 0.
			try {
				if (StringUtils.isNotBlank(minVersion)) {
					mv = Float.valueOf(minVersion);
				}
				if (StringUtils.isNotBlank(maxVersion)) {
					max = Float.valueOf(maxVersion);
				}
				if (StringUtils.isNotBlank(knowVersion)) {
					kv = Float.valueOf(knowVersion);
				}
			} catch (Exception e) {
				Log.e("version", e.getMessage());
			}

			// Prompts when below the minimum, or when a newer maximum exists that the user has not
			// yet acknowledged. Example: version 3.14, min 3.0, max 3.2, known 3.14 gives 3.14 <
			// 3.2 and 3.14 < 3.2, so the update screen opens; with known 3.2 it does not.
			if (version < mv || (version < max && kv < max)) {
				SysUpdateACtivity.start(context, maxVersion);
			}
		}
	}

	public static void downVersion(final Activity me,
			View parent, int requestCode, int resultCode) {
		// Runs only when the update screen returns RESULT_OK under UPDATA_VESION_CODE; a blank
		// stored URL does nothing.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == RequestCode.UPDATA_VESION_CODE) {
			String url = PhoneDAO.getParamValue(me, SP_VERSION_URL);
			if (StringUtils.isNotBlank(url)) {
				FileDownloading downloading = new FileDownloading(me, parent,
						ZenvavanContext.getVersionDir());
				downloading
						.setOnComplationLoading(new FileDownloading.OnComplationLoading() {

							@Override
							public void onDownloaded(String filePath,
									boolean isNotDown) {
								// The downloaded file must be a package with this app's name and
								// identical signatures, or the installer is never launched.
								if (!isSignedLikeSelf(me, filePath)) {
									Log.e("version", "package signature mismatch");
									return;
								}
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri
										.fromFile(new File(filePath)),
										"application/vnd.android.package-archive");
								me.startActivity(intent);
								// Finishes the calling activity right after handing the package to
								// the installer.
								me.finish();
							}

							@Override
							public void progress(long progress, long max) {
							}

							@Override
							public void onCancel() {

							}
						});
				downloading.start(url);
			}
		}
	}

	private static boolean isSignedLikeSelf(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_SIGNATURES);
		// An unreadable archive, one with no signatures, or one with a different package name is
		// rejected before the app's own info is read.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo self = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same count and order of signatures, compared element by
			// element.
			return Arrays.equals(self.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
