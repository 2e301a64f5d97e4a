/*
 * Lets the user change their password. showActivity opens the screen, onCreate inflates the layout
 * and calls init, and init wires the cancel and submit buttons. Submit checks the three text
 * fields in a fixed order and shows only the first failing message. When all checks pass, it posts
 * the old and new passwords through an AsyncFormAction, whose handle callback closes the screen on
 * success or otherwise shows the server's info text.
 */
package com.zenvavan.px;

import static com.zenvavan.px.util.StringUtils.chagneToString;
import static com.zenvavan.px.util.StringUtils.isEmpty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.MessageBox;

import java.util.HashMap;

public class EditPassword extends BaseActivity{
	/**
	 * Lets the anonymous listeners and the form action refer to the activity instead of to
	 * themselves.
	 */
	EditPassword me = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_password);
		init();
	}
	
	public static void showActivity(Activity context){
		Intent intent = new Intent();
		intent.setClass(context, EditPassword.class);
		context.startActivity(intent);
	}
	
	public void init(){
		final TextView oldPassword = (TextView) findViewById(R.id.password);
		final TextView newPassword = (TextView) findViewById(R.id.password_label);
		final TextView newsPassword = (TextView) findViewById(R.id.textView);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each branch stops the chain, so one tap raises at most one alert.
				if(isEmpty(oldPassword.getText())){
					MessageBox.alert(me, "请输入旧密码");
				}else if (isEmpty(newPassword.getText())) {
					MessageBox.alert(me, "请输入新密码");
				}else if (isEmpty(newsPassword.getText())) {
					MessageBox.alert(me, "请确认新密码");
				}else if (!chagneToString(newPassword.getText()).equals(chagneToString(newsPassword.getText()))) {
					MessageBox.alert(me, "两次输入的新密码不同");
				}else if (newsPassword.length() < 6 || newsPassword.length() > 16) {
					MessageBox.alert(me, "请输入6--16位数字或字母组成的密码");
				}else{
					new AsyncFormAction(me){
						@Override
						public boolean start() {
							this.setUrl("http://www.server.example/pxs/base/regiest/editPassword.htm");
							// Both values go through MD5Util.encode before being added as form
							// parameters.
							this.addParam("oldPassword", MD5Util.encode(chagneToString(oldPassword.getText())));
							this.addParam("newPassword", MD5Util.encode(chagneToString(newPassword.getText())));
							return super.start();
						}
						
						@Override
						public void handle(HashMap<String, Object> result) {
							// Success means the string form of the "success" entry is exactly
							// "true"; any other value shows the "info" entry instead.
							if(chagneToString(result.get("success")).equals("true")){
								MessageBox.alert(me, "修改成功!");
								me.finish();
							}else{
								MessageBox.alert(me, chagneToString(result.get("info")));
							}
						}
					}.start();
				}
			}
		});
	}
}
