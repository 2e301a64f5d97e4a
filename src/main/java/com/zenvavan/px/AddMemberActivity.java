/*
 * Offers three ways to add a friend, family member or group member, chosen by the type extra (1, 2
 * or 3), and sends the invitation itself for the scan route. showActivity starts the screen for a
 * result, passing the type as a string and the group id, and init reads both back before wiring
 * the menu buttons. The friend-list and address-book routes hand off to other activities. A
 * scanned code comes back through onActivityResult, which decodes it, asks for confirmation and
 * posts the invitation to the type's endpoint under the type's id parameter.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class AddMemberActivity extends BaseActivity {
	AddMemberActivity me = this;
	private int type = 0;//1好友，2家人，3群成员
	private String groupId = "";//群组ID
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_member);

		init();
	}
	/**
	 * 显示Activity类；
	 * @param context
	 */
	public static void showActivity(Activity context, int type, String groupId){
		Intent intent=new Intent();
		intent.putExtra("type", type+"");
		intent.putExtra("groupId", groupId);
		intent.setClass(context, AddMemberActivity.class);
		// Request code 123 is what the caller receives in its own onActivityResult when this
		// activity finishes.
		context.startActivityForResult(intent, 123);
	}  
	public void init() {
		// The type travels as a string, so it is parsed here; init relies on showActivity having
		// put this extra.
		type = Integer.parseInt(this.getIntent().getStringExtra("type"));
		groupId = this.getIntent().getStringExtra("groupId");
		// For friends (type 1), the add-from-friend-list entry is hidden.
		if (type == 1) {
			findViewById(R.id.menu_1).setVisibility(View.GONE);
		}
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.menu_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//从好友列表添加
				AddByFriendActivity.showActivity(me, type, groupId);
			}
		});
		findViewById(R.id.menu_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//从通讯录添加
				AddByBookActivity.showActivity(me);
			}
		});
		findViewById(R.id.menu_3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//扫描二维码添加
				Scan2DCodeActivity.startForResult(me, RequestCode.SCAN_2D_CODE, Scan2DCodeActivity.SCAN_TREE);
			}
		});     
	}   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the scan request that returns data is handled here.
		if (requestCode == RequestCode.SCAN_2D_CODE && data != null) {
			HashMap<String, Object> map = null;
			try { // an ordinary code (not the base64 JSON of a profile card) or no value: no name or id, so invalid below
				String json = new String(Base64.decode(data.getStringExtra("resultValue").getBytes(), Base64.DEFAULT));
				map = JsonHelper.getObject(json, HashMap.class);
			} catch (RuntimeException e) {
			}
			// Both nickname and userId must be non-blank for the code to count; otherwise the
			// invalid-code alert is shown.
			final String name = map == null ? null : (String)map.get("nickname");
			final String id = map == null ? null : (String)map.get("userId");
			if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(id)) {
				String tsContent = "";
				String url = "";
				// Picks the prompt and endpoint by type; for a type outside 1 to 3, both stay
				// empty.
				switch (type) {
				case 1:
					tsContent = "您是否要邀请["+name+"]成为您的好友";
					url = "http://www.training-portal.example/pxs/base/base/addFriend.htm";
					break;
				case 2:
					tsContent = "您是否要邀请["+name+"]成为您的家人";
					url = "http://www.training-portal.example/pxs/base/base/addFamily.htm";
					break;
				case 3:
					tsContent = "您是否要邀请["+name+"]成为您的群成员";
					url = "http://www.training-portal.example/pxs/chat/member/addChatMember.htm";
					break;
				}
				// Copied into a final local so the anonymous request class can read it.
				final String urls = url;
				AlertDialog alertDialog = new AlertDialog.Builder(me)
				.setTitle("提示")
				.setMessage(tsContent)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {               
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						new AsyncFormAction(me) {
							@Override
							public boolean start(){
								setUrl(urls);
								// The id goes under a type-specific parameter name, and group
								// invitations also carry the group id read in init.
								switch (type) {
								case 1:
									addParam("friendId", id);
									break;
								case 2:
									addParam("familyId", id);
									break;
								case 3:
									addParam("userId", id);
									addParam("groupId", groupId);
									break;
								}
								return super.start();
							}

							public void handle(HashMap<String, Object> result) {
								// Shows the server's info text to the user.
								MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
							}
						}.start();
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
				.create();
				alertDialog.show();
			} else {
				MessageBox.alert(me,"无效的二维码");
			}
		}
	}
}
