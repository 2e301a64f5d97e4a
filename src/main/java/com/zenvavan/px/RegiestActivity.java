/*
 * Runs the mail registration screen: regiest checks the typed mail and password, posts them to the
 * server through FormAction and, when the reply reports success, logs in at once through
 * LoginAction with the same mail and encoded password. One shared click listener, wired up in
 * init, handles every button on the screen by its view id. It switches between the mail and phone
 * forms and shows or hides the password. A QQ login goes through a QQLoginHelper kept in a field,
 * so that onActivityResult can pass results back to it. The back key leads to MainActivity.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.QQLoginHelper;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.webservice.LoginAction;

import java.util.HashMap;

public class RegiestActivity extends BaseActivity {

	/**
	 * Lets the anonymous listeners and actions below pass the activity itself, since `this` inside
	 * them means the inner object.
	 */
	RegiestActivity me = this;
	
	/**
	 * Bound to the R.id.phone_number view, but regiest reads and checks its text as the mail
	 * address.
	 */
	EditText mailText = null;
	
	EditText passText = null;
	
	TextView mailButton = null;
	
	TextView phoneButton = null;
	
	ImageView showPassword = null;
	
	/**
	 * Starts false, so the password begins masked; the show_password click flips it together with
	 * the icon and the transformation.
	 */
	private boolean isShowPassword = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws; init comes last
        // because its findViewById calls need the inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.regiest);
        init();
    }

	public static void showActivity(Activity context){
    	
    	Intent intent = new Intent();
    	intent.setClass(context, RegiestActivity.class);
    	context.startActivity(intent);
    	
    }
	
	  /**
     * 点击事件处理,设置到需要对应的控件上
     */
	private View.OnClickListener clickListener = new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		// Dispatches on the clicked view's id; views that init does not register never reach
    		// this switch.
    		switch (v.getId()) {
    			case R.id.cancel :
    				MainActivity.show(me);
    				break;
    			case R.id.regiest :
    				regiest();
    				break;
    			case R.id.login :
    				LoginActivity.showActivity(me);
    	    		break;
    			case R.id.forgot_password:
    				RetrievePasswordActivity.showActivity(me);
    				break;
    			case R.id.qq_login :
    				// Each tap replaces any earlier helper, so only the latest login attempt gets
    				// results from onActivityResult.
    				helper = new QQLoginHelper(me);
    				helper.login();
    				break;
    			case R.id.show_password :
    				if(isShowPassword){
    					isShowPassword = false;
    					showPassword.setBackgroundResource(R.drawable.checkbox);
    					passText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    				}else{
    					isShowPassword = true;
    					showPassword.setBackgroundResource(R.drawable.checkbox_select);
    					// HideReturnsTransformationMethod shows the text in plain form, while
    					// PasswordTransformationMethod masks it again.
    					passText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    				}
    				break;
    			case R.id.mail :
    				showMail();
    				break;
    			case R.id.phone :
    				showPhone();
    				break;
    			case R.id.btn_send_message:
    				PhoneUtils.sms(me, getString(R.string.message_phone), "");
    				break;
    		}
    	}
    };

	public void init(){
		
		 mailText = (EditText) findViewById(R.id.phone_number);
		 passText = (EditText) findViewById(R.id.password);
		 mailButton = (TextView) findViewById(R.id.mail);
		 phoneButton = (TextView) findViewById(R.id.phone);
		 showPassword = (ImageView) findViewById(R.id.show_password);
		 
		 
    	findViewById(R.id.cancel).setOnClickListener(clickListener);
    	findViewById(R.id.login).setOnClickListener(clickListener);
    	findViewById(R.id.regiest).setOnClickListener(clickListener);
    	findViewById(R.id.qq_login).setOnClickListener(clickListener);
    	findViewById(R.id.mail).setOnClickListener(clickListener);
    	findViewById(R.id.phone).setOnClickListener(clickListener);
    	findViewById(R.id.forgot_password).setOnClickListener(clickListener);
    	findViewById(R.id.btn_send_message).setOnClickListener(clickListener);
    	showPassword.setOnClickListener(clickListener);
    	
    }
	
	/**
	 * 注册
	 */
	public void regiest(){
		
		// The checks run in order, and the first one that fails shows its alert and stops, so
		// nothing is sent. For example, "a@b" has an '@' but no '.', so it gets mail_error. A
		// 5-character password is rejected, while 6 to 16 characters, inclusive, pass. An empty
		// password and a wrong length show the same password_error message.
		final String mail = StringUtils.chagneToString(mailText.getText());
		final String password = StringUtils.chagneToString(passText.getText());
		if(StringUtils.isEmpty(mail)){
			MessageBox.alert(me, me.getString(R.string.mail_null));
		}else if(!mail.contains("@") || !mail.contains(".")){
			MessageBox.alert(me, me.getString(R.string.mail_error));
		}else if(StringUtils.isEmpty(password)){
			MessageBox.alert(me, me.getString(R.string.password_error));
		}else if(password.length() < 6 || password.length() > 16){
			MessageBox.alert(me, me.getString(R.string.password_error));
		}else{
			
			RequestModel map = new RequestModel(true);
			map.setUri("http://www.px-learning.example/pxs/base/regiest/registerByMail.htm");
			map.addParam("mail", mail);
			map.addParam("password", MD5Util.encode(password));
			
			new FormAction(me, R.id.caption, map){
				@Override
				public void handle(String e) {
					// The reply string is parsed into a map; success is read from its "success"
					// key and any error text from "info".
					HashMap<String, Object> map = JsonHelper.getObject(e, HashMap.class); 
					// Boolean.TRUE.equals counts a missing key, null, or the string "true" as
					// failure; only a real Boolean true passes.
					if(Boolean.TRUE.equals(map.get("success"))){
						// submit is overridden to fill name and psw from the final locals captured
						// above, and only then calls the base submit.
						new LoginAction(me, R.id.login){
							@Override
							public void submit() {
								this.name = mail;
								this.psw = MD5Util.encode(password);
								super.submit();
							}
						}.submit();

					}else{
						MessageBox.alert(me, StringUtils.chagneToString(map.get("info")));
					}
				}
			}.submit();
			
		}
	}
	
	public void showMail(){
		findViewById(R.id.login_form).setVisibility(View.VISIBLE);
		// The active tab loses its background and takes gray text, while the other tab gets
		// regiest_background and white text; showPhone does the mirror image.
		mailButton.setBackgroundDrawable(null);
		mailButton.setTextColor(getBaseContext().getResources().getColorStateList(R.color.grayText));
		
		findViewById(R.id.phone_form).setVisibility(View.GONE);
		phoneButton.setBackgroundResource(R.drawable.regiest_background);
		phoneButton.setTextColor(getBaseContext().getResources().getColorStateList(R.color.whiteTextColor));
	}
	
	public void showPhone(){
		findViewById(R.id.phone_form).setVisibility(View.VISIBLE);
		phoneButton.setBackgroundDrawable(null);
		phoneButton.setTextColor(getBaseContext().getResources().getColorStateList(R.color.grayText));
		
		findViewById(R.id.login_form).setVisibility(View.GONE);
		mailButton.setBackgroundResource(R.drawable.regiest_background);
		mailButton.setTextColor(getBaseContext().getResources().getColorStateList(R.color.whiteTextColor));
	}
	
	QQLoginHelper helper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// helper stays null until the QQ button has been tapped, so results arriving before then
		// are not forwarded.
		if(helper != null){
	        helper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b = false;
		Log.i("tabwidget", new StringBuilder(String.valueOf(event.getKeyCode())).append(event.getAction()).append("count:").append(event.getRepeatCount()).append("isTaskRoot").append(this.isTaskRoot()).toString());
		// Only the first back-key press is handled here: the ACTION_DOWN event with repeat count
		// 0. It opens MainActivity, finishes this screen and returns true to consume the event.
		// The key-up event, repeated presses and all other keys go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0 ) {
			MainActivity.show(me);
			finish();
			b = true;
		}else{
			b = super.dispatchKeyEvent(event);
		}
		return b;
	}
		
}
