/*
 * Sets a remark name on a family member, a friend or a chat group member. A caller starts this
 * screen for a result, passing a user id, a type code and optionally a group id, and init copies
 * these extras into fields. If the text is blank, submit just closes the screen. Otherwise it
 * posts the text to the endpoint chosen by the type. After the server answers, the screen sets
 * result code 123 and finishes.
 */
package com.zenvavan.px;

import static com.zenvavan.px.util.StringUtils.chagneToString;
import static com.zenvavan.px.util.StringUtils.isBlank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenvavan.px.http.AsyncFormAction;

import java.util.HashMap;

public class EditRemarkActivity extends BaseActivity {
	/**
	 * Filled from the launching intent in init; type picks the endpoint, and groupId is sent only
	 * for type "2".
	 */
	private String userId;
	private String type;
	private String groupId;
	private EditText editText;
	EditRemarkActivity me = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_remark);
		init();
	}

	/**
	 * Variant without a group: stores "0" as groupId so init still reads a value. Both variants
	 * use request code 123.
	 */
	public static void showActivity(Activity context, String uid, String types) {
		Intent intent = new Intent();
		intent.putExtra("userId", uid);
		intent.putExtra("type", types);
		intent.putExtra("groupId", "0");
		intent.setClass(context, EditRemarkActivity.class);
		context.startActivityForResult(intent, 123);
	}
	
	public static void showActivity(Activity context, String uid, String types,String groupId) {
		Intent intent = new Intent();
		intent.putExtra("userId", uid);
		intent.putExtra("type", types);
		intent.putExtra("groupId", groupId);
		intent.setClass(context, EditRemarkActivity.class);
		context.startActivityForResult(intent, 123);
	}

	public void init() {
		userId = getIntent().getStringExtra("userId");
		type = getIntent().getStringExtra("type");
		groupId = getIntent().getStringExtra("groupId");
		editText = (EditText) findViewById(R.id.remark);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input closes the screen without calling setResult, so
				// the caller gets no 123 result.
				if (isBlank(chagneToString(editText.getText()))) {
					me.finish();
				}else{
					new AsyncFormAction(me){
						@Override
						public boolean start() {
							// Types "0" and "1" send the text as "name" to the family or friend
							// endpoint; type "2" sends it as "remark" together with groupId.
							if(type.equals("0")){
								setUrl("http://www.server.example/pxs/base/base/editFamilyRemark.htm");
								addParam("name", chagneToString(editText.getText()));
							}else if (type.equals("1")) {
								setUrl("http://www.server.example/pxs/base/base/editFriendRemark.htm");
								addParam("name", chagneToString(editText.getText()));
							}else if (type.equals("2")) {
								setUrl("http://www.server.example/pxs/chat/member/remarkChatMember.htm");
								addParam("groupId", groupId);
								addParam("remark", chagneToString(editText.getText()));
							}
							// userId is added after the type-specific parameters, whatever the
							// type.
							addParam("userId", userId);
							return super.start();
						}
						
						@Override
						public void handle(HashMap<String, Object> result) {
							// Runs on any response, so result code 123 is set with no data intent
							// whether or not the server reported success.
							me.setResult(123, null);
							me.finish();
						}
					}.start();
				}
			}
		});
	}
}
