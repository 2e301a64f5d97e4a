/*
 * Keeps a per-user list of saved courses in the bs_course table. Each public method gets its
 * database from the DataBaseHelper singleton, runs one insert, delete or select, and closes that
 * database before returning. addCollection stamps each row with the current time formatted by
 * PXUtils.df. findCollection returns the user's rows ordered by that stored text, descending.
 * findCollectionByMicroId answers true when the course is not yet saved for the user.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CollectionDao {

	/**
	 * Only the writable getter is synchronized; getReadDB is not.
	 */
	public synchronized static SQLiteDatabase getWriteDB(Context context) {
		DataBaseHelper dbHelper = DataBaseHelper.getInstence(context);
		return dbHelper.getWritableDatabase();
	}

	public static SQLiteDatabase getReadDB(Context context) {
		DataBaseHelper dbHelper = DataBaseHelper.getInstence(context);
		return dbHelper.getReadableDatabase();
	}
	
	/**
	 * The bean must have non-null userId and microId, since toString is called on them. The other
	 * fields are cast to String, so a value of another type throws ClassCastException, while a
	 * missing key stores null.
	 */
	public static void addCollection(Context context, HashMap<String, Object> bean){
		Date curDate = new Date();
		
		SQLiteDatabase db = getWriteDB(context);
		
		ContentValues values = new ContentValues();
		values.put("user_id", bean.get("userId").toString());
		values.put("course_id", bean.get("microId").toString());
		values.put("course_time", PXUtils.df.format(curDate));
		values.put("course_title", (String)bean.get("courseTitle"));
		values.put("course_cover", (String)bean.get("courseCover"));
		values.put("course_price", (String)bean.get("coursePrice"));
		values.put("course_teacher", (String)bean.get("courseTeacher"));
		values.put("course_content", (String)bean.get("courseContent"));
		db.insert("bs_course", null, values);
		db.close();
	}
	
	public static void removeCollection(Context context, String course_id, String user_id){
		SQLiteDatabase db = getWriteDB(context);
		// Removes every row matching both the course and the user, however many there are.
		db.execSQL("delete from bs_course where course_id = ? and user_id = ?", new Object[] { course_id, user_id });
		db.close();
	}
	
	public static void removeAllCollection(Context context, String user_id){
		SQLiteDatabase db = getWriteDB(context);
		db.execSQL("delete from bs_course where user_id = ?", new Object[] { user_id });
		db.close();
	}
	
	/**
	 * The result is inverted: true means no row was found.
	 */
	public static boolean findCollectionByMicroId(Context context, String course_id, String user_id){
        HashMap<String, Object> bean = new HashMap<String, Object>();
        DataBaseHelper dbHelper = DataBaseHelper.getInstence(context);
		
        // 根据编号查找结果
        String sql1 = "select course_id from bs_course where 1=1 and user_id = ? and course_id = ? order by course_time desc ";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql1, new String[] { user_id, course_id });
		int n;
		while (cursor.moveToNext()) {
			n = 0;
			bean.put("course_id", cursor.getString(n++));
		}
		cursor.close();
		db.close();
		
		// For example, user 7 with no row for course 3 leaves bean empty, so this returns true.
		if(bean.size()==0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each row becomes a map keyed by its column name, with every value read as a String. No rows
	 * gives an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> findCollection(Context context, String user_id) {
        ArrayList<HashMap<String, Object>> beans = new ArrayList<HashMap<String, Object>>();
        DataBaseHelper dbHelper = DataBaseHelper.getInstence(context);
		
        String sql = "select user_id, course_id, course_time, course_title, course_cover, course_price, course_teacher, course_content" +
        		" from bs_course where 1=1 and user_id = ? order by course_time desc ";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{user_id});
		int n;
		while (cursor.moveToNext()) {
			n = 0;
			HashMap<String, Object> bean = new HashMap<String, Object>();
			bean.put("user_id", cursor.getString(n++));
			bean.put("course_id", cursor.getString(n++));
			bean.put("course_time", cursor.getString(n++));
			bean.put("course_title", cursor.getString(n++));
			bean.put("course_cover", cursor.getString(n++));
			bean.put("course_price", cursor.getString(n++));
			bean.put("course_teacher", cursor.getString(n++));
			bean.put("course_content", cursor.getString(n++));
			beans.add(bean);
		}
        
		cursor.close();
		db.close();
		return beans;
	}
}
