/*
 * Opens the app's local SQLite database through one shared helper, building its tables and seed
 * rows by running the raw SQL resource one statement per line, on create and again on each
 * upgrade. Callers get the helper from getInstence and a database from either overridden getter.
 */
package com.zenvavan.px.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvavan.px.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 本地数据库(应用自己的数据库目录下 px.db)，表结构和地区、表情数据来自 res/raw/px.sql(每行一条语句)。
 * DAO 每次用完都 close 数据库：这里每次取库时多加一次引用，DAO 的 close 只释放这一次，库一直保持打开，多线程共用安全。
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "px.db";

	private static DataBaseHelper instance;

	private Context context;

	private DataBaseHelper(Context context) {
		super(context, DB_NAME, null, ZenvavanContext.DB_VERSION);
		this.context = context;
	}

	public static synchronized DataBaseHelper getInstence(Context context) {
		Context app = context.getApplicationContext();
		// The helper is rebuilt only when a different application context arrives, and the old one
		// is closed first so its connection is not left open; keeping the application context
		// rather than an Activity stops the singleton from holding an Activity.
		if (instance == null || instance.context != app) {
			if (instance != null) {
				instance.close();
			}
			instance = new DataBaseHelper(app);
		}
		return instance;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.px), "UTF-8"));
			String line;
			// Each non-blank line must be one complete statement, since execSQL runs a single
			// statement; a statement split across lines would fail.
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					db.execSQL(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			// onCreate cannot throw IOException, so a read failure is rethrown unchecked and the
			// database open fails.
			throw new RuntimeException(e);
		}
	}

	/** px.sql 先删表再建表，升级即重建 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
