/*
 * Records video with sound from the device camera into the albums directory as MPEG-4, showing a
 * live preview, and returns the file path to the caller. Field state is 0 while previewing and 1
 * while recording; the start button's TestVideoListener switches between the two. The preview
 * camera opens once the surface exists. To record, it is released, and initMediaRecorder reopens
 * it, unlocks it and configures a MediaRecorder that starttRecord prepares and starts. A
 * one-second Handler task drives the on-screen timer and stops at 30 seconds. stopRecorder then
 * frees recorder and camera, shows a thumbnail, OK, Cancel and a play button, and OK returns
 * "videoPath" with RESULT_OK.
 */
package com.zenvavan.px;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.VidioUtil;

import java.io.File;
import java.io.IOException;

public class VidioActivity extends BaseActivity implements SurfaceHolder.Callback {

	private VidioActivity me = this;
	AnimationDrawable _animaition;
	private SurfaceView surfaceview;
	private TextView videoTime = null;
	boolean isRecording = false;
	int second = 0, minute = 0, hour = 0;
	/**
	 * 0 means previewing or idle, 1 means recording; OK and Cancel do nothing while it is 1.
	 */
	int state = 0;
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	private String videFilePath = null;
	/**
	 * cameraCurrentId starts at 0 and is advanced modulo numCamera by getCamera; initMediaRecorder
	 * records from that id.
	 */
	private int numCamera, cameraCurrentId;
	/**
	 * Timer text as hours:minutes:seconds, each part padded to two digits by format.
	 */
	private String timeStr = "%s:%s:%s";
	private View btnOk, btnCanel;
	private SurfaceHolder surfaceHolder;

	ImageView btnCamareaLed, btnStart;
	private View btnChangeCamarea;
	private View btnPlayer;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.vidioactivity);
		init();
	}

	private void init() {

		// 录像计时显示
		videoTime = (TextView) findViewById(R.id.tv_video_time);
		btnStart = (ImageView) findViewById(R.id.btn_video);
		// 获取按钮上的动画效果
		_animaition = (AnimationDrawable) (btnStart.getDrawable());
		btnStart.setImageResource(R.drawable.camera_n);

		btnStart.setOnClickListener(new TestVideoListener());
		// 获取跟录像机对应的view
		surfaceview = (SurfaceView) findViewById(R.id.surfaceview);
		final SurfaceHolder holder = surfaceview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		initCamareaBtn();
	}

	/** 初始化录像机选项 */
	private void initCamareaBtn() {
		btnOk = findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// If nothing has been recorded yet, videFilePath is still null and is returned as
				// such.
				if (state != 1) {
					Intent it = new Intent();
					it.putExtra("videoPath", videFilePath);
					me.setResult(RESULT_OK, it);
					me.finish();
				}

			}
		});
		btnCanel = findViewById(R.id.btn_cancel);
		btnCanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (state != 1) {
					me.setResult(RESULT_CANCELED);
					me.finish();
				}
			}
		});

		// 检测摄像头
		numCamera = Camera.getNumberOfCameras();
		btnChangeCamarea = findViewById(R.id.btn_camera_change);
		if (numCamera > 1) {
			btnChangeCamarea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// getCamera closes the current camera and opens the next one, and the preview
					// is then re-attached to the last known surface holder.
					getCamera();
					previewCamera(surfaceHolder);
				}
			});
		} else {
			btnChangeCamarea.setVisibility(View.INVISIBLE);
		}
		btnCamareaLed = (ImageView) findViewById(R.id.btn_camera_led);
		btnCamareaLed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (mCamera != null) {
					final Parameters parameter = mCamera.getParameters();
					// Flash toggles: any mode other than off switches to off, and off switches to
					// torch; initLedState then updates the icon.
					if (!parameter.getFlashMode().equals(Parameters.FLASH_MODE_OFF)) {
						parameter.setFlashMode(Parameters.FLASH_MODE_OFF);
					} else {
						parameter.setFlashMode(Parameters.FLASH_MODE_TORCH);
					}
					mCamera.setParameters(parameter);
					initLedState();
				}
			}
		});
		btnPlayer = findViewById(R.id.video_btn);
	}

	class TestVideoListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			if (state == 0) {

				// Order matters: the preview camera is released first so initMediaRecorder can
				// open it again. The timer is reset and started before the recorder is configured
				// and started.
				paser();
				stopPreviewCamera();
				state = 1;
				v.setBackgroundResource(R.drawable.camera_h);
				isRecording = true;
				second = 0;
				minute = 0;
				hour = 0;
				handler.postDelayed(task, 1000);
				initMediaRecorder();
				surfaceview.setBackgroundDrawable(null);
				btnPlayer.setVisibility(View.INVISIBLE);
				starttRecord();
			} else if (state == 1) {
				stopRecorder(v);

			}
		}
	}

	private void stopRecorder(final View v) {
		state = 0;
		// The camera is taken back from MediaRecorder before clrearRecorder stops the recorder and
		// releases both.
		mCamera.lock();
		v.setBackgroundResource(R.drawable.camera_n);
		isRecording = false;
		clrearRecorder();

		btnCanel.setVisibility(View.VISIBLE);
		btnOk.setVisibility(View.VISIBLE);
		btnPlayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				VideoPlayerActivity.show(me, videFilePath);
			}
		});
		btnPlayer.setVisibility(View.VISIBLE);
		// The recorded file's thumbnail is shown behind the surface as a still of what was
		// captured.
		final Bitmap bitmap = VidioUtil.getVideoThumbnail(videFilePath, 640, 480,
			MediaStore.Images.Thumbnails.MICRO_KIND);
		final BitmapDrawable bd = new BitmapDrawable(bitmap);
		surfaceview.setBackgroundDrawable(bd);
		// 停止动画
		paser();
	}

	// 录像计时器，最长录制30秒
	private Handler handler = new Handler();
	private Runnable task = new Runnable() {

		@Override
		public void run() {
			if (isRecording) {

				// Reposting only while isRecording is true means the chain ends by itself on the
				// first tick after stopRecorder clears it.
				handler.postDelayed(this, 1000);
				second++;
				// Carry example: a count of 59 ticking to 60 adds one minute and resets seconds to
				// 0.
				if (second >= 60) {
					minute++;
					second %= 60;
				}
				if (minute >= 60) {
					hour++;
					minute %= 60;
				}
				videoTime.setText(String.format(timeStr, format(hour), format(minute),
					format(second)));
				// The limit is checked after the display update, so the timer shows 00:00:30 when
				// recording stops.
				if (second >= 30) {
					me.stopRecorder(btnStart);
				}
			}
		}
	};

	@Override
	public void surfaceChanged(
		final SurfaceHolder holder, final int format, final int width, final int height) {
		// The latest holder is kept for getCamera's preview switch and for the recorder's preview
		// surface.
		surfaceHolder = holder;
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// 等待surface创建完成后再开启webcamera
		previewCamera(holder);
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		clrearRecorder();
	}

	private void clrearRecorder() {

		stopMediarecord();
		stopPreviewCamera();
	}

	public String format(final int i) {
		String s = i + "";
		// Single digits get a leading zero: 7 becomes "07", 12 stays "12".
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	@Override
	protected void onDestroy() {
		clrearRecorder();
		surfaceview = null;
		surfaceHolder = null;
		super.onDestroy();
	}

	public void previewCamera(final SurfaceHolder holder) {
		// A camera is opened only if none is held; if attaching the preview fails, it is released
		// and nulled, so the next call reopens it.
		if (mCamera == null) {
			mCamera = Camera.open();
			initLedState();
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (final Exception e) {
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}

		}
	}

	private void initLedState() {
		// The icon shows flash_close when the flash is in any mode other than off, and flash_open
		// otherwise.
		if (!Parameters.FLASH_MODE_OFF.equals(mCamera.getParameters().getFlashMode())) {
			btnCamareaLed.setImageResource(R.drawable.flash_close);
		} else {
			btnCamareaLed.setImageResource(R.drawable.flash_open);
		}
	}

	/** 释放camera */
	public void stopPreviewCamera() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				// The preview display is detached before release; errors are logged, and release
				// still runs.
				mCamera.setPreviewDisplay(null);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			mCamera.release();
			mCamera = null;
		}
	}

	/** 释放mediaRecorder */
	public void stopMediarecord() {
		if (mMediaRecorder != null) {
			try {
				// 停止录制
				mMediaRecorder.stop();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			// 调用这个方法是释放MediaRecorder占用的资源。
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

	}

	private void paser() {
		if (_animaition.isRunning()) {
			// 停止动画
			_animaition.stop();
		}
		btnStart.setImageResource(R.drawable.camera_n);
	}

	private void getCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// With two cameras and current id 0, this opens 1; the next call opens 0 again.
		mCamera = Camera.open((cameraCurrentId + 1) % numCamera);
		cameraCurrentId = (cameraCurrentId + 1) % numCamera;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording in progress is finished properly first; anything still held is then reset
		// and released.
		if (state == 1) {
			stopRecorder(btnStart);
		}
		releaseMediaRecorder();
		releaseCamera();
	}

	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			// 清除recorder配置
			mMediaRecorder.reset();
			// 释放recorder对象
			mMediaRecorder.release();
			mMediaRecorder = null;
			// 锁定camera
			mCamera.lock();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// 释放Camera对象
			mCamera.release();
			mCamera = null;
		}
	}

	private void initMediaRecorder() {
		mMediaRecorder = new MediaRecorder();// 创建mediarecorder对象
		// 打开camera后需解锁，否则mediarecorder无法使用
		mCamera = Camera.open(cameraCurrentId);
		initLedState();
		mCamera.unlock();
		// 设置mediarecorder的音频源和视频源
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置音频格式和分辨率，这两个方法必须在set音频源和视频源后面，否则会报状态的错，这里需要设置视频和音频的输出格式和编码：
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoSize(640, 480);// 设置分辨率尺寸
		mMediaRecorder.setVideoFrameRate(18);// 设置帧数
		mMediaRecorder.setVideoEncodingBitRate(512 * 1024);// 设置每秒512K的比特率
		mMediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());// 预览（PreViewView）；
		// 创建视频文件
		final File vidFile = new File(ZenvavanContext.getAlbumsDir(),
			System.currentTimeMillis() + ".mp4");
		videFilePath = vidFile.getAbsolutePath();
		mMediaRecorder.setOutputFile(videFilePath);

	}

	private void starttRecord() {
		try {
			btnStart.setImageDrawable(_animaition);
			_animaition.setOneShot(false);
			_animaition.start();
			// prepare must come before start; if either fails, the recorder is released.
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (IllegalStateException | IOException e) {
			mMediaRecorder.release();
		}
		// Controls that must not be used during recording are hidden; stopRecorder shows OK and
		// Cancel again.
		btnCanel.setVisibility(View.INVISIBLE);
		btnOk.setVisibility(View.INVISIBLE);
		btnChangeCamarea.setVisibility(View.INVISIBLE);
	}
}
