/*
 * Plays one video file, given as a path or URL, full screen, with an overlay of seek bar, control
 * panel and play button that hides itself after a delay. The static show method starts the
 * activity with the path in the "vedioUrl" extra, and onCreate reads it and hands it to the
 * VideoView. Once the player is prepared, the view is sized to the screen, the seek bar maximum
 * becomes the duration, playback starts, and a PROGRESS_CHANGED message loop on myHandler begins
 * updating the bar and clock. When playback completes, isStop is set, so the play button or a seek
 * reloads the path before playing again.
 */
package com.zenvavan.px;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavan.px.widget.VideoView;

public class VideoPlayerActivity extends BaseActivity implements OnClickListener {

	VideoPlayerActivity me = this;
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;

	/**
	 * Screen size in pixels, filled by getScreenSize in onCreate; setVideoScale uses it as the box
	 * the video must fit in.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	ImageView playBtn;
	SeekBar sb = null;

	String mFileName;
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLER = 1;
	private VideoView vv;
	/**
	 * Delay in milliseconds before a posted HIDE_CONTROLER message hides the overlay; each tap,
	 * play toggle or end of a seek posts another.
	 */
	private static final int TIME = 6868;
	View seekPanel, contrlPanel;
	TextView currentTime, allTime;

	public static void show(Context context, String fileName) {
		Intent it = new Intent();
		it.setClass(context, VideoPlayerActivity.class);
		it.putExtra("vedioUrl", fileName);
		context.startActivity(it);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 去掉状态栏并保持屏幕常亮
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.video_play);

		// 初始化屏幕宽高
		getScreenSize();

		final Intent it = getIntent();
		mFileName = it.getStringExtra("vedioUrl");
		findViewById(R.id.close).setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					me.finish();

				}

			});

		seekPanel = findViewById(R.id.seek_panel);
		contrlPanel = findViewById(R.id.contrl_panel);
		currentTime = (TextView) findViewById(R.id.current_time);
		allTime = (TextView) findViewById(R.id.all_time);
		vv = (VideoView) findViewById(R.id.video);

		// Whenever the video size changes, the view is fitted to the screen again while keeping
		// the aspect ratio.
		vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {
			@Override
			public void doMyThings() {
				setVideoScale(SCREEN_DEFAULT);
			}
		});
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				isStop = true;
				// 停止播放
				vv.stopPlayback();
				playBtn.setImageResource(R.drawable.play);
				seekPanel.setVisibility(View.INVISIBLE);
				show();
			}
		});
		playBtn = (ImageView) findViewById(R.id.video_btn);
		if (mFileName != null) {
			vv.stopPlayback();
			vv.setVideoPath(mFileName);
			playBtn.setImageResource(R.drawable.pause);
			// Playing starts from onPrepared, so the icon already shows pause and the overlay is
			// scheduled to hide.
			myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
		} else {
			playBtn.setImageResource(R.drawable.play);
		}
		vv.setOnClickListener(this);
		findViewById(R.id.video_client).setOnClickListener(this);
		playBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (vv.isPlaying()) {
					vv.pause();
					((ImageView) v).setImageResource(R.drawable.play);
				} else {
					// After completion, stopPlayback has dropped the source, so the path must be
					// set again before start can play.
					if (isStop) {
						vv.setVideoPath(mFileName);
						isStop = false;
					}
					vv.start();
					((ImageView) v).setImageResource(R.drawable.pause);
				}
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}
		});

		// 快进
		sb = (SeekBar) findViewById(R.id.seekBar1);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(
					final SeekBar seekbar, final int progress, final boolean fromUser) {
				// Only drags by the user seek; the progress loop's own setProgress calls report
				// fromUser false, so they never seek back.
				if (fromUser) {
					if (isStop) {
						vv.setVideoPath(mFileName);
						isStop = false;
					}
					vv.pause();
					vv.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				// Pending hides are cancelled while the thumb is held, so the overlay stays up
				// during a drag.
				myHandler.removeMessages(HIDE_CONTROLER);
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
				vv.start();
			}
		});

		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(final MediaPlayer mp) {
				setVideoScale(SCREEN_DEFAULT);

				final int all = vv.getDuration();
				Log.d("onCompletion", all + "");
				sb.setMax(all);
				// Duration is in milliseconds. For example, 754000 gives 754 s, which shows as
				// 12:34; minutes wrap at 60, so 3725000 shows as 02:05.
				final int second = all / 1000;
				final int minute = second / 60;
				final int cs = second % 60;
				final int cm = minute % 60;
				allTime.setText(String.format("%02d:%02d", cm, cs));
				vv.start();
				playBtn.setImageResource(R.drawable.pause);
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});
		// 隐藏面板
		hide();
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				final int i = vv.getCurrentPosition();
				sb.setProgress(i);

				final int j = vv.getBufferPercentage();
				// Buffer percentage is scaled to the bar's millisecond range: 40% of a 754000
				// maximum gives 301600.
				sb.setSecondaryProgress(j * sb.getMax() / 100);

				int second = i / 1000;
				final int hm = second / 60;
				final int cs = second % 60;
				final int cm = hm % 60;
				currentTime.setText(String.format("%02d:%02d", cm, cs));
				// The message reposts itself every 100 ms, and only onDestroy removes it.
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
				break;

			case HIDE_CONTROLER: {
				hide();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// The progress loop and any pending hide are dropped so that no message reaches the views
		// after the activity is destroyed.
		myHandler.removeMessages(PROGRESS_CHANGED);
		myHandler.removeMessages(HIDE_CONTROLER);
		if (vv.isPlaying()) {
			vv.stopPlayback();
		}
		super.onDestroy();
	}

	/**
	 * True between completion and the next play or seek, which must then reload mFileName.
	 */
	private boolean isStop = false;

	private void hideOrShow() {
		// The overlay's state is read from seekPanel alone; all three views are always shown or
		// hidden together.
		if (seekPanel.getVisibility() == View.INVISIBLE) {
			show();
		} else {
			hide();
		}
	}

	private void hide() {
		seekPanel.setVisibility(View.INVISIBLE);
		contrlPanel.setVisibility(View.INVISIBLE);
		playBtn.setVisibility(View.INVISIBLE);
	}

	private void show() {
		seekPanel.setVisibility(View.VISIBLE);
		contrlPanel.setVisibility(View.VISIBLE);
		playBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置视频的显示比例
	 *
	 * @param flag
	 *            0全屏，1默认
	 */
	private void setVideoScale(final int flag) {

		switch (flag) {
		case SCREEN_FULL:
			// Stretches the video to the whole screen without keeping its aspect ratio.
			vv.setVideoScale(screenWidth, screenHeight);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:
			final int videoWidth = vv.getVideoWidth();
			final int videoHeight = vv.getVideoHeight();
			int mWidth = screenWidth;
			int mHeight = screenHeight;
			// Until the video size is known (zero), the full screen size is used.
			if (videoWidth > 0 && videoHeight > 0) {
				// Aspect ratios are compared by cross-multiplying in integers. On a 1280x720
				// screen with a 640x480 video, 460800 < 614400, so the width becomes 720*640/480 =
				// 960 and the height stays 720.
				if (videoWidth * mHeight > mWidth * videoHeight) {
					mHeight = mWidth * videoHeight / videoWidth;
				} else if (videoWidth * mHeight < mWidth * videoHeight) {
					mWidth = mHeight * videoWidth / videoHeight;
				}
			}
			vv.setVideoScale(mWidth, mHeight);
			break;
		}
	}

	/**
	 * 获取屏幕尺寸
	 */
	private void getScreenSize() {
		final Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.video_client:
		// A tap on the video or its surrounding area toggles the overlay and schedules it to hide
		// again.
		case R.id.video: {
			hideOrShow();
			myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			break;
		}

		}

	}
}
