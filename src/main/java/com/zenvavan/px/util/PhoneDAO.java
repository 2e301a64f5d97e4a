/*
 * Reads and writes a local SQLite database reached through DataBaseHelper.getInstence. It covers
 * the area hierarchy in bs_area, key/value settings in the options table, and emoji characters in
 * ios_emoji. Each method that takes a Context opens a handle, runs one query or statement, and
 * closes the handle before returning. The overloads that take a SQLiteDatabase leave opening and
 * closing to the caller, so several statements can share one handle.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PhoneDAO {

 

	public synchronized static SQLiteDatabase getWriteDB(Context me) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		return db.getWritableDatabase();
	}

	public static SQLiteDatabase getReadDB(Context me) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		return db.getReadableDatabase();
	}

	
	/**
	 * A null aid lists top-level rows, where area_pid is null; otherwise it lists the children of
	 * aid. Each item is {name, id, flag}, and the flag is the string "true" unless area_level is
	 * "3". For example, a row at level "3" gets "false".
	 */
	public static ArrayList<String[]> getAreas(Context me, String aid) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		SQLiteDatabase sdb = db.getReadableDatabase();
		Cursor cursor = null;
		if (aid == null) {
			cursor = sdb.rawQuery("select area_id,area_name,area_level from bs_area where area_pid is null", null);
		} else {
			cursor = sdb.rawQuery("select area_id,area_name,area_level from bs_area where area_pid =?", new String[]{aid});
		}
		
		ArrayList<String[]> data = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
			String[] item = new String[3];
			item[0] = cursor.getString(1);
			item[1] = cursor.getString(0);
			item[2] = String.valueOf(!cursor.getString(2).equals("3"));
			data.add(item);
		}
		cursor.close();
		sdb.close();
		return data;
	}
	
	
	/**
	 * Returns the name from the last matching row, or "" when no row has this id.
	 */
	public static String findAreaNameById(Context me, String aid) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		SQLiteDatabase sdb = db.getReadableDatabase();
		
		Cursor cursor = sdb.rawQuery("select area_name from bs_area where area_id =?" ,  new String[]{aid});
		String data = "";
		while (cursor.moveToNext()) {
			data = cursor.getString(0);
		}
		cursor.close();
		sdb.close();
		return data;
	}
	

	
	/**
	 * Returns null when the key is absent. Only the first row is read, so if a key was inserted
	 * twice, one of its values is returned.
	 */
	public static String getParamValue(Context me, String key) {
		SQLiteDatabase sdb = getReadDB(me);
		Cursor cursor = sdb.rawQuery("select value from options where key =?", new String[]{key});
		String item = null;
		if (cursor.moveToNext()) {
			item = cursor.getString(0);
		}
		cursor.close();
		sdb.close();
		return item;
	}
	
	//保存参数值
	public synchronized static void insertParam(Context me, String key, String value) {
		// Plain insert with no delete beforehand, so earlier rows for the same key stay in the
		// table. To overwrite a value, pair this with delParam.
		SQLiteDatabase sdb = getWriteDB(me);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		sdb.insert("options", null, values);
		sdb.close();
	}
	
	public synchronized static void delParam(Context me, String key) {
		SQLiteDatabase sdb = getWriteDB(me);
		sdb.execSQL("delete from options where key = ?", new String[]{key});
		sdb.close();
	}
	
	//保存参数值
	public synchronized static void insertParam(SQLiteDatabase sdb, String key, String value) {
		// Same insert as the Context version, but the caller owns the handle and must close it.
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		sdb.insert("options", null, values);
	}
	
	public synchronized static void delParam(SQLiteDatabase sdb, String key) {
		sdb.execSQL("delete from options where key = ?", new String[]{key});
	}
	
	public static ArrayList<String> getFaceList(Context context) {
		DataBaseHelper db = DataBaseHelper.getInstence(context);
		SQLiteDatabase sdb = db.getReadableDatabase();
		Cursor cursor = sdb.rawQuery("select sbunicode from ios_emoji where id <85 or( id > 210 and id < 232) " , null);
			
		ArrayList<String> result = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String utemp = "\\u" + cursor.getString(0);
			result.add(decodeUnicode(utemp));
		}
		cursor.close();
		sdb.close();
		return result;
	}
	
	private static String decodeUnicode(String data) {
		int start;
		int end;
		StringBuilder buffer = new StringBuilder();
		start = 0;
		while (start > -1) {
			end = data.indexOf("\\u", start + 1);
			String charStr = "";
			if (end == -1) {
				charStr = data.substring(data.length() - 4, data.length());
			} else {
				charStr = data.substring(end - 4, end);
			}

			char letter = (char) Integer.parseInt(charStr, 16); // 16进制parse整形字符串。
			buffer.append(new Character(letter).toString());
			start = end;
		}
		return buffer.toString();
	}
	
}
