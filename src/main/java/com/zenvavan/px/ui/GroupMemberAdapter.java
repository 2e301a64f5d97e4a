/*
 * Binds one group member per row with avatar and name; for a group admin it shows an edit-remark
 * button on every row and a remove button on every row except the admin's own. The admin flag and
 * group id are fixed at construction. Removal runs through removeMember: a confirmation dialog,
 * then an asynchronous form post. Only in that post's handle callback is the member's map dropped
 * from the shared mData list and the list refreshed.
 */
package com.zenvavan.px.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.EditRemarkActivity;
import com.zenvavan.px.R;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 群成员列表(listChatMember.htm)；群管理员可修改成员备注、移除成员
 */
public class GroupMemberAdapter extends MapListAdapter {
	private Activity me;
	private PullToRefreshListView listView;
	private String groupId;
	private boolean isAdmin;

	static class ViewCache {
		private ImageView icon;
		private TextView name;
		private View edit;
		private View delete;
	}

	public GroupMemberAdapter(Context context, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> mData,
			String groupId, String isAdmin) {
		super(context, mData);
		// The context must be an Activity, because any other Context fails this cast with
		// ClassCastException.
		this.me = (Activity) context;
		this.listView = listView;
		this.groupId = groupId;
		// Only the exact text "true" grants admin controls, so "TRUE", "1" or null leave both
		// buttons hidden.
		this.isAdmin = "true".equals(isAdmin);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		ViewCache cache;
		if (convertView == null || convertView.getTag() == null) {
			cache = new ViewCache();
			convertView = mInflater.inflate(R.layout.group_member_item, parent, false);
			cache.icon = (ImageView) convertView.findViewById(R.id.icon);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.edit = convertView.findViewById(R.id.btn_edit);
			cache.delete = convertView.findViewById(R.id.btn_delete);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		// userId must hold a decimal number, because Long.valueOf throws NumberFormatException on
		// any other text when the avatar URL is built.
		final String userId = StringUtils.chagneToString(data.get("userId"));
		ZenvavanContext.loadIcon(me, listView, cache.icon, PXUtils.getHeaderUrl(Long.valueOf(userId)), position, R.drawable.user_head);
		cache.name.setText(StringUtils.chagneToString(data.get("name")));
		if (isAdmin) {
			cache.edit.setVisibility(View.VISIBLE);
			// The listener is replaced on each bind, so a recycled row opens the remark editor for
			// its current userId and not for the member it showed before.
			cache.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditRemarkActivity.showActivity(me, userId, "2", groupId);
				}
			});
		} else {
			cache.edit.setVisibility(View.GONE);
		}
		// The check compares the row's userId text with the logged-in uid, so an admin never gets
		// a remove button on their own row.
		if (isAdmin && !userId.equals(PXUtils.getUid(me))) {
			cache.delete.setVisibility(View.VISIBLE);
			cache.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeMember(data, userId);
				}
			});
		} else {
			cache.delete.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * data is captured as the map object rather than as a position, so the later remove still
	 * finds the right row if the list shifted while the dialog or request was pending. If several
	 * maps are equal, List.remove drops the first one.
	 */
	private void removeMember(final HashMap<String, Object> data, final String userId) {
		ConfirmDialog cd = new ConfirmDialog(me, "确定将" + StringUtils.chagneToString(data.get("name")) + "移出该群吗？");
		cd.setOnOkClickListener(new ConfirmDialog.OnOkClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://www.pxs-server.example/pxs/chat/member/removeChatMember.htm");
						addParam("groupId", groupId);
						addParam("userId", userId);
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						mData.remove(data);
						notifyDataSetChanged();
						MessageBox.toast(me, "移除成功");
					}
				}.start();
			}
		});
		cd.showConfirm();
	}
}
