package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.Request;
import com.zenvavan.px.util.BaseHandler;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Binds the user to a school using a binding code plus a captcha image fetched from the server.
 */
public class BindSchoolActivity extends BaseActivity {
	BindSchoolActivity me = this;
	private Intent intent;
	private EditText bindCode;
	private EditText code;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ImageView image;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bind_school);
		init();
		initData();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, BindSchoolActivity.class);
		// On a successful bind the result is RESULT_OK; closing by cancel leaves the default
		// result.
		context.startActivityForResult(intent, 123);
	}

	public void init() {
		intent = getIntent();
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		findViewById(R.id.ok).setOnClickListener(onClickListener);
	}

	public void initData() {
		bindCode = (EditText) findViewById(R.id.password);
		code = (EditText) findViewById(R.id.code);
		image = (ImageView) findViewById(R.id.image);
		// Loads the first captcha; tapping the image afterwards loads a fresh one.
		getYZM();
		image.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.ok:
				final String text = StringUtils.chagneToString(bindCode.getText());
				final String codeText = StringUtils.chagneToString(code.getText());
				// Only the binding code is required here; an empty captcha is sent and left to the
				// server to reject.
				if (StringUtils.isEmpty(text)) {
					MessageBox.alert(me, "请输入绑定码");
					break;
				}
				new AsyncFormAction(me, R.id.password) {
					@Override
					public boolean start() {
						setUrl("http://www.training-app.example/pxs/school/UserSchool/addUserSchool.htm");
						addParam("activationCode", text);
						addParam("chm", codeText);
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// Both outcomes show the server's info text, but only success sets
						// RESULT_OK and closes the screen.
						if (StringUtils.chagneToString(result.get("success")).equals("true")) {
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							BindSchoolActivity.this.setResult(RESULT_OK);
							BindSchoolActivity.this.me.finish();
						} else {
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
						}
					}
				}.start();
				break;
			case R.id.image:
				getYZM();
				break;
			}
		}
	};

	private void getYZM() {
		new BaseHandler() {
			// The bitmap is kept in a field because the empty message only signals completion and
			// carries no data.
			Bitmap b;

			@Override
			public void send(Handler handler) {
				String url = "http://www.training-app.example/pxs/school/UserSchool/schoolCode.htm";
				HttpPost post = new HttpPost(url);
				HttpClient httpClient = Request.getInstence().getHttpClient();
				HttpResponse response;
				try {
					response = httpClient.execute(post);

					// A non-200 reply or an exception sends no message, so the previous captcha
					// stays on screen.
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity httpEntity = response.getEntity();
						// decodeStream returns null for a body that is not an image, which clears
						// the image view.
						b = BitmapFactory.decodeStream(httpEntity.getContent());
						httpEntity.consumeContent();
						Message msg = new Message();
						handler.sendMessage(msg);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onHandleResult(Message msg) {
				image.setImageBitmap(b);
			}
		}.start();
	}
}
