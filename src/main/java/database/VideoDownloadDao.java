/*
 * Static helpers for the DOWNLOADED_VIDEO table, which records for each video, keyed by book,
 * chapter and video identifiers, a download tag, download URL, playback position and duration.
 * saveDownloadedVideo uses the private isDownloaded check to choose between updating tag and URL
 * or inserting a row. Later calls update the tag, mark completion or store position and duration
 * on that row. Reads return 0 or false when no row matches, and most methods catch and print their
 * own exceptions.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;

public class VideoDownloadDao {
	/**
	 * 删除保存的下载信息
	 */
	public static void deleteDownloadedVideo(String bookId, String chapterId,
			String videoId) {
		// Bind order is videoId, chapterId, bookId to match the WHERE clause; no emptiness checks
		// are made, so the delete runs for any arguments.
		String sql = "DELETE FROM DOWNLOADED_VIDEO WHERE videoID=? and chapterID=? and bookID = ?";

		Object[] bindArgs = { videoId, chapterId, bookId };

		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 视频是否已经下载
	 */
	private static boolean isDownloaded(String bookId, String chapterId,
			String videoId) {
		String sql = "SELECT * FROM DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ?";
		boolean result = false;
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			Cursor cursor = database.rawQuery(sql, new String[] { bookId,
					chapterId, videoId });
			// Any row count above zero counts as downloaded; a query failure yields false.
			if (cursor.getCount() > 0) {
				result = true;
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 是否保存了大于0的播放位置
	 */
	public static boolean hasSavedPosition(String bookId, String chapterId,
			String videoId) {
		// Returns true only when the first matching row holds a position above zero; a stored 0,
		// no row or an exception all give false.
		String sql = "SELECT position FROM DOWNLOADED_VIDEO WHERE bookID = ? and chapterID = ? and videoID = ?";
		int position = 0;
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			Cursor cursor = database.rawQuery(sql, new String[] { bookId,
					chapterId, videoId });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					position = cursor.getInt(cursor
							.getColumnIndex("position"));
					if (position > 0) {
						// The cursor is closed here because this early return skips the close
						// below.
						cursor.close();
						return true;
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 保存下载了的视频信息
	 */
	public static void saveDownloadedVideo(String bookId, String chapterId,
			String videoId, int downloadTag, String downloadUrl) {

		// Unlike the insert branch, the update branch has no try block, so an exception from
		// execSQL there reaches the caller.
		if (isDownloaded(bookId, chapterId, videoId)) {
			// Only tag and URL change; any stored position and duration are kept.
			String sql = "UPDATE DOWNLOADED_VIDEO SET downloadTag = ?, downloadUrl =? where bookID=? and chapterID=? and videoID = ? ";

			Object[] bindArgs = { downloadTag, downloadUrl, bookId, chapterId,
					videoId };

			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} else {
			String sql = "REPLACE INTO DOWNLOADED_VIDEO (bookID, chapterID, videoID, downloadTag, downloadUrl) VALUES(?,?,?,?,?)";

			Object[] bindArgs = { bookId, chapterId, videoId, downloadTag,
					downloadUrl };

			try {
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 获取已经播放的位置
	 */
	public static int getPosition(String bookId, String chapterId,
			String videoId) {

		// Same query as hasSavedPosition, but it returns the raw value; 0 covers a saved start
		// position, a missing row and a failure alike, so callers cannot tell these apart.
		String sql = "SELECT position FROM DOWNLOADED_VIDEO WHERE bookID = ? and chapterID = ? and videoID = ?";
		int position = 0;
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			Cursor cursor = database.rawQuery(sql, new String[] { bookId,
					chapterId, videoId });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					position = cursor.getInt(cursor
							.getColumnIndex("position"));
				}
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return position;
	}

	/**
	 * 填充下载信息（下载标识、时长、播放位置）
	 */
	public static void fillDownloadInfo(Video video) {
		if (video == null) {
			return;
		}

		String sql = "SELECT duration,downloadTag,position FROM DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ";
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			Cursor cursor = database.rawQuery(sql,
					new String[] { video.getBookId(), video.getChapterId(),
							video.getVideoId() });
			// With no matching row, the Video keeps its current duration, tag and position.
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					video.setDuration(cursor.getInt(cursor
							.getColumnIndex("duration")));
					video.setDownloadTag(cursor.getInt(cursor
							.getColumnIndex("downloadTag")));

					video.setPosition(cursor.getInt(cursor
							.getColumnIndex("position")));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 标志为下载结束状态
	 */
	public static void markDownloaded(String bookId, String chapterId,
			String videoId) {
		String sql = "UPDATE DOWNLOADED_VIDEO SET downloadTag = ? where videoID=? and chapterID=? and bookID = ?";

		// The tag value 1 is written as the finished state; updateDownloadTag can write any other
		// value.
		Object[] bindArgs = { 1, videoId, chapterId, bookId };
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 更新下载的标识
	 */
	public static void updateDownloadTag(String bookId, String chapterId,
			String videoId, int downloadTag) {
		// Only updates an existing row; if saveDownloadedVideo never created one, nothing changes.
		String sql = "update DOWNLOADED_VIDEO set downloadTag=?  where videoID=? and chapterID=? and bookID = ?";

		Object[] bindArgs = { downloadTag, videoId, chapterId, bookId };
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 更新位置和视频总时长
	 */
	public static void updatePositionAndDuration(String bookId,
			String chapterId, String videoId, int position, int duration) {
		String sql = "update DOWNLOADED_VIDEO set position=? , duration=? where videoID=? and chapterID=? and bookID = ?";

		// Bind order is position, duration, then videoId, chapterId, bookId; like the other
		// updates, it changes nothing unless saveDownloadedVideo created the row first.
		Object[] bindArgs = { position, duration, videoId, chapterId, bookId };
		try {
			SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
