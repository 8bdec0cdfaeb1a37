/*
 * Creates and opens the SQLite database that stores download progress. Its single table
 * download_temp holds one row per download path and thread id, with the number of bytes that
 * thread has written. One lazily created instance is shared. An upgrade drops the table and
 * recreates it, so all saved progress is lost.
 */
package com.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "vod_progress.db";
	private static final int DB_VERSION = 1;
	private static DownloadDbHelper instance;

	private DownloadDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static DownloadDbHelper getInstance(Context context) {
		if (instance == null) {
			// Only the context from the first call is used; later calls return the same helper.
			instance = new DownloadDbHelper(context);
		}
		return instance;
	}

	/**
	 * 创建表
	 * 
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS download_temp (" + "_id integer primary key autoincrement, " + "downpath varchar(100), " + "threadid INTEGER, " + "downlength INTEGER)");
	}

	/**
	 * 升级时，只删除表，重新创建，以便适应新的表结构
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any saved progress rows are discarded here, not migrated.
		db.execSQL("DROP TABLE IF EXISTS download_temp");
		onCreate(db);
	}
}
