/*
 * Records microphone audio to a file and plays audio from a path or URL, reporting playback
 * position to listeners. Each playback start creates a fresh player plus a Progress poller that
 * reports the position about every 200 ms. Stopping or finishing playback sets the poller's stop
 * flag, and its last message releases the player it captured. Seeks also report the new position,
 * and completion notifies the completion listener.
 */
package com.zenvavan.px.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class AudioHelper {

	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;
	private Progress progress;

	private OnComplateListener onComplateListener;
	private OnProgressListener onProgressListener;

	public void setOnComplateListener(OnComplateListener onComplateListener) {
		this.onComplateListener = onComplateListener;
	}

	public void setOnProgressListener(OnProgressListener onProgressListener) {
		this.onProgressListener = onProgressListener;
	}

	/**
	 * Configures a mono AMR-NB recorder at 11025 Hz in an MPEG-4 container, calling the setters in
	 * the order MediaRecorder requires before prepare and start; the recorder stays held until
	 * stopRecording.
	 */
	public MediaRecorder startRecording(String filePath) throws IOException {

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置音频源
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioSamplingRate(11025);
		mRecorder.setAudioChannels(1);// 单声道
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(filePath);// 输出文件目录
		mRecorder.prepare();// 准备
		mRecorder.start();// 开始录音
		return mRecorder;
	}

	public void stopRecording() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public MediaPlayer startPlayer(String url) throws IllegalStateException,
			IOException {

		// Stops any current playback first; the old player is released later by its own poller,
		// not here.
		stopPlayer();
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (progress != null) {
					progress.stop();
				}
				if (onComplateListener != null) {
					onComplateListener.onCompletion();
				}

			}
		});

		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (onProgressListener != null) {
					onProgressListener.onProgressComplated(mp
							.getCurrentPosition());
				}
			}
		});
		mPlayer.reset();
		mPlayer.setDataSource(url);
		mPlayer.prepare();
		mPlayer.start();
		progress = new Progress();
		progress.start();
		return mPlayer;
	}

	/**
	 * Only stops playback and flags the poller; the player is released when the poller handles its
	 * final message.
	 */
	public void stopPlayer() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			if (progress != null) {
				progress.stop();
			}
		}
	}
	
	public void pausePlayer(){
		if(mPlayer != null && mPlayer.isPlaying()){
			mPlayer.pause();
		}
	}
	
	public void goAheadPlayer(){
		if(mPlayer != null){
			mPlayer.start();
		}
	}

	/**
	 * Seeking fires the seek-complete listener set in startPlayer, which reports the new position.
	 */
	public void resume(int position){
		if(mPlayer != null){
			mPlayer.seekTo(position);
		}
	}
	
	/**
	 * 每 200 毫秒上报一次播放进度，停止后释放播放器
	 */
	private class Progress extends BaseHandler {

		private boolean stop = false;
		/**
		 * Captures the player current when this poller is built, so the old instance can still be
		 * released after a later startPlayer replaces mPlayer.
		 */
		private MediaPlayer player = mPlayer;

		@Override
		public void send(Handler handler) {
			while (!stop) {
				if (mPlayer != null) {
					Message msg = new Message();
					handler.sendMessage(msg);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			handler.sendMessage(msg);
		}

		@Override
		public void onHandleResult(Message msg) {
			int p = 0;
			if (mPlayer != null) {
				p = mPlayer.getCurrentPosition();
			}
			if (stop) {
				if (player != null) {
					player.release();
					// Clears mPlayer only if it still points to this poller's player, so a newer
					// player started meanwhile is kept.
					if (mPlayer == player) {
						mPlayer = null;
					}
					player = null;
				}
			} else {
				if (onProgressListener != null) {
					onProgressListener.onProgressComplated(p);
				}
			}
		}

		@Override
		public boolean start() {
			stop = false;
			return super.start();
		}

		public void stop() {
			stop = true;
		}

	}

	public interface OnProgressListener {

		void onProgressComplated(int currentPosition);

	}

	public interface OnComplateListener {

		void onCompletion();

	}

}
