/*
 * Shows an untitled screen using the bookmark layout, and other activities open it through the
 * static launcher.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SpeakActivity extends BaseActivity {
	SpeakActivity me =this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmark);
		init();
	}
	
	public static void showActivity(Activity context){
		Intent intent=new Intent();
		intent.setClass(context, SpeakActivity.class);
		context.startActivity(intent);
	}
	
	
	public void init(){
	}

}
