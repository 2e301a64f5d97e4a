/*
 * Shows whether the user's QQ account is bound. When it is not bound, the button starts a QQ login
 * through QQLoginHelper with its binds flag set. The helper is created on that click, and activity
 * results arriving here are forwarded to it.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.StringUtils;

/**
 * 授权管理: 绑定QQ
 */
public class AuthorizeActivity extends BaseActivity {

	AuthorizeActivity me = this;
	QQLoginHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.authoritze);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AuthorizeActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		// Read once, from the user_qq entry of the stored user info, when the screen is built.
		// Both the label and the click branch use this captured value until the activity is
		// created again.
		final boolean bound = StringUtils.isNotEmpty(PXUtils.getUserInfo(me).get("user_qq"));
		((TextView) findViewById(R.id.qq)).setText(bound ? "已绑定" : "未绑定");
		findViewById(R.id.qq_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bound) {
					MessageBox.toast(me, "已绑定QQ");
				} else {
					helper = new QQLoginHelper(me);
					helper.binds = true;
					helper.login();
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// helper stays null until the login button is pressed while unbound, so results arriving
		// before then are not forwarded.
		if (helper != null)
			helper.onActivityResult(requestCode, resultCode, data);
	}
}
