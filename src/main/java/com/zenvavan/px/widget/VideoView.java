/*
 * Extends the platform VideoView to record the video's natural width and height at prepare time
 * and to call an optional size listener then. It also lets callers resize the view through its
 * layout params.
 */
package com.zenvavan.px.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 可设置显示大小的视频控件
 */
public class VideoView extends android.widget.VideoView {

	public interface MySizeChangeLinstener {
		void doMyThings();
	}

	private int mVideoWidth;
	private int mVideoHeight;
	private MySizeChangeLinstener mMyChangeLinstener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void setVideoScale(int width, int height) {
		// Works only once the view has layout params, which it gets after being added to a layout.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
		mMyChangeLinstener = l;
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
		// The caller's listener is wrapped, so the sizes are stored and the size listener runs
		// before it. Both sizes stay 0 until a prepared listener is set and playback prepares.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				if (mMyChangeLinstener != null)
					mMyChangeLinstener.doMyThings();
				l.onPrepared(mp);
			}
		});
	}
}
