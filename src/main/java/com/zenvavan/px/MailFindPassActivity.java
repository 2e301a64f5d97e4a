/*
 * Handles a password reset by mail. Cancel just closes the screen. Submit reads the mail field and
 * alerts if it is empty. Otherwise it sends a FormAction that posts the address to a fixed URL
 * and, when the reply comes back, shows its "info" value and closes the screen.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

/**
 * 重置邮箱密码界面
 * 
 */
public class MailFindPassActivity extends BaseActivity {

	MailFindPassActivity me = this;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mail_find_pass);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MailFindPassActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		// 标题
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						me.finish();
					}
				});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The field is read at click time, so each press sends whatever the field
						// holds then.
						final String mail = StringUtils
								.chagneToString(((EditText) findViewById(R.id.mail))
										.getText());
						if (StringUtils.isEmpty(mail))
							MessageBox.alert(me, me.getString(R.string.bind_mail_null));
						else 
							new FormAction(me){

								@Override
								public void send(Handler handler) {
									// The URL and the mail parameter are set in the overridden
									// send before super.send, so the request is built with them.
									setUrl("http://www.app-server.example/pxs/base/regiest/editPasswordByMail.htm");
									addParam("mail", mail);
									super.send(handler);
								}

								@Override
								public void handle(String result) {
									// The reply is parsed as a map and its "info" value is shown
									// whatever it reports; the screen then finishes in either
									// case.
									HashMap<String, Object> map = JsonHelper.getObject(result, HashMap.class);
									MessageBox.alert(me, StringUtils.chagneToString(map.get("info")));
									me.finish();
								}
								
							}.submit();
					}
				});
		
	}
}
