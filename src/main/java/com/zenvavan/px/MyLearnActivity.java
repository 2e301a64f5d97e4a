/*
 * A learning hub screen with three buttons: two open record screens and cancel closes this one.
 * The activity is itself the click listener, and it is registered in init after onCreate inflates
 * the layout.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class MyLearnActivity extends BaseActivity implements
		View.OnClickListener {
	MyLearnActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_learn);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MyLearnActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		findViewById(R.id.learn_rescord).setOnClickListener(this);
		findViewById(R.id.answer_rescord).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.learn_rescord:
			LearnRecordActivity.showActivity(me);
			break;
		case R.id.answer_rescord:
			AnswerRecordActivity.showActivity(me);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}
}
