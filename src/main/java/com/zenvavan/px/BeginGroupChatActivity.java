package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.RequestModel;
import com.zenvavan.px.ui.AddByFriendAdapter;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Lists friends (or family when type is "2") to pick from, then either creates a new chat group
 * (type "0") or adds the picked users to an existing group.
 */
public class BeginGroupChatActivity extends BaseActivity {
	private PullToRefreshListView listView;
	BeginGroupChatActivity me = this;
	AddByFriendAdapter chatAdapt = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private String nameList = "";
	private String scrollType = "1";
	private String latitude = "";
	private String longitude = "";
	private String type = "";
	private String groupId = "";
	private int oldPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.begin_group_chat);
		init();
	}

	/**
	 * Uses group id "0" because no group exists yet; fire-and-forget, so no result comes back.
	 */
	public static void showActivity(Activity context, String type) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("groupId", "0");
		intent.setClass(context, BeginGroupChatActivity.class);
		context.startActivity(intent);
	}

	public static void showActivity(Activity context, String type, String chatId) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("groupId", chatId);
		intent.setClass(context, BeginGroupChatActivity.class);
		// Request code 123 matches the result code set after members are added, so the caller can
		// tell the add succeeded.
		context.startActivityForResult(intent, 123);
	}

	public void init() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		type = getIntent().getStringExtra("type");
		groupId = getIntent().getStringExtra("groupId");
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		String location = PhoneDAO.getParamValue(me, "lon_loc");
		if (StringUtils.isNotBlank(location)) {
			// The stored location is "longitude,latitude"; a value without a comma would leave
			// maps[1] out of range.
			String[] maps = location.split(",");
			longitude = maps[0];
			latitude = maps[1];
		}
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection sends nothing, which also keeps the substring below from
				// getting a negative end index.
				if (chatAdapt == null || StringUtils.isEmpty(chatAdapt.getList())) {
					return;
				}
				nameList = chatAdapt.getList();
				new AsyncFormAction(me, 0, new RequestModel(true)) {
					@Override
					public boolean start() {
						if (type.equals("0")) {
							setUrl("http://www.training-app.example/pxs/chat/groups/createChatGroup.htm");
							addParam("intro", "");
							addParam("logo", "");
							addParam("longitude", longitude);
							addParam("latitude", latitude);
							// Drops the trailing separator the selection string ends with, e.g.
							// "5,7," becomes "5,7".
							addParam("userIds", nameList.substring(0, nameList.length() - 1));
						} else {
							setUrl("http://www.training-app.example/pxs/chat/member/addChatMemberList.htm");
							addParam("userIdList", nameList.substring(0, nameList.length() - 1));
							addParam("groupId", groupId);
						}
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						if (type.equals("0")) {
							String groupId = StringUtils.chagneToString(result.get("groupId"));
							// split drops trailing empty strings, so "5," gives 1 (private chat)
							// and "5,7," gives 2 (public group).
							if (nameList.split(",").length > 1) {
								ChatActivity.show(me, R.id.submit, groupId, (String) result.get("groupName"), ChatActivity.PUBLIC_GROUP);
							} else {
								ChatActivity.show(me, R.id.submit, groupId, (String) result.get("groupName"), ChatActivity.PRIVATE_GROUP);
							}
						} else {
							BeginGroupChatActivity.this.setResult(123);
						}
						me.finish();
					}
				}.start();

			}
		});
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Direction 2 is a pull-down and asks for rows newer than the first item; anything
				// else pages older rows from the last item.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		listView.onSlideUp();
	}

	public void onMore(int slide) {
		Date time = null;
		if (list.isEmpty()) {
			time = new Date();
		} else {
			// createtime is held as epoch milliseconds in a Long.
			time = new Date((Long) list.get(list.size() - 1).get("createtime"));
		}
		reflash(slide, PXUtils.df.format(time));
	}

	public void onRefresh(int slide) {
		Date time = null;
		if (list.isEmpty()) {
			time = new Date();
		} else {
			time = new Date((Long) list.get(0).get("createtime"));
		}
		reflash(slide, PXUtils.df.format(time));
	}

	private void reflash(final int slide, String time) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				if (type.equals("2")) {
					setUrl("http://www.training-app.example/pxs/base/base/findFamilyList.htm");
				} else {
					setUrl("http://www.training-app.example/pxs/base/base/findFriendList.htm");
				}
				addParam("results", "50");
				addParam("time", time);
				addParam("direction", scrollType);
				// A request that never starts still ends the refresh so the list stops its loading
				// state; true is returned either way.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				final ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				if (slide == 2) {// 下拉
					// New rows go in above the current ones, so shifting by their count keeps the
					// same row in view: first visible 3 plus 10 new gives 13.
					oldPostion = listView.getFirstVisiblePosition() + datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// The list holds at most 50 rows. With 30 old and 15 new, the view lands at
					// 30, the first new row. With 45 old and 20 new, it lands at 50 - 20 = 30.
					if (oldSize + newSize <= 50) {
						oldPostion = oldSize;
					} else {
						oldPostion = 50 - newSize;
					}
				}
				me.list = ListHelper.fillData(me.list, datas, "createtime", 50, slide);
				if (chatAdapt == null) {
					chatAdapt = new AddByFriendAdapter(me, list);
				} else {
					chatAdapt.setData(list);
				}
				listView.setAdapter(chatAdapt);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private void onRefreshComplete(int state) {
		if (chatAdapt != null) {
			chatAdapt.notifyDataSetChanged();
		}
		listView.onRefreshComplete();
		// Restores the position worked out in handle, failure or error, after the data and adapter
		// are updated.
		listView.setSelection(oldPostion);
	}
}
