/*
 * Lets the user enter a new mail address to bind: submit rejects an empty field, posts the address
 * to the verification-mail endpoint, and when the reply is handled writes the address into the
 * locally stored current user. It then shows a success alert and closes with result code 123, the
 * same number showActivity uses as its request code.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;

import java.util.HashMap;

/**
 * 重新绑定邮箱
 */
public class AgainBindMailActivity extends BaseActivity  {
	AgainBindMailActivity me = this;
	EditText mail = null;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.again_bind_mail); 
		
		init();
 
		findViewById(R.id.mail);
	}
	
	/**
	 * 显示Activity类；
	 * @param context
	 */
	public static void showActivity(Activity context){
		Intent intent=new Intent();
		intent.setClass(context, AgainBindMailActivity.class);
		context.startActivityForResult(intent, 123);
	}
	
	public void init() {
		mail = (EditText)findViewById(R.id.mail);
		
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		
		findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input stops here with an alert and sends nothing.
				if(StringUtils.isEmpty(StringUtils.chagneToString(mail.getText()))){
					MessageBox.alert(me,me.getString(R.string.bind_mail_null));
					return;
				}
				
				new AsyncFormAction(me) {   
					@Override
					public boolean start(){
						setUrl("http://www.training-portal.example/pxs/base/regiest/sendVerMail.htm");
						addParam("mail", mail.getText()); 
						return super.start(); 
					}
					@Override
					public void handle(HashMap<String, Object> result) {
						
						// Rebuilds the stored user from its current user_phone, user_qq, user_sina
						// and user_id values, with the typed mail as the second element, so only
						// the mail changes.
						HashMap<String, String> user = UserDao.getCurrentUser(me);
						String[] params = new String[] { user.get("user_phone"),
								StringUtils.chagneToString(mail.getText()), 
								user.get("user_qq"), 
								user.get("user_sina"),
								user.get("user_id")};
						UserDao.updateUsers(me, params);
						
						MessageBox.alert(me,"操作成功");
						// Code 123 rather than RESULT_OK, so callers must compare the result
						// against 123.
						me.setResult(123);
						me.finish();
					}
				}.start();
			}
		});
	}
}
