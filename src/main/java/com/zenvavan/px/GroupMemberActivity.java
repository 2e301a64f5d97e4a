/*
 * Shows a chat group's member list and lets the user add members by picking friends, by sending an
 * SMS invitation, or by scanning a QR code. showActivity requests the member list and passes the
 * whole response map as a parcelable under "result", with the group id under "groundId". init
 * reads both keys, marks the user as admin when the response's adminId matches the current uid,
 * and builds the adapter. A scan result reaches twoCode through onActivityResult and, after the
 * user confirms, becomes an add-member request. Any other returned request code reloads the list
 * through initData.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.ui.GroupMemberAdapter;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMemberActivity extends BaseActivity {
	PullToRefreshListView listView;
	GroupMemberActivity me = this;
	GroupMemberAdapter famAdapt = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private String groupId = ""; // 群ID
	/**
	 * Kept as the text "true" or "false" and handed to the adapter unchanged; only init sets it to
	 * "true".
	 */
	private String isAdmin = "false"; // 是否为群管理员

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_member);
		init();
	}

	/**
	 * 跳转
	 * 
	 * @param context
	 * @param groundId
	 *            群ID
	 */
	public static void showActivity(final Activity context,
			final String groundId) {
		// The new screen is started inside handle with the response map, so it opens from the list
		// request's result rather than before it.
		new AsyncFormAction(context, R.id.title) {
			@Override
			public boolean start() {
				setUrl("http://www.pxs-server.example/pxs/chat/member/listChatMember.htm");
				addParam("groupId", groundId);
				return super.start();
			}

			public void handle(HashMap<String, Object> result) {

				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				IntentEntity ie = new IntentEntity(result);
				mBundle.putParcelable("result", ie);
				intent.putExtras(mBundle);
				// The key is spelled "groundId", and init reads the same spelling, so both must
				// change together.
				intent.putExtra("groundId", groundId);
				intent.setClass(context, GroupMemberActivity.class);
				context.startActivity(intent);
			}
		}.start();
	}

	/**
	 * 初始化
	 */
	public void init() {
		IntentEntity ie = (IntentEntity) getIntent().getParcelableExtra(
				"result");
		HashMap<String, Object> map = ie.getMap();
		list = (ArrayList<HashMap<String, Object>>) map.get("data");
		groupId = getIntent().getStringExtra("groundId");
		// Both sides are compared as strings, so a numeric adminId such as 42 matches the uid text
		// "42".
		if (StringUtils.chagneToString(map.get("adminId")).equals(
				PXUtils.getUid(me))) {
			isAdmin = "true";
		}
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		famAdapt = new GroupMemberAdapter(me, listView, list, groupId, isAdmin);
		listView.setAdapter(famAdapt);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				me.finish();
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
				// The item order must match the switch cases below: index 0 is friends, 1 is SMS
				// and 2 is the QR scan.
				pop.addItems(new String[] { "从好友中添加", "从通讯录中添加", "通过二维码扫描" });
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					@Override
					public void onClick(int i, View view) {
						switch (i) {
						case 0:
							BeginGroupChatActivity.showActivity(me, "1",
									groupId);
							break;
						case 1:
							new AsyncFormAction(me) {
								@Override
								public boolean start() {
									setUrl("http://www.pxs-server.example/pxs/base/base/getSms.htm");
									addParam("type", "2"); // 群
									addParam("groupId", groupId);

									return super.start();
								}

								public void handle(HashMap<String, Object> result) {
									// success is compared as text. When it is "true", data.content
									// is passed to the SMS helper; otherwise the server's info
									// message is shown.
									if (StringUtils
											.chagneToString(result.get("success"))
											.equals("true")) {
										HashMap<String, Object> map = (HashMap<String, Object>) result
												.get("data");
										PhoneUtils.sms(
												me,
												StringUtils
														.chagneToString(map
																.get("content")));
									} else {
										MessageBox.alert(me, StringUtils
												.chagneToString(result
														.get("info")));
									}
								}
							}.start();
							break;
						case 2:
							// The result comes back through onActivityResult with this request
							// code and is routed to twoCode.
							Scan2DCodeActivity.startForResult(me,
									RequestCode.SCAN_2D_CODE, Scan2DCodeActivity.SCAN_TREE);
							break;
						}
						// Runs after every choice, so the popup closes even for an index outside 0
						// to 2.
						pop.dismiss();
					}
				});
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item,null));
			}
		});

		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direcition) {
				// Direction 2 is treated as pull-to-refresh and any other value as load-more, but
				// both lead to the same reflash path.
				if (direcition == 2) {
					me.onRefresh(direcition);
				} else {
					me.onMore(direcition);
				}
			}
		});
	}

	public void onMore(int slide) {
		reflash(slide);
	}

	public void onRefresh(int slide) {
		reflash(slide);
	}

	private void reflash(int slide) {
		me.onRefreshComplete(slide);
	}

	/**
	 * Only redraws the current list and closes the pull indicator; nothing is fetched here, so new
	 * members appear only after initData.
	 */
	private void onRefreshComplete(int state) {
		famAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
	}

	public void twoCode(Intent data) {
		// 处理扫描结果
		if (data != null) {
			HashMap<String, Object> map = null;
			try { // an ordinary code (not the base64 JSON of a profile card) or no value: no name or id, so invalid below
				map = JsonHelper.getObject(
						new String(android.util.Base64.decode(data.getStringExtra("resultValue").getBytes(), android.util.Base64.DEFAULT)),
						HashMap.class);
			} catch (RuntimeException e) {
			}
			// map stays null when the extra is missing or decoding or parsing threw, so name and
			// id become null and the invalid-code alert is shown.
			final String name = map == null ? null : (String) map.get("nickname");
			final String id = map == null ? null : (String) map.get("userId");
			if (StringUtils.isBlank(name) || StringUtils.isBlank(id)) {
				MessageBox.alert(me, "无效的二维码");
			} else {
				// The prompt shows the scanned nickname; only the scanned userId and the current
				// groupId are sent to the server.
				String tsContent = "您是否要邀请[" + name + "]成为您的群成员";
				Dialog alertDialog = new AlertDialog.Builder(me)
						.setTitle("提示").setMessage(tsContent)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {
								new AsyncFormAction(me) {
									@Override
									public boolean start() {
										setUrl("http://www.pxs-server.example/pxs/chat/member/addChatMember.htm");
										addParam("userId", id);
										addParam("groupId", groupId);
										return super.start();
									}

									public void handle(HashMap<String, Object> result) {
										MessageBox.alert(
												me,
												StringUtils
														.chagneToString(result
																.get("info")));
										// The list is reloaded after the server replies, whatever
										// its info message says.
										initData();
									}
								}.start();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {

							}
						}).create();
				alertDialog.show();
			}
		}
	}

	public void initData() {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://www.pxs-server.example/pxs/chat/member/listChatMember.htm");
				addParam("groupId", groupId);
				return super.start();
			}

			public void handle(HashMap<String, Object> result) {
				// The list and the adapter are both replaced rather than updated in place, because
				// the adapter was built around the old list object.
				list = (ArrayList<HashMap<String, Object>>) result.get("data");
				famAdapt = new GroupMemberAdapter(me, listView, list, groupId,
						isAdmin);
				listView.setAdapter(famAdapt);
			}
		}.start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so a cancelled return still takes one of these paths.
		// Returning from the friend picker falls to default and reloads the list.
		switch (requestCode) {
		case RequestCode.SCAN_2D_CODE:
			// twoCode does nothing when data is null, for example when the scan is backed out of.
			twoCode(data);
			break;
		default:
			initData();
			break;
		}
	};
}
