/*
 * Reads and writes the per-thread progress rows in download_temp for FileDownloader. A writable
 * database is opened in the constructor and used by every method until close(). FileDownloader
 * calls these in order: first deleteByPath, then saveProgress to insert one row per thread, then
 * updateThreadProgress as bytes arrive, and loadProgress when it resumes. Each method except
 * saveProgress catches and prints its exceptions instead of throwing.
 */
package com.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class DownloadProgressDao {

	private DownloadDbHelper dbHelper;
	private SQLiteDatabase database;

	public DownloadProgressDao(Context context) {
		dbHelper = DownloadDbHelper.getInstance(context);
		// This one handle is shared by all methods, so none of them may be called after close().
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * 关闭数据库
	 * 
	 */
	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * 删除下载记录
	 * 
	 * @param urlPath	下载路径
	 * 
	 */
	public void deleteByPath(String urlPath) {
		try {
			// Removes every thread's row for this path.
			database.execSQL("delete from download_temp where downpath=?", new Object[] { urlPath });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除下载全部记录
	 * 
	 */
	public void deleteAll() {
		try {
			database.execSQL("delete from download_temp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取特定URL每条线程已经下载文件长度
	 * 
	 * @param path 路径
	 *            
	 * @return 线程id对应下载的长度
	 */
	public Map<Integer, Integer> loadProgress(String path) {
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select threadid, downlength from download_temp where downpath=?", new String[] { path });
			while (cursor.moveToNext()) {
				// If a path has more than one row for the same thread id, the later row replaces
				// the earlier one in the map.
				data.put(cursor.getInt(0), cursor.getInt(1));// 把线程id和该线程已下载的长度设置和map中
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// After a query error this may be empty or partly filled.
		return data;
	}

	/**
	 * 保存每条线程已经下载的文件长度
	 * 
	 * @param path	下载的路径 
	 * @param map	线程id对应的下载长度
	 *          
	 */

	public void saveProgress(String path, Map<Integer, Integer> map) {
		// The transaction makes all rows go in together or none; the statement inserts rather than
		// replaces, so callers delete the path's rows first.
		database.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				database.execSQL("insert into download_temp(downpath, threadid, downlength) values(?,?,?)", new Object[] { path, entry.getKey(), entry.getValue() });
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * 实时更新每条线程的下载长度
	 * 
	 * @param path
	 * @param threadid
	 * @param downlength
	 */
	public void updateThreadProgress(String path, int threadid, int downlength) {
		try {
			// This only changes an existing row; if no row matches, nothing is written.
			database.execSQL("update download_temp set downlength=? where downpath=? and threadid=?", new Object[] { downlength, path, threadid });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
