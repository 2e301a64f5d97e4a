/*
 * Pairs audio playback through ah with a looping animation on icon: start plays a file and
 * animates, and stop halts both and restores the static icon. start needs all three fields set.
 */
package com.zenvavan.px.util;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.zenvavan.px.R;

import java.io.IOException;

/**
 * 音频播放类
 *
 */
public class AudioTool {
	public AudioHelper ah; // 音频处理类
	public ImageView icon; // 播放动画
	public AnimationDrawable _animaition; // 动画

	/**
	 * 停止音频播放
	 */
	public void stop() {
		if (_animaition != null) {
			_animaition.stop();
			_animaition.selectDrawable(0);
			icon.setImageResource(R.drawable.video_begin);
		}
		if (ah != null) {
			ah.stopPlayer();
		}
	}
	/**
	 * 开始播放音频文件
	 * @param file 音频文件路径
	 */
	public void start(String file) {
		try {
			PhoneUtils.pauseAudio(icon.getContext());
			ah.startPlayer(file);
			// The animation is reached only if startPlayer did not throw, so a failed start leaves
			// the icon unanimated.
			icon.setImageDrawable(_animaition);
			_animaition.setOneShot(false);
			_animaition.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
