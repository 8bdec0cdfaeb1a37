/*
 * Stores per-user dubbing drafts in DUB_USER_DRAFT, one row per user, book, chapter and video.
 * saveDraft checks hasDraft, then either updates the score detail and time or inserts a new row.
 * getScoreDetail and findDrafts read drafts back, and findDrafts also looks up each chapter's name
 * through ChapterDao. Query errors are logged and turn into empty results rather than exceptions.
 */
package app.dubbing;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class UserDraftDao {
	
	public static void deleteDraft(String uid, String bId, String cId, String vId) {
		String sql = "DELETE FROM DUB_USER_DRAFT WHERE videoID=? and chapterID=? and bookID = ? and uid = ?";
		String[] bindArgs = { vId, cId, bId, uid };
		try {
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the scoreDetail of the first matching row. It returns an empty string when no row
	 * matches or the query fails. Unlike deleteDraft and hasDraft, the uid comes last here.
	 */
	public static String getScoreDetail(String bId, String cId, String vId, String uid)
	{
		String result = "";
		Cursor c;
		String sql;
		sql = "SELECT * FROM DUB_USER_DRAFT WHERE bookID=? and chapterID = ? and videoID = ? and uid = ?";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { bId, cId, vId, uid });
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					result = c.getString(c.getColumnIndex("scoreDetail"));
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 查询用户草稿
	 * 
	 * @param uid
	 * @return
	 */
	public static List<VideoDraft> findDrafts(String bId, String uid) {
		Cursor c;
		String sql;
		// Newest drafts come first by createTime, and at most ten rows are returned.
		sql = "SELECT * FROM DUB_USER_DRAFT WHERE bookID=? and uid = ? ORDER BY createTime DESC limit 10";
		List<VideoDraft> drafts = new ArrayList<VideoDraft>();
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { bId, uid });
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					VideoDraft vd = new VideoDraft();
					vd.setBookId(c.getString(c.getColumnIndex("bookID")));
					vd.setChapterId(c.getString(c.getColumnIndex("chapterID")));
					vd.setVideoId(c.getString(c.getColumnIndex("videoID")));
					vd.setVideoName(c.getString(c.getColumnIndex("videoName")));
					// The chapter name costs one extra query per draft. It is null when that
					// chapter was never saved through ChapterDao.
					vd.setChapterName(ChapterDao.findChapterName(bId, vd.getChapterId()));
					vd.setScoreDetail(c.getString(c.getColumnIndex("scoreDetail")));
					vd.setCreateTime(c.getString(c.getColumnIndex("createTime")));
					drafts.add(vd);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drafts;
	}

	public static boolean hasDraft(String uid, String bId, String cId, String vId) {
		Cursor c;
		String sql;
		boolean result = false;
		sql = "SELECT * FROM DUB_USER_DRAFT WHERE uid=? and bookID=? and chapterID=? and videoID = ?";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { uid, bId, cId, vId });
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
	 * 保存草稿信息
	 * 
	 * @param uid
	 * @param bId
	 * @param cId
	 * @param vId
	 * @param vName
	 * @param detail
	 * @param ctime
	 */
	public static void saveDraft(String uid, String bId, String cId, String vId, String vName, String detail,
			String ctime) {
		// An existing draft keeps its original videoName; only scoreDetail and createTime are
		// replaced.
		if (hasDraft(uid, bId, cId, vId)) {
			
			String sql = "UPDATE DUB_USER_DRAFT SET scoreDetail = ?, createTime =? where uid = ? and bookID=? and chapterID=? and videoID = ? ";
			Object[] bindArgs = { detail, ctime, uid, bId, cId, vId };
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} else {
			try {
				String sql = "INSERT INTO DUB_USER_DRAFT (uid,bookID, chapterID, videoID, videoName, scoreDetail,createTime) VALUES(?,?,?,?,?,?,?)";
				Object[] bindArgs = { uid, bId, cId, vId, vName, detail, ctime };
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
