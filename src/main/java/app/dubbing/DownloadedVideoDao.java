/*
 * Tracks per-video download progress in DUB_DOWNLOADED_VIDEO, keyed by book, chapter and video id.
 * saveDownloadState creates or updates a row holding a download tag and URL. markDownloaded,
 * updateDownloadTag and updateCompleteTag then change single columns, and they only affect rows
 * that already exist. isVideoComplete and loadDownloadTag read the columns back, the latter
 * writing the tag into a Video. Errors are printed and swallowed, so reads fall back to false or
 * leave the Video unchanged.
 */
package app.dubbing;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import database.Video;

public class DownloadedVideoDao {
	/**
	 * The bind order is video, chapter, book, matching the WHERE clause.
	 */
	public static void deleteDownloadedVideo(String bId, String cId, String vId) {
		String sql = "DELETE FROM DUB_DOWNLOADED_VIDEO WHERE videoID=? and chapterID=? and bookID = ?";
		String[] bindArgs = { vId, cId, bId };
		try {
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only if a row exists and its completeTag is above zero. A missing row, a tag of 0 or
	 * less, or a query error gives false. The cursor is closed on the early return as well as at
	 * the end.
	 */
	public static boolean isVideoComplete(String bId, String cId, String vId) {
		Cursor c;
		String sql;
		sql = "SELECT completeTag FROM DUB_DOWNLOADED_VIDEO WHERE bookID = ? and chapterID = ? and videoID = ?";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { bId, cId, vId });
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					if (c.getInt(c.getColumnIndex("completeTag")) > 0) {
						c.close();
						return true;
					}
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * saveDownloadState uses this to choose between UPDATE and REPLACE INTO.
	 */
	private static boolean hasDownloadedVideo(String bId, String cId, String vId) {
		Cursor c;
		String sql;
		boolean result = false;
		sql = "SELECT * FROM DUB_DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ?";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { bId, cId, vId });
			if (c.getCount() > 0) {
				result = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void saveDownloadState(String bId, String cId, String vId, int downloadTag, String downloadUrl) {
		// For an existing row only downloadTag and downloadUrl are changed, so a completeTag set
		// earlier is kept.
		if (hasDownloadedVideo(bId, cId, vId)) {
			String sql = "UPDATE DUB_DOWNLOADED_VIDEO SET downloadTag = ?, downloadUrl =? where bookID=? and chapterID=? and videoID = ? ";
			Object[] bindArgs = { downloadTag, downloadUrl, bId, cId, vId };
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} else {
			try {
				String sql = "REPLACE INTO DUB_DOWNLOADED_VIDEO (bookID, chapterID, videoID, downloadTag, downloadUrl) VALUES(?,?,?,?,?)";
				Object[] bindArgs = { bId, cId, vId, downloadTag, downloadUrl };
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the row by the Video's own book, chapter and video ids and copies its downloadTag
	 * into the Video. When no row matches, the Video's tag is left as it was.
	 */
	public static void loadDownloadTag(Video video) {
		if (video == null) {
			return;
		}
		Cursor c;
		String sql;
		sql = "SELECT downloadTag FROM DUB_DOWNLOADED_VIDEO WHERE bookID=? and chapterID=? and videoID = ? ";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { video.getBookId(), video.getChapterId(), video.getVideoId() });
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					video.setDownloadTag(c.getInt(c.getColumnIndex("downloadTag")));
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * isVideoComplete treats any value above zero as complete; for example 1 reads back true and 0
	 * reads back false.
	 */
	public static void updateCompleteTag(String bId, String cId, String vId, int completeTag) {
		try {
			String sql = "update DUB_DOWNLOADED_VIDEO set completeTag=? where videoID=? and chapterID=? and bookID = ?";
			Object[] bindArgs = { completeTag, vId, cId, bId };
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Works like updateDownloadTag with a tag of 1. It does not create a row when none exists.
	 */
	public static void markDownloaded(String bId, String cId, String vId)
	{
		try {
			String sql = "UPDATE DUB_DOWNLOADED_VIDEO SET downloadTag = ? where videoID=? and chapterID=? and bookID = ?";
			Object[] bindArgs = { 1, vId, cId, bId };
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateDownloadTag(String bId, String cId, String vId, int downloadTag) {
		try {
			String sql = "update DUB_DOWNLOADED_VIDEO set downloadTag=?  where videoID=? and chapterID=? and bookID = ?";
			Object[] bindArgs = { downloadTag, vId, cId, bId };
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
