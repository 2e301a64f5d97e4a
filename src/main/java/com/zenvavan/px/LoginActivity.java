/*
 * Shows a login screen with phone and password fields and prefills the phone field from stored
 * user info. One shared click listener routes each button to another screen, a password login or a
 * QQ login through QQLoginHelper. Password login checks both fields, then submits a LoginAction
 * subclass that fills in the name and encoded password just before the base submit runs. Activity
 * results go to the helper created by the QQ button, and the first back press opens the main
 * screen and finishes this one.
 */
package com.zenvavan.px;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.webservice.LoginAction;

import java.util.HashMap;

/**
 * 登录界面
 * 
 * 
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Lets the anonymous listener and the action subclass refer to this activity without a
	 * qualified this.
	 */
	LoginActivity me = this;

	private EditText phone;
	private EditText password;
	/**
	 * Set only when the QQ login button is pressed; it stays null until then, which is why
	 * onActivityResult checks it before forwarding.
	 */
	QQLoginHelper helper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);
		init();
	}

	public static void showActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		// 标题
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.cancel:
					MainActivity.show(me);
					break;
				case R.id.regiest:
					RegiestActivity.showActivity(me);
					break;
				case R.id.login:
					me.logins();
					break;
				case R.id.forgot_password:
					RetrievePasswordActivity.showActivity(me);
					break;
				case R.id.qq_login:
					helper = new QQLoginHelper(me);
					helper.login();
					break;
				}
			}
		};
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.regiest).setOnClickListener(clickListener);
		findViewById(R.id.forgot_password).setOnClickListener(clickListener);
		findViewById(R.id.login).setOnClickListener(clickListener);
		findViewById(R.id.qq_login).setOnClickListener(clickListener);
		phone = (EditText) findViewById(R.id.phone_number);
		password = (EditText) findViewById(R.id.password);
		// When stored user info exists, its "user_nickname" entry goes into the phone field; a
		// null result leaves the field empty.
		HashMap<String, String> user = PXUtils.getUserInfo(me);
		if (user != null)
			phone.setText(user.get("user_nickname"));
	}

	/**
	 * 登录
	 */
	public void logins() {
		final String phoneText = StringUtils.chagneToString(phone.getText());
		final String passwordText = StringUtils.chagneToString(password
				.getText());
		// The phone check runs first and each failed check returns before any request is built, so
		// with both fields empty only the name alert appears.
		if (StringUtils.isEmpty(phoneText)) {
			MessageBox.alert(me, me.getString(R.string.name_null));
			return;
		}
		if (StringUtils.isEmpty(passwordText)) {
			MessageBox.alert(me, me.getString(R.string.login_password_null));
			return;
		}
		LoginAction action = new LoginAction(me, R.id.login) {
			@Override
			public void submit() {
				// The captured field values are set inside the overridden submit, and
				// PXUtils.clear runs before the base submit sends anything.
				this.name = phoneText;
				this.psw = MD5Util.encode(passwordText);
				PXUtils.clear();
				super.submit();
			}
		};
		action.submit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on so a QQ login started from this screen can complete.
		if (helper != null)
			helper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i("tabwidget", event.getKeyCode() + "" + event.getAction()
				+ "count:" + event.getRepeatCount() + "isTaskRoot"
				+ isTaskRoot());
		// Only the first key-down of back is taken over (repeat count zero); returning true stops
		// the default back handling, while repeats and key-ups still reach the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			MainActivity.show(me);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
