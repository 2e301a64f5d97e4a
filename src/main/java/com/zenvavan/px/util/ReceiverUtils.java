/*
 * Sends app-internal events as broadcasts whose action is one of the constants below, with their
 * data in extras. Each sender builds a fresh Intent, adds its extras and sends it through the
 * application context with PERMISSION. Receivers must register for the same action string and read
 * the same extra keys.
 */
package com.zenvavan.px.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class ReceiverUtils {

	/**
	 * Action strings; a receiver's filter must match them exactly.
	 */
	public static final String CHAT_UPDATED = "chat_updated";
	public static final String CHAT_GROUP_UPDATED = "chat_group_updated";
	public static final String CHAT_GROUPList_UPDATED = "chat_grouplist_updated";
	public static final String  MSG_COUNT_UPDATED = "msg_count_updated";
	public static final String  ADV_UPDATED = "adv_updated";
	public static final String  HOME_UPDATED = "home_updated";
	public static final String  MAIN_UPDATED = "main_updated";
	public static final String MOBILEID_UPDATED = "mobileid_updated";
	public static final String EXPLAIN_CLOSE = "explain_close";
	public static final String QQ_USERINFO = "qq_userinfo";
	/** the signature permission (AndroidManifest.xml) that these broadcasts and their receivers require: no other app reads or sends them */
	public static final String PERMISSION = "com.zenvavan.px.permission.BROADCAST";

	/**
	 * Extra keys differ from parameter names: filePath goes under "file", fileUrl under "img",
	 * duration under "createtime" and returner under "uid".
	 */
	public static void sendChatUpdated(Context me, long id, int type, String content,
			String filePath, String fileUrl, long duration, String gid, String returner, String username) {
		Intent i = new Intent(CHAT_UPDATED);
		i.putExtra("id", id);
		i.putExtra("type", type);
		i.putExtra("content", content);
		i.putExtra("file", filePath);
		i.putExtra("img", fileUrl);
		i.putExtra("createtime", duration);
		i.putExtra("gid", gid);
		i.putExtra("uid", returner);
		i.putExtra("username", username);
		// Sending through the application context lets a short-lived Activity context be passed
		// in.
		me.getApplicationContext().sendBroadcast(i, PERMISSION);		
	}

	/**
	 * The update time travels as a String, not a long.
	 */
	public static void senMsgUpdated(Context me, String updateTime) {
		Intent i = new Intent(MSG_COUNT_UPDATED);
		i.putExtra("updateTime", updateTime);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);			
	}

	/**
	 * Reads only "badvUrl" and "badvImg" from the map; a missing key gives a null extra, since
	 * HashMap.get returns null.
	 */
	public static void sendAdvUpdated(Context me, HashMap<String, String> adv) {
		Intent i = new Intent(ADV_UPDATED);
		i.putExtra("adhomeurl", adv.get("badvUrl"));
		i.putExtra("adhomepath", adv.get("badvImg"));

		me.getApplicationContext().sendBroadcast(i, PERMISSION);			
		
	}
	
	public static void sendMobileIdUpdated(Context me, String id) {
		Intent i = new Intent(MOBILEID_UPDATED);
		i.putExtra("mobile_id", id);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);				
	}
	/**
	 * Always carries the fixed pair "app_close" = "closeToken".
	 */
	public static void sendExplain(Context me) {
		Intent i = new Intent(EXPLAIN_CLOSE);
		i.putExtra("app_close", "closeToken");
		me.getApplicationContext().sendBroadcast(i, PERMISSION);				
	}
	
	public static void sendAsyQQUser(Context me,String nick,String head){
		Intent i = new Intent(QQ_USERINFO);
		i.putExtra("nick", nick);
		i.putExtra("head", head);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);					
	}
	

	/**
	 * Five long times, each under an extra key that matches its parameter name.
	 */
	public static void sendMainUpdate(Context me, long subTime, long chatTime, long sysMsgTime, long hTime, long replyTime) {
		Intent i = new Intent(MAIN_UPDATED);
		i.putExtra("subTime", subTime);
		i.putExtra("chatTime", chatTime);
		i.putExtra("sysMsgTime", sysMsgTime);
		i.putExtra("hTime", hTime);
		i.putExtra("replyTime", replyTime);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);				
	}
	/**
	 * No extras; the action alone is the signal.
	 */
	public static void sendHomeUpdate(Context me) {
		Intent i = new Intent(HOME_UPDATED);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);			
	}
	/**
	 * Sends CHAT_GROUP_UPDATED, not CHAT_UPDATED, and carries no extras.
	 */
	public static void sendChatUpdate(Context me) {
		Intent i = new Intent(CHAT_GROUP_UPDATED);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);			
	}
	/**
	 * Passes the result string under "result" with the CHAT_GROUPList_UPDATED action.
	 */
	public static void sendChatListUpdate(Context me,String result) {
		Intent i = new Intent(CHAT_GROUPList_UPDATED);
		i.putExtra("result", result);
		me.getApplicationContext().sendBroadcast(i, PERMISSION);			
	}
}
