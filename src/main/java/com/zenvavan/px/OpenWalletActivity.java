/*
 * Collects and confirms a payment password to open a wallet, then submits its MD5 hash to the
 * remote service. The screen has two panels: lin1 shows first, and the ok button swaps it for
 * lin2, which holds the password fields and the submit button. cancel and retu close the screen.
 * submit validates the input locally before any request is sent.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class OpenWalletActivity extends BaseActivity{
	
	OpenWalletActivity me=this;
	
	LinearLayout lin1;
	LinearLayout lin2;
	TextView title;
	TextView content;
	TextView ok;
	TextView retu;
	/**
	 * New password field and its confirmation; submit needs both non-empty and equal.
	 */
	EditText password;
	EditText passwordLable;
	TextView submit;
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_wallet);
		
		initView();
	}
	
	/**
	 * 显示一个Activity
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, OpenWalletActivity.class);
		context.startActivity(intent);
	}
	
	public void initView(){
		lin1=(LinearLayout) findViewById(R.id.linearLayout1);
		lin2=(LinearLayout) findViewById(R.id.linearLayout2);
		title=(TextView) findViewById(R.id.title);
		content=(TextView) findViewById(R.id.content);
		
		ok=(TextView) findViewById(R.id.ok);
		retu=(TextView) findViewById(R.id.retu);
		password=(EditText) findViewById(R.id.password);
		passwordLable=(EditText) findViewById(R.id.password_label);
		submit=(TextView) findViewById(R.id.submit);
		
		// Start on the first panel; the second appears only after ok is tapped.
		lin1.setVisibility(View.VISIBLE);
		lin2.setVisibility(View.GONE);
		ok.setOnClickListener(onClickListener);
		retu.setOnClickListener(onClickListener);
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		submit.setOnClickListener(onClickListener);
	}
	public void initData(){
		
	}
	
	/**
	 * 顶级View的点击监听
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
			case R.id.retu:
				me.finish();
				break;
			case R.id.ok:
				lin1.setVisibility(View.GONE);
				lin2.setVisibility(View.VISIBLE);
				break;
			case R.id.submit:{
				// Checks run in order and stop at the first one that fails: empty password, empty
				// confirmation, mismatch, then length outside 6 to 16 characters. So a matching
				// 5-character pair still fails on length.
				if(StringUtils.isEmpty(password.getText())){
					// 密码不能为空
					MessageBox.alert(me, "请输入新密码");
				}else if(StringUtils.isEmpty(passwordLable.getText())){
					// 密码不能为空
					MessageBox.alert(me, "请确认新密码");
				}else if(!StringUtils.chagneToString(password.getText()).equals(StringUtils.chagneToString(passwordLable.getText()))){
					// 两次密码不一样
					MessageBox.alert(me, "两次输入的新密码不同");
				}else if(password.length()<6||password.length()>16){
					// 密码长度不符
					MessageBox.alert(me, "请输入6--16位数字或字母组成的密码");
				}else{
					new AsyncFormAction(
							me) {
						@Override
						public boolean start() {
							setUrl("http://www.lecture-service.example/pxs/microlecture/user/weidou.htm");
							// Only the MD5 digest of the password is sent, under payPwd.
							addParam("payPwd",
									MD5Util.encode(StringUtils.chagneToString(password.getText())));
							
							return super.start();
						}
	
						@Override
						public void handle(HashMap<String, Object> result) {
							// success is compared as the text "true". Either way the server's info
							// text is shown, but only success closes the screen.
							if (StringUtils.chagneToString(result.get("success")).equals("true")) {
								// 成功
								MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
								me.finish();
							}else{
								// 失败
								MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
							}
						}
					}.start();
				}
			}
			// The submit block has no break and falls into default, which does nothing.
			default:
				break;
			}
		};
	};
}
