/*
 * Lists the user's chat groups from a local database and keeps them in sync with the server. On
 * each resume the groups are read locally for an immediate display, then initData fetches group
 * summaries, inserts or updates each one in the local database, and reads the table again. A
 * "chat_group_updated" broadcast triggers the same sync. Tapping a row stamps the group with the
 * current time and opens ChatActivity as a public or private group. A long press offers to leave a
 * private group; after confirmation the server is called and local messages and the group row are
 * deleted.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.http.AsyncAction;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.ChatGroupAdapter;
import com.zenvavan.px.ui.ConfirmDialog;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ChatDao;
import com.zenvavan.px.util.ChatGroupDao;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.OnLoadImgListener;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.ReceiverUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.SysNotifyDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatGroupActivity extends BaseActivity {

	private ChatGroupActivity me = this;

	private ListView mListView;

	private ChatGroupAdapter mAdapter;

	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String,Object>>();

	BroadcastReceiver mUpdateReceiver = null;

	private PopupWinDialog longClickPopMenu = null;

	public static void show(Activity  context, String userId) {

		Intent intent  = new Intent(context, ChatGroupActivity.class);

		intent.putExtra("groundId", userId);

		context.startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  	 	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_group);

		// Keeps the soft keyboard hidden when the screen opens.
		me.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initView();
		registerReceiver();
	}

 
	@Override
	protected void onResume() {
		// Local groups are loaded before the network sync, so the list shows stored data while
		// initData runs.
		initGroups();
		mAdapter.notifyDataSetChanged();
		initData();
		SysNotifyDao.updateChattime(me, System.currentTimeMillis(), "1");
		super.onResume();
	}

	private void registerReceiver() {

		mUpdateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				initData();
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("chat_group_updated");
		// Only broadcasts from senders holding ReceiverUtils.PERMISSION arrive; the receiver is
		// unregistered in onDestroy.
		registerReceiver(mUpdateReceiver, filter, ReceiverUtils.PERMISSION, null);
	}

	public void initView() {

		mListView = (ListView)findViewById(R.id.listview);
		mAdapter = new ChatGroupAdapter(me.getApplicationContext(), datas);
		mAdapter.setOnLoadImgListener(new OnLoadImgListener() {

			@Override
			public void onLoadImg(ImageView view, String uri, int position, Object... params) {
				// The adapter must pass an Integer as the first extra parameter, or this cast
				// fails.
				ZenvavanContext.loadIcon(me, mListView, view, uri, position, (Integer)params[0]);
			}
		});

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A plain ListView with no header views, so position indexes datas directly.
				HashMap<String, Object> item = datas.get(position);

				String groupId = StringUtils.chagneToString(item.get("groupId"));

				ChatGroupDao.updateGroup(me, groupId, new Date().getTime() + "");

				// Both bigUid and smallUid must be numeric strings. "0" and "0" opens
				// PUBLIC_GROUP, while "12" and "0" opens PRIVATE_GROUP.
				if (Long.parseLong(StringUtils.chagneToString(datas.get(position).get("bigUid"))) == 0
						&& Long.parseLong(StringUtils.chagneToString(datas.get(position).get("smallUid"))) == 0) {
					ChatActivity.show(me, R.id.listview, groupId, StringUtils.chagneToString(item.get("groupName")), ChatActivity.PUBLIC_GROUP);
				} else {
					ChatActivity.show(me, R.id.listview, groupId, StringUtils.chagneToString(item.get("groupName")), ChatActivity.PRIVATE_GROUP);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - mListView.getHeaderViewsCount();

				final HashMap<String, Object> data = datas.get(index);

				final ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "退出私聊组", 1));

				// A new dialog is built on each long press. It has a single menu item, so the
				// click ignores i.
				longClickPopMenu = new PopupWinDialog(me, "请选择");
				longClickPopMenu.addMenuItems(longClickMenus);
				longClickPopMenu.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

					@Override
					public void onClick(int i, View v) {
						ConfirmDialog cd = new ConfirmDialog(me, "是否确认退出该私聊组？");
						final String groupId = StringUtils.chagneToString(data.get("groupId"));
						cd.setOnOkClickListener(new ConfirmDialog.OnOkClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AsyncFormAction(me) {

									public boolean start() {
										setUrl("http://www.training-app.example/pxs/chat/member/removeChatMember.htm");
										addParam("userId", PXUtils.getUid(me));
										addParam("groupId", groupId);
										return super.start();
									}

									public void handle(HashMap<String, Object> result) {
										// Local messages and the group row are removed before
										// initData syncs again, so the list drops the group.
										ChatDao.clearAllChat(me, groupId);
										ChatGroupDao.delGroup(me, groupId);
										initData();
										MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
									}
								}.start();
							}
						});
						cd.showConfirm();
						// Closes the menu while the confirm dialog stays open.
						longClickPopMenu.dismiss();
					}
				});
				longClickPopMenu.show(view);
				return true;
			}
		});
	}

	public void initData() {

		new AsyncAction(me) {

			public boolean start() {
				setUrl("http://www.training-app.example/pxs/chat/content/dynamicchatcontent.htm");
				return super.start();
			}

			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {

				ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) result.get("data");

				if (items != null) {
					// One writable database handle is shared by every insert and update and closed
					// after the loop.
					SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);

					for (HashMap<String, Object> item : items) {
						String gid = StringUtils.chagneToString(item.get("groupId"));
						// Rows with a blank or "0" groupId are skipped.
						if (StringUtils.isBlank(gid) || gid.equals("0"))
							continue;
						String gname = StringUtils.chagneToString(item.get("groupName"));
						String gicon = StringUtils.chagneToString(item.get("groupImg"));
						String gbigUid = StringUtils.chagneToString(item.get("bigUid"));
						String gSmallUid = StringUtils.chagneToString(item.get("smallUid"));
						String gcontent = StringUtils.chagneToString(item.get("content"));
						String gtime = StringUtils.chagneToString(item.get("time"));
						String gtype = StringUtils.chagneToString(item.get("type"));

						// Inserts or updates, so one groupId keeps a single local row.
						if (ChatGroupDao.hasGroup(sdb, gid)) {
							ChatGroupDao.updateGroup(sdb, gid, gname, gicon, gcontent, gtime, gtype, gbigUid, gSmallUid, PXUtils.getUid(me));
						} else {
							ChatGroupDao.insertGroup(sdb, gid, gname, gicon, gcontent, gtime, gtype, gbigUid, gSmallUid, PXUtils.getUid(me));
						}
					}
					sdb.close();
					// Reads the updated table back into datas; doUI then redraws the list.
					initGroups();
				}
			}

			public void doUI(HashMap<String, Object> result) {
				 
				 mAdapter.notifyDataSetChanged();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		if (mUpdateReceiver != null) {
			unregisterReceiver(mUpdateReceiver);
		}
		super.onDestroy();
	}

	private void initGroups() {
		// Without a uid the list is not reloaded and keeps its previous rows.
		if (PXUtils.getUid(me) != null) {
			// The field is replaced, and the click handlers read the field, so they index the same
			// list the adapter shows.
			datas = ChatGroupDao.getGroupes(me);
			mAdapter.setDatas(datas);
		}
	}
}
