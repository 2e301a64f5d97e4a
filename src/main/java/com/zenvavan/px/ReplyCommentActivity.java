/*
 * Collects reply text for a comment and returns it to the calling activity as its result.
 * showActivity starts this screen for result with RequestCode.REPLY_COMMENT and passes commentId
 * and userName. init shows the user name as the title. Send returns RESULT_OK with the text under
 * "content" and the comment id under "id", and cancel returns RESULT_CANCELED.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class ReplyCommentActivity extends BaseActivity {

	ReplyCommentActivity me = this;
	
	private static HashMap<String, Object> map = new HashMap<String, Object>();
	
	private Intent intent;
	
	private TextView title;
	
	private EditText content;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reply_comment);
        init();
    }

	public static void showActivity(Activity context, String commentId, String userName , int resId){
    	
    	Intent intent = new Intent();
    	// Appending to a StringBuilder turns a null commentId into the text "null" instead of a
    	// null extra.
    	intent.putExtra("commentId", new StringBuilder().append(commentId).toString());
    	intent.putExtra("userName", userName);
    	intent.setClass(context, ReplyCommentActivity.class);
    	context.startActivityForResult(intent, RequestCode.REPLY_COMMENT);
    	
    }
	
	public void init(){
		
		// Kept in a field because the send handler needs commentId, and its own local intent
		// shadows this name, hence me.intent.
		intent = this.getIntent();
		
		title = (TextView) findViewById(R.id.title);
		
		content = (EditText) findViewById(R.id.content);
		
		title.setText(intent.getStringExtra("userName"));
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.setResult(RESULT_CANCELED);
				me.finish();
			}
		});
		
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The edit text's content is turned into a string by StringUtils before it is put
				// in the result.
				intent.putExtra("content", StringUtils.chagneToString(content.getText()));
				intent.putExtra("id", me.intent.getStringExtra("commentId"));
				me.setResult(RESULT_OK,intent);
				me.finish();
				
			}
		});
    	
    }
	
}
