/*
 * Wraps MediaRecorder and MediaPlayer behind a single shared instance. startRecording and
 * startPlayer create, configure and start a new object and hand it to the caller, who passes it
 * back to the stop, pause or resume methods. Nothing is kept between calls, so the caller owns
 * each returned recorder or player.
 */
package com.zenvavan.px.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

public class AudioUtil { 

	private static  AudioUtil instance = new AudioUtil(); 
	private AudioUtil(){
		
	}
	
	public static AudioUtil getInstance(){
		if(instance == null){
			instance = new AudioUtil();
		}
		return instance;
	}
	
	public MediaRecorder startRecording(String filePath) throws IOException { 

		MediaRecorder mRecorder = new MediaRecorder(); 
		// MediaRecorder requires this order of source, output format, encoder and output file
		// before prepare and start, or it throws IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  //设置音频源
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); 
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);  //设置编码格式
		mRecorder.setOutputFile(filePath);                             //输出文件目录
		mRecorder.prepare();                                           //准备
		mRecorder.start();                                             //开始录音
		return mRecorder; 

	} 

	public void stopRecording(MediaRecorder mRecorder) { 

		if (mRecorder != null) { 

			try {
				mRecorder.stop();
			} catch (Exception e) {
				// 录音未正常开始时 stop 会抛异常，忽略
			}
			// Release runs even when stop threw, so the recorder's resources are freed either way.
			mRecorder.release(); 
		}

	} 

	public MediaPlayer startPlayer(String url) throws IllegalStateException, 

	IOException { 

		MediaPlayer mPlayer = new MediaPlayer(); 
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 

			@Override 
			public void onCompletion(MediaPlayer mp) { 

				// When playback reaches its end, the player frees itself.
				mp.release(); 
			} 

		}); 

		
		mPlayer.reset (); 
		mPlayer.setDataSource(url);  
		mPlayer.prepare(); 
		mPlayer.start(); 
		return mPlayer;
	} 

	public void stopPlayer(MediaPlayer mPlayer) { 
		if(mPlayer != null){ 
			if(mPlayer.isPlaying()){
				mPlayer.stop(); 
			}
			mPlayer.release();
		} 
	} 
	
	public void pausePlayer(MediaPlayer mPlayer){
		if(mPlayer != null && mPlayer.isPlaying()){
			mPlayer.pause();
		}
	}
	
	public void goAheadPlayer(MediaPlayer mPlayer){
		if(mPlayer != null){
			mPlayer.start();
		}
	}
	
}
