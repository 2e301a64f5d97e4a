/*
 * Keeps course bookmarks in the bs_bookmark table. addBookmark inserts one row of string fields,
 * and the remove methods delete either by book_id or everything. findBookmarkList reads every row
 * back as maps stored under different key names. Writes go through PhoneDAO, while the read opens
 * its database through DataBaseHelper.
 */
package com.zenvavan.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseDao {

	public static void addBookmark(Context context, String book_id, String book_url, String book_type, String book_title, String book_category, String book_count, String book_name, String book_time, String book_school_id, String book_money, String book_lable) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		ContentValues values = new ContentValues();
		values.put("book_id", book_id);
		values.put("book_url", book_url);
		values.put("book_type", book_type);
		values.put("book_title", book_title);
		values.put("book_category", book_category);
		values.put("book_count", book_count);
		values.put("book_name", book_name);
		values.put("book_time", book_time);
		values.put("book_school_id", book_school_id);
		values.put("book_money", book_money);
		values.put("book_lable", book_lable);
		// No existence check is made, so calling this twice with the same book_id stores a second
		// row unless the table's schema forbids it. removeBookmark then deletes every matching
		// row.
		db.insert("bs_bookmark", null, values);
		db.close();
	}

	public static void removeBookmark(Context context, String book_id) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		db.execSQL("delete from bs_bookmark where book_id = ?", new Object[] { book_id });
		db.close();
	}

	public static void removeAllBookmark(Context context) {
		SQLiteDatabase db = PhoneDAO.getWriteDB(context);
		db.execSQL("delete from bs_bookmark");
		db.close();
	}

	/**
	 * 查询课程链接列表
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<HashMap<String, Object>> findBookmarkList(Context context) {
		DataBaseHelper dbHelper = DataBaseHelper.getInstence(context);

		// The column order here must match the n++ reads below, since values are taken by
		// position.
		String sql = "select book_id, book_url, book_type, book_title, book_category, book_count, book_name, book_time, book_school_id, book_money, book_lable from bs_bookmark where 1=1 order by book_time desc ";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		int n;
		while (cursor.moveToNext()) {
			HashMap<String, Object> bean;
			n = 0;
			bean = new HashMap<String, Object>();
			// Keys are renamed from the columns: book_id becomes bsorId, book_url cover,
			// book_category bsorName, book_count indexList, book_name schoolName and
			// book_school_id userId.
			bean.put("bsorId", cursor.getString(n++));
			bean.put("cover", cursor.getString(n++));
			// book_type, book_time and book_school_id are read back as int and long, not as the
			// strings addBookmark passed in, so callers get numbers under type, createtime and
			// userId.
			bean.put("type", cursor.getInt(n++));
			bean.put("title", cursor.getString(n++));
			bean.put("bsorName", cursor.getString(n++));
			bean.put("indexList", cursor.getString(n++));
			bean.put("schoolName", cursor.getString(n++));
			bean.put("createtime", cursor.getLong(n++));
			bean.put("userId", cursor.getLong(n++));
			bean.put("money", cursor.getString(n++));
			bean.put("lable", cursor.getString(n++));
			data.add(bean);
		}
		cursor.close();
		db.close();
		return data;
	}

}
