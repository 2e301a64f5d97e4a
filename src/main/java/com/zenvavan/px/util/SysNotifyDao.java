/*
 * Keeps five long timestamps for each id in sys_update_notify, using handles from PhoneDAO.
 * insertNotify replaces a record by deleting and then inserting on one handle, so an id keeps a
 * single row as long as writes go through it. updateChattime changes one column in place.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class SysNotifyDao {
	
	//取出系统通知
	public static HashMap<String, Long> getNotify(Context me, String id) {	
		// Returns null when no row exists for id, otherwise a map with five keys. The i++ order
		// must match the column order in the select list.
		SQLiteDatabase sdb = PhoneDAO.getReadDB(me);
		Cursor cursor = sdb.rawQuery("select subTime, chatTime, sysMsgTime,hTime,replyTime from sys_update_notify where id =?", new String[]{id});

		HashMap<String, Long> result = null;
		if (cursor.moveToNext()) {
			result = new HashMap<String, Long>();
			int i = 0;
			result.put("subTime", cursor.getLong(i++));
			result.put("chatTime", cursor.getLong(i++));
			result.put("sysMsgTime", cursor.getLong(i++));
			result.put("hTime", cursor.getLong(i++));
			result.put("replyTime", cursor.getLong(i++));
		}
		cursor.close();
		sdb.close();
		return result;
	}
	
	public synchronized static void insertNotify(Context me, HashMap<String, Long> result, String id) {
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);
		// Deletes first on the same open handle, so the insert below replaces the old row rather
		// than adding a second one.
		delNotify(sdb, id);
		ContentValues values = new ContentValues();
		values.put("id", id);
		// A key missing from result puts null into values, so that column is stored as NULL.
		values.put("subTime", result.get("subTime"));
		values.put("chatTime", result.get("chatTime"));
		values.put("sysMsgTime", result.get("sysMsgTime"));
		values.put("hTime", result.get("hTime"));
		values.put("replyTime", result.get("replyTime"));
		sdb.insert("sys_update_notify", null, values);
		sdb.close();
	}
	
	/**
	 * Works on a handle owned by the caller and does not close it, which lets insertNotify go on
	 * using it.
	 */
	public synchronized static void delNotify(SQLiteDatabase  sdb, String id) {	
		sdb.execSQL("delete from sys_update_notify where id=?", new Object[]{id});
	}
	
	public synchronized static void delNotify(Context me, String id) {
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);
		sdb.execSQL("delete from sys_update_notify where id=?", new Object[]{id});
		sdb.close();	
	}
	
	/**
	 * Updates chatTime only. When no row has this id, nothing is written.
	 */
	public synchronized static void updateChattime(Context me, long time, String id) {
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(me);
		sdb.execSQL("update sys_update_notify set chatTime=?  where id=?", new Object[]{time, id});
		sdb.close();
	}
}
