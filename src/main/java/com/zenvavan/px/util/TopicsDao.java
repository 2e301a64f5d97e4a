/*
 * Static helpers that keep the current user's record in the user_info table and a cached profile
 * in user_expand, using databases opened by PhoneDAO. Each method opens its own handle, runs its
 * statement and closes the handle before returning, so no connection is shared between calls. The
 * insert methods first delete every row, so each table holds at most one row and the readers take
 * the first row a query returns, or null when the table is empty.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**数据库操作类**/
public class TopicsDao {

	
	/**获取用户**/
	public static String[] getCurrentUser(Context context){
		// Stays null when user_info has no rows, and that null is returned to the caller.
		String[] user = null;
		SQLiteDatabase sdb = PhoneDAO.getReadDB(context);
		Cursor cursor = sdb.rawQuery("select user_id,user_name,user_psd,user_icon,user_nickname from user_info", null);
		if(cursor.moveToNext()){
			int index=0;
			user = new String[5];
			// The left-hand index++ runs before the argument, so here slot 0 gets column 0 (index
			// becomes 1, and index-1 is 0); each next line copies the next column into the next
			// slot in select order: id, name, password, icon, nickname.
			user[index++] = cursor.getString(index-1);
			user[index++] = cursor.getString(index-1);
			user[index++] = cursor.getString(index-1);
			user[index++] = cursor.getString(index-1);
			user[index++] = cursor.getString(index-1);
		}
		cursor.close();
		sdb.close();
		return user;
	}
	
	
	/**添加用户**/
	public static synchronized void insertUser(Context context,HashMap<String, String> map){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		// Clearing the table before inserting keeps a single user row, so getCurrentUser cannot
		// pick up an older account.
		sdb.delete("user_info", null, null);
		ContentValues values = new ContentValues();
		values.put("user_id", map.get("userId"));
		values.put("user_name", map.get("name"));
		values.put("user_psd", map.get("psw"));
		values.put("user_icon", map.get("icon"));
		values.put("user_nickname", map.get("nickname"));
		sdb.insert("user_info", null, values);
		sdb.close();
	}
	
	
	/**更新用户**/
	public static synchronized void updateUser(Context context,String[] param){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		String sql = "update user_info set user_name=?, user_psd=?,user_icon=?, user_photo = ? where user_id=?";
		// param[0] is the user id and is bound last to match the where clause; param[1] to
		// param[4] fill name, password, icon and photo, so the array needs five elements.
		sdb.execSQL(sql, new String[]{param[1],param[2],param[3],param[4],param[0]});
		sdb.close();
	}
	
	
	/**删除用户**/
	public static synchronized void delUser(Context context){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		sdb.execSQL("delete from user_info");
		sdb.close();
	}
	

	
	
	
	/**-----------------------   用户信息缓存表  ----------------**/
	/**添加用户缓存**/
	public static void addUserExpand(Context context,HashMap<String, String> map){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		// Deleting first keeps user_expand to one row, which getUserExpand then reads back.
		sdb.delete("user_expand", null, null);
		ContentValues values = new ContentValues();
		values.put("nickname",map.get("nickname"));
		values.put("background",map.get("background"));
		values.put("rtype", map.get("rtype"));
		values.put("qqCode", map.get("qqCode"));
		values.put("sinaCode", map.get("sinaCode"));
		values.put("att", map.get("att"));
		values.put("fans", map.get("fans"));
		values.put("family", map.get("family"));
		values.put("friend", map.get("friend"));
		values.put("photo", map.get("photo"));
		values.put("grade", map.get("grade"));
		sdb.insert("user_expand", null, values);
		sdb.close();
	}
	
	
	/**获取用户缓存**/
	public static HashMap<String, String> getUserExpand(Context context,String uid){
		HashMap<String, String> map = null;
		SQLiteDatabase sdb = PhoneDAO.getReadDB(context);
		// Values are read by position, so the index sequence below must follow this column list.
		Cursor cursor = sdb.rawQuery("select nickname,background,rtype,qqCode,sinaCode,att,fans,family,friend,photo,grade from user_expand", null);
		if(cursor.moveToNext()){
			int index=0;
			map = new HashMap<String, String>();
			map.put("nickname",cursor.getString(index++));
			map.put("background",cursor.getString(index++));
			map.put("rtype",cursor.getString(index++));
			map.put("qqCode",cursor.getString(index++));
			map.put("sinaCode",cursor.getString(index++));
			map.put("att",cursor.getString(index++));
			map.put("fans",cursor.getString(index++));
			map.put("family",cursor.getString(index++));
			map.put("friend",cursor.getString(index++));
			map.put("photo",cursor.getString(index++));
			map.put("grade",cursor.getString(index++));
		}
		cursor.close();
		sdb.close();
		return map;
	}
	
	
	/**删除用户缓存**/
	public static synchronized void delUserExpand(Context context){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		sdb.execSQL("delete from user_expand");
		sdb.close();
	}
}
