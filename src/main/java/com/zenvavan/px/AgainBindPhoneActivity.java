/*
 * Screen for binding the phone again. One button opens the SMS composer with an empty body,
 * addressed to the number held in the message_phone string resource, and cancel closes the screen.
 * Callers launch it for a result under request code 123.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenvavan.px.util.PhoneUtils;

/**
 * 重新绑定手机,通过发送短信验证.
 */
public class AgainBindPhoneActivity extends BaseActivity {

	AgainBindPhoneActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.again_bind_phone);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AgainBindPhoneActivity.class);
		context.startActivityForResult(intent, 123);
	}

	public void init() {
		findViewById(R.id.btn_send_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneUtils.sms(me, me.getString(R.string.message_phone), "");
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
	}
}
