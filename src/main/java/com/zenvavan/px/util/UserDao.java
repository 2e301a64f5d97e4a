/*
 * Static helpers for the stored account: the user_info row with login, contact and binding
 * columns, the user_expand profile cache and the bs_user_city saved city, all through databases
 * from PhoneDAO. Readers return a map built from the first row, or null when the table is empty.
 * Most methods open and close their own handle; getuid(SQLiteDatabase) instead leaves the given
 * database open for its caller. The two string-array updates call PXUtils.clear() after writing.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class UserDao {
	
	
	/**获取用户**/
	public static HashMap<String, String> getCurrentUser(Context context){
		// Null when user_info is empty; otherwise the ten values are keyed by their column names.
		HashMap<String, String> user = null;
		SQLiteDatabase sdb = PhoneDAO.getReadDB(context);
		Cursor cursor = sdb.rawQuery("select user_id,user_nickname,user_psd,user_icon,user_phone,user_mail,user_qq,user_sina,first_bind_type,isBind_create" +
				" from user_info", null);
		if(cursor.moveToNext()){
			int index=0;
			user = new HashMap<String, String>();
			user.put("user_id", cursor.getString(index++));
			user.put("user_nickname", cursor.getString(index++));
			user.put("user_psd", cursor.getString(index++));
			user.put("user_icon", cursor.getString(index++));
			user.put("user_phone", cursor.getString(index++));
			user.put("user_mail", cursor.getString(index++));
			user.put("user_qq", cursor.getString(index++));
			user.put("user_sina", cursor.getString(index++));
			user.put("first_bind_type", cursor.getString(index++));
			user.put("isBind_create", cursor.getString(index++));
		}
		cursor.close();
		sdb.close();
		return user;
	}
	
	/**
	 * Works on the caller's open database and does not close it, so the caller keeps ownership of
	 * the handle; returns null when no user row exists.
	 */
	public static String getuid(SQLiteDatabase db){
		String uid = null;
		Cursor cursor = db.rawQuery("select user_id from user_info", null);
		if(cursor.moveToNext()){
			int index=0;
			uid = cursor.getString(index++);
		}
		cursor.close();
		return uid;
	}
	
	/**
	 * Opens its own read handle, delegates to getuid(SQLiteDatabase) and closes the handle
	 * afterwards.
	 */
	public static String getuid(Context mContext) {
		SQLiteDatabase db = PhoneDAO.getReadDB(mContext);
		String uid = getuid(db);
		db.close();
		return uid;
	}
	
	/**添加用户**/
	public static synchronized void insertUser(Context context,HashMap<String, Object> param,String ftype,String isBC){
		// Unlike the user_expand and bs_user_city helpers, this adds a row without clearing the
		// table first, so readers get whichever row the query returns first.
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		ContentValues values = new ContentValues();
		// Each value is cast to String, so a non-string entry under these keys throws
		// ClassCastException; a missing key stores NULL.
		values.put("user_id", (String)param.get("userId"));
		values.put("user_psd", (String)param.get("psw"));
		values.put("user_icon", (String)param.get("icon"));
		values.put("user_nickname", (String)param.get("nickname"));
		values.put("user_mail", (String)param.get("mail"));
		values.put("user_phone", (String)param.get("phone"));
		values.put("user_qq", (String)param.get("qq"));
		values.put("user_sina", (String)param.get("sina"));
		values.put("first_bind_type", ftype);
		values.put("isBind_create", isBC);
		sdb.insert("user_info", null, values);
		sdb.close();
	}
	
	/**更新所有**/
	public static synchronized void updateUser(Context context,HashMap<String, Object> param,String ftype,String isBC){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		ContentValues values = new ContentValues();
		values.put("user_id", (String)param.get("userId"));
		values.put("user_psd", (String)param.get("psw"));
		values.put("user_icon", (String)param.get("icon"));
		values.put("user_nickname", (String)param.get("nickname"));
		values.put("user_mail", (String)param.get("mail"));
		values.put("user_phone", (String)param.get("phone"));
		values.put("user_qq", (String)param.get("qq"));
		values.put("user_sina", (String)param.get("sina"));
		values.put("first_bind_type", ftype);
		values.put("isBind_create", isBC);
		// A null where clause overwrites every row in user_info, user_id included.
		sdb.update("user_info", values, null, null);
		sdb.close();
	}
	
	
	/**更新用户**/
	public static synchronized void updateUser(Context context,String[] param){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		String sql = "update user_info set user_nickname=?, user_psd=?, user_icon=? where user_id=?";
		// param is bound in placeholder order, so it lists nickname, password, icon and then the
		// user id.
		sdb.execSQL(sql, param);
		sdb.close();
		// Runs only after the update has been written and the handle closed.
		PXUtils.clear();
	}
	
	/**更新用户**/
	public static synchronized void updateUsers(Context context,String[] param){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		String sql = "update user_info set user_phone=?, user_mail=?, user_qq=?, user_sina=?  where user_id=?";
		// Bound in placeholder order: phone, mail, QQ, Sina, then the user id, five values in all.
		sdb.execSQL(sql, param);
		sdb.close();
		PXUtils.clear();
	}
	
	/**添加用户缓存**/
	public static void addUserExpand(Context context,HashMap<String, String> map){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		// Deleting first leaves at most one cached row for getUserExpand to read.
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
		// Values are read by position, so the index sequence below must follow this select list.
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
	
	/**添加缓存城市**/
	public static synchronized void insertCity(Context context,String city,String code){
		SQLiteDatabase sdb = PhoneDAO.getWriteDB(context);
		// Clearing the table keeps one saved city, so findCity returns the one stored last.
		sdb.delete("bs_user_city", null, null);
		ContentValues values = new ContentValues();
		values.put("city_code", code);
		values.put("city_name", city);
		sdb.insert("bs_user_city", null, values);
		sdb.close();
	}
	
	/**查找缓存城市**/
	public static HashMap<String, String> findCity(Context context){
		HashMap<String, String> map = null;
		SQLiteDatabase sdb = PhoneDAO.getReadDB(context);
		Cursor cursor = sdb.rawQuery("select city_code, city_name from bs_user_city", null);
		// Null when no city has been saved; otherwise city_code and city_name from the first row.
		if(cursor.moveToNext()){
			int index=0;
			map = new HashMap<String, String>();
			map.put("city_code", cursor.getString(index++));
			map.put("city_name", cursor.getString(index++));
		}
		cursor.close();
		sdb.close();
		return map;
	}
	
}
