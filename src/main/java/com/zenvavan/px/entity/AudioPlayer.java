/*
 * Ties playback of one audio file, run through AudioHelper, to two icons, an optional progress bar
 * and an optional countdown text. The constructor registers completion and progress listeners that
 * update playPosition and the views. start, pause, resume and stop swap which icon is visible, run
 * or halt the frame animation, and set state.
 */
package com.zenvavan.px.entity;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavan.px.util.AudioHelper;
import com.zenvavan.px.util.PXUtils;

import java.io.IOException;

public class AudioPlayer {
	public static final int PLAyING = 1;
	public static final int PAUSE = 2;
	public static final int STOP = 3;
	/**
	 * Starts at STOP and is changed only by start, pause, resume and stop, which the completion
	 * listener also calls.
	 */
	public int state = STOP;
	public TextView tv;
	public ProgressBar pb;
	public AudioHelper ah;
	public ImageView icon,icon2;
	public AnimationDrawable _animaition;
	private AudioPlayer self = this;
	private int durationMs;
	/**
	 * Holds the last position reported by the progress listener, in the same unit as durationMs.
	 * pause leaves it alone so resume can pass it to ah.resume, and completion resets it to 0.
	 */
	private int playPosition = 0;
	public String file;
	public AudioPlayer(String file,AudioHelper audioHelper,ProgressBar progressBar,TextView timeText, ImageView icon,ImageView icon2){
		this.ah = audioHelper;
		this.pb = progressBar;
		this.tv = timeText;
		this.icon = icon;
		this.icon2 = icon2;
		this.file = file;
		durationMs = PXUtils.getMillSecond(file);
		// icon must already hold an AnimationDrawable or this cast throws ClassCastException. icon
		// and icon2 are also used without null checks, while progressBar and timeText may be null.
		_animaition = (AnimationDrawable) icon.getDrawable();
		
		if(progressBar != null){
			progressBar.setMax(durationMs); 
			progressBar.setProgress(0);
		}
		this.ah.setOnComplateListener(new AudioHelper.OnComplateListener(){
			@Override
			public void onCompletion() {
				stop();
				playPosition = 0;
				if(self.pb != null){
					self.pb.setProgress(playPosition);
				}
				if(self.tv != null){
					self.tv.setText(new StringBuilder(String.valueOf(durationMs/1000)).append("''").toString());
				}
			}
		});
		
		this.ah.setOnProgressListener(new AudioHelper.OnProgressListener() {
			@Override
			public void onProgressComplated(int progress) {
				playPosition = progress;	
				if(self.pb != null){
					self.pb.setProgress(playPosition);
				}
				if(self.tv != null){
					// Shows whole seconds left, truncated: with durationMs 12500 and progress 3000
					// the text becomes 9''.
					self.tv.setText(new StringBuilder(String.valueOf((durationMs-playPosition)/1000)).append("''").toString());
				}
			}
		});
	}
	
	public void stop(){
		if(_animaition.isRunning()){
			_animaition.stop();
			// Rewinds to the first frame only when the animation was running.
			_animaition.selectDrawable(0);
		}
		icon.setVisibility(View.GONE);
		icon2.setVisibility(View.VISIBLE);	
		ah.stopPlayer();
		state = STOP;
	}
	
	
	public void start(){
		try {
			icon.setVisibility(View.VISIBLE);
			icon2.setVisibility(View.GONE);			
			ah.startPlayer(file);
			icon.setImageDrawable(_animaition);
			_animaition.setOneShot(false);
			_animaition.start();
			state = PLAyING;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void pause(){
		icon.setVisibility(View.GONE);
		icon2.setVisibility(View.VISIBLE);
		ah.pausePlayer();
		icon.setImageDrawable(_animaition);
		_animaition.setOneShot(false);
		_animaition.stop();
		state = PAUSE;
	}
	
	public void resume(){
		try {
			ah.startPlayer(file);
			icon.setVisibility(View.VISIBLE);
			icon2.setVisibility(View.GONE);			
			ah.resume(playPosition);
			icon.setImageDrawable(_animaition);
			_animaition.setOneShot(false);
			_animaition.start();
			state = PLAyING;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
