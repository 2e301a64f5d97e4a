/*
 * Stores and reads chat group rows in the SQLite table group_table. insertGroup, the nine-argument
 * updateGroup and hasGroup work on a database the caller passes in and leave it open. The
 * Context-based methods open their own database through PhoneDAO and close it before returning.
 * getGroupes lists the groups of the uid that PXUtils.getUid returns, newest time first, as maps.
 * The write methods are static synchronized, so they run one at a time on the class lock;
 * getGroupes and hasGroup are not synchronized.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatGroupDao {

	public static synchronized void insertGroup(SQLiteDatabase db,String id,String groupName,String groupIcon,String content,String groupTime,String groupType,String bidUid,String smallUid,String uid){
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", groupName);
		values.put("icon", groupIcon);
		values.put("time", groupTime);
		values.put("content", content);
		values.put("type",groupType);
		values.put("biguid",bidUid);
		values.put("smalluid",smallUid);
		values.put("uid",uid);
		db.insert("group_table", null, values);
	}
	/**
	 * Rewrites every column except id and readtime on the row whose id matches. When no row
	 * matches, nothing is written, so hasGroup is the way to choose between this and insertGroup.
	 */
	public static synchronized void updateGroup(SQLiteDatabase db,String id,String groupName,String groupIcon,String content,String groupTime,String groupType,String bidUid,String smallUid,String uid){
		ContentValues values = new ContentValues();
		values.put("name", groupName);
		values.put("icon", groupIcon);
		values.put("time", groupTime);
		values.put("content", content);
		values.put("type", groupType);
		values.put("biguid",bidUid);
		values.put("smalluid",smallUid);
		values.put("uid",uid);
		db.update("group_table", values, "id = ?", new String[] { id+"" });
	}

	/**
	 * Changes only readtime, so the fields set by the other updateGroup are kept.
	 */
	public static synchronized void updateGroup(Context context, String id,
			String readTime) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		ContentValues values = new ContentValues();
		values.put("readtime", readTime);
		db.update("group_table", values, "id = ?", new String[] { id + "" });
		db.close();

	}

	public static synchronized void clearAllGroupByUid(Context context,
			String uid) {
			SQLiteDatabase db = PhoneDAO.getWriteDB(context);
			db.delete("group_table", "uid = ?", new String[] { uid});
			db.close();

		
	}
	public static synchronized void delGroup(Context context, String gId) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		db.delete("group_table", "id = ?", new String[] { gId });
		db.close();
	}

	public static ArrayList<HashMap<String, Object>> getGroupes(Context context) {
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = PhoneDAO.getReadDB(context);
		// The column order here must match the n++ reads below: index 0 is id, read as a long, and
		// index 5 is readtime.
		Cursor cur = db.rawQuery("select id,name,icon,content,time,readtime,type, biguid,smalluid from group_table where uid=? order by time desc",new String[] {PXUtils.getUid(context) });
		HashMap<String, Object> map;
		while (cur.moveToNext()) {
			map = new HashMap<String, Object>();
			int n = 0;
			// The id is read with getLong, so groupId holds a Long even though it is written as a
			// String.
			map.put("groupId", cur.getLong(n++));
			map.put("groupName", cur.getString(n++));
			map.put("groupImg", cur.getString(n++));
			map.put("content", cur.getString(n++));
			map.put("time", cur.getLong(n++));
			map.put("readtime", cur.getLong(n++));
			map.put("type", cur.getInt(n++));
			map.put("bigUid",cur.getLong(n++));
			map.put("smallUid",cur.getLong(n++));
			arrayList.add(map);
		}
		cur.close();
		db.close();
		return arrayList;
	}
	/**
	 * Uses the caller's database and does not close it; only the cursor is closed.
	 */
	public static boolean hasGroup(SQLiteDatabase db,String gid){
		boolean flog=false;
		Cursor cur = db.rawQuery("select id from group_table  where id=?  ",new String[]{gid});
		if (cur.moveToNext()) {
			flog=true;
			}
			cur.close();
		return flog;
	}
}
