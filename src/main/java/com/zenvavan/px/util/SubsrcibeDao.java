/*
 * Stores subscription times in bs_subscribe, keyed by sub_id, through DataBaseHelper's handles.
 * Each method opens a handle, runs one statement and closes it again.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class SubsrcibeDao {

	public synchronized static SQLiteDatabase getWriteDB(Context me) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		return db.getWritableDatabase();
	}

	public static SQLiteDatabase getReadDB(Context me) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		return db.getReadableDatabase();
	}
	
	

	/**
	 * Inserts without checking for an existing sub_id, so repeated calls add extra rows for the
	 * same id.
	 */
	public synchronized static void addSubsrcibe( Context me, String subId, String time){
		SQLiteDatabase sdb = getWriteDB(me);
		ContentValues values = new ContentValues();
		values.put("sub_id", subId);
		values.put("sub_time", time);
		sdb.insert("bs_subscribe", null, values);	
		sdb.close();	
		
	}

	/**
	 * Returns an empty map when nothing matches. If several rows match, the values from the last
	 * row read are kept.
	 */
	public static HashMap<String, Object> findSubsrcibe(Context me, String subId) {
		DataBaseHelper db = DataBaseHelper.getInstence(me);
		SQLiteDatabase sdb = db.getReadableDatabase();
		
		Cursor cursor = sdb.rawQuery("select sub_id, sub_time from bs_subscribe where sub_id =?" ,  new String[]{subId});
		HashMap<String, Object> data = new HashMap<String, Object>();
		while (cursor.moveToNext()) {
			data.put("subId", cursor.getString(0));
			data.put("subTime", cursor.getString(1));
		}
		cursor.close();
		sdb.close();
		return data;		
	}

	
	/**
	 * Changes only sub_time. If no row has subId, nothing is changed and no row is created.
	 */
	public static void updateSubsrcibe(Context me, String subId, String subTime){
		 DataBaseHelper db = DataBaseHelper.getInstence(me);
		 SQLiteDatabase sdb = db.getWritableDatabase();
		 ContentValues values = new ContentValues();
		 values.put("sub_time", subTime);
		 sdb.update("bs_subscribe", values, "sub_id = ?", new String[]{subId});
		 
		 sdb.close();
		 db.close();		
	}

	public static void deleteSubsrcibe(Context me, String subId){
		SQLiteDatabase sdb = getWriteDB(me);
		sdb.execSQL("delete from bs_subscribe where sub_id = ?", new String[]{subId});
		sdb.close();		
	}

}
