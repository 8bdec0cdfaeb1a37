/*
 * Keeps the videos of each book chapter in DUB_VIDEO, keyed by the Video's video, chapter and book
 * ids. saveVideo checks hasVideo, then either renames an existing row or inserts a new one.
 * findByChapter rebuilds Video objects from the stored rows, and deleteByBook clears all of a
 * book's rows. Database errors are printed and swallowed.
 */
package app.dubbing;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import com.utils.FileUtils;

import database.Video;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {

	public static void deleteByBook(String bId) {
		if (FileUtils.isEmpty(bId)) {
			return;
		}
		String sql = "DELETE FROM DUB_VIDEO where bookID = ? ";
		String[] bindArgs = { bId };
		try {
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveVideo(Video video) {
		if (video == null) {
			return;
		}
		// For an existing row only videoName changes; the ids that make up the key stay as they
		// are.
		if (hasVideo(video)) {
			try {
				String sql = "UPDATE DUB_VIDEO SET videoName =?  where videoID = ? and chapterID =? and bookID =?";
				Object[] bindArgs = { video.getVideoName(), video.getVideoId(), video.getChapterId(),
						video.getBookId() };
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				String sql = "REPLACE INTO DUB_VIDEO (videoID,chapterID,bookID,videoName) VALUES(?,?,?,?)";
				Object[] bindArgs = { video.getVideoId(), video.getChapterId(), video.getBookId(), video.getVideoName() };
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * False for a null video, no matching row, or a failed query.
	 */
	public static boolean hasVideo(Video video) {
		if (video == null) {
			return false;
		}
		Cursor c;
		String sql;
		boolean result = false;
		sql = "SELECT * FROM DUB_VIDEO WHERE videoID = ? and chapterID = ? and bookID = ?";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql,
					new String[] { video.getVideoId(), video.getChapterId(), video.getBookId() });
			if (c.getCount() > 0) {
				result = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据图书id和章节id获取视频列表，无记录时返回null
	 * 
	 * @param bId
	 * @param cId
	 * @return
	 */
	public static List<Video> findByChapter(String bId, String cId) {
		Cursor c;
		List<Video> list = null;
		String sql;
		// An empty book or chapter id returns null without querying.
		if (FileUtils.isEmpty(bId) || FileUtils.isEmpty(cId)) {
			return list;
		}
		try {
			sql = "SELECT * FROM DUB_VIDEO WHERE chapterID=? and bookID=?";
			// The bind order is chapter then book, matching the WHERE clause.
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { cId, bId });
			if (c.getCount() > 0) {
				list = new ArrayList<Video>();
				while (c.moveToNext()) {
					// Only the four stored columns are set. Download state has to be loaded
					// separately, for example with DownloadedVideoDao.loadDownloadTag.
					Video v = new Video();
					v.setVideoId(c.getString(c.getColumnIndex("videoID")));
					v.setBookId(c.getString(c.getColumnIndex("bookID")));
					v.setChapterId(c.getString(c.getColumnIndex("chapterID")));
					v.setVideoName(c.getString(c.getColumnIndex("videoName")));
					list.add(v);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
