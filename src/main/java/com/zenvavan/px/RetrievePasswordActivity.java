/*
 * Entry screen for password recovery. It offers two routes, mail and phone, each opening its own
 * screen while this one stays on the back stack. A single click listener serves all three buttons
 * and picks the action by view id.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 找回密码: 通过邮箱或手机
 */
public class RetrievePasswordActivity extends BaseActivity {

	RetrievePasswordActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retrieve_password);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, RetrievePasswordActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ids other than the three registered ones fall through and do nothing.
				switch (v.getId()) {
				case R.id.cancel:
					me.finish();
					break;
				case R.id.mail:
					MailFindPassActivity.showActivity(me);
					break;
				case R.id.phone:
					PhoneFindPassActivity.showActivity(me);
					break;
				}
			}
		};
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.mail).setOnClickListener(clickListener);
		findViewById(R.id.phone).setOnClickListener(clickListener);
	}
}
