/*
 * Settings screen with two check boxes for message alerts, each backed by a stored parameter under
 * its own key. initOption ties one box to one key: it reads the stored value when the screen opens
 * and writes "1" or "0" whenever the box changes. Each change also raises PXUtils.reSetNoiteSet.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;

/**
 * 消息提醒设置: 声音(isVoice), 震动(isShock)
 */
public class MessageRemidActivity extends BaseActivity {

	MessageRemidActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_remid);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MessageRemidActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		initOption(R.id.notice, "isVoice");
		initOption(R.id.shock, "isShock");
	}

	private void initOption(int id, final String key) {
		CheckBox box = (CheckBox) findViewById(id);
		// Only a stored "0" leaves the box unchecked. Any other result from getParamValue shows it
		// checked.
		box.setChecked(!"0".equals(PhoneDAO.getParamValue(me, key)));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The old row is deleted before the insert, so each key keeps a single value.
				PhoneDAO.delParam(me, key);
				PhoneDAO.insertParam(me, key, isChecked ? "1" : "0");
				PXUtils.reSetNoiteSet = true;
			}
		});
	}
}
