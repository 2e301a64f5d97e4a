/*
 * Shows a selectable list of contacts and sends the chosen ones to the server in one request. The
 * static type is set by showActivity before the launch and decides two things. It picks which list
 * loads: 2 loads the family-based friend list, and any other value loads the plain friend list. It
 * also picks where submit posts: 3 adds group members using the groupId extra, and any other value
 * adds family. The list request starts in init, and its response builds the adapter; submit reads
 * the selection from that adapter, so it does nothing until the list has loaded.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.AddByFriendAdapter;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AddByFriendActivity extends BaseActivity {
	AddByFriendActivity me = this;
	AddByFriendAdapter chatAdapt = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static, so every instance shares it, and it keeps the last value passed to showActivity
	 * instead of travelling in the intent.
	 */
	private static int type = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.begin_group_chat);

		init();
	}

	/**
	 * 显示Activity类；
	 * 
	 * @param context
	 * @param types
	 */
	public static void showActivity(Activity context, int types, String groupId) {
		type = types;
		Intent intent = new Intent();
		intent.putExtra("groupId", groupId);
		intent.setClass(context, AddByFriendActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		ListView listView = (ListView) findViewById(R.id.listView);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("好友列表");
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns without sending a request when the list has not loaded yet or nothing is
				// selected.
				if (chatAdapt == null || StringUtils.isEmpty(chatAdapt.getList())) {
					return;
				}
				final String idList = StringUtils.chagneToString(chatAdapt.getList());

				new AsyncFormAction(me) {
					@Override
					public boolean start(){
						if(type == 3) {
							setUrl("http://www.training-portal.example/pxs/chat/member/addChatMemberList.htm");
							// The joined id string has its last character dropped before it is
							// sent; the same happens for the family request below.
							addParam("userIdList", idList.substring(0, idList.length()-1));
							addParam("groupId", me.getIntent().getStringExtra("groupId"));
						} else {
							setUrl("http://www.training-portal.example/pxs/base/base/addFamilyList.htm");
							addParam("familyIdList", idList.substring(0, idList.length()-1));
						}
						return super.start(); 
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						me.finish();
					}
				}.start();
			}
		});
		new AsyncFormAction(me) {   
			@Override
			public boolean start(){
				if(type == 2)
					setUrl("http://www.training-portal.example/pxs/base/base/findFriendListByFamily.htm");
				else
					setUrl("http://www.training-portal.example/pxs/base/base/findFriendList.htm");
				return super.start(); 
			}

			@Override
			public void handle(HashMap<String, Object> result) {

				// The response's data entry replaces the list field and becomes the adapter's
				// rows.
				list = (ArrayList<HashMap<String, Object>>) result.get("data");
				chatAdapt = new AddByFriendAdapter(me,list);
				listView.setAdapter(chatAdapt);
			}
		}.start();
	}
}
