/*
 * Reads and writes chapter rows in DUB_CHAPTER through the shared BookDatabaseHelper database,
 * keyed by book id plus chapter id. saveChapter relies on exists to pick between renaming a row
 * and inserting one, while findByBook and findChapterName read rows back. Database errors are
 * printed and swallowed, so failures show up only as false, null or no change.
 */
package app.dubbing;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import com.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ChapterDao {

	public static void deleteByBook(String bId)
	{
		if (FileUtils.isEmpty(bId)) {
			return;
		}
		String sql = "DELETE FROM DUB_CHAPTER where bookID = ? ";
		String[] bindArgs = { bId };
		try {
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any empty argument makes this a no-op. Otherwise exists decides the path: a matching row
	 * gets only its name updated, and a missing one is inserted with REPLACE INTO.
	 */
	public static void saveChapter(String bId, String cId, String cName) {
		if (FileUtils.isEmpty(bId) || FileUtils.isEmpty(cId) || FileUtils.isEmpty(cName)) {
			return;
		}
		if (exists(bId, cId)) {
			try {
				String sql = "UPDATE DUB_CHAPTER SET chapterName =? where bookID = ? and chapterID = ? ";
				Object[] bindArgs = { cName, bId, cId };
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				String sql = "REPLACE INTO DUB_CHAPTER (bookID,chapterID,chapterName) VALUES(?,?,?)";
				Object[] bindArgs = { bId, cId, cName };
				BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True when at least one row matches the pair. A query failure is logged and gives false, so
	 * saveChapter then takes the insert path.
	 */
	public static boolean exists(String bId, String cId) {
		Cursor c;
		String sql;
		boolean result = false;
		sql = "SELECT * FROM DUB_CHAPTER WHERE bookID = ? and chapterID = ?";
		try {
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { bId, cId });
			if (c.getCount() > 0) {
				result = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** The chapter's stored name, null when there is none. */
	public static String findChapterName(String bId, String cId) {
		String name = null;
		try {
			Cursor c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(
					"SELECT chapterName FROM DUB_CHAPTER WHERE bookID = ? and chapterID = ?", new String[] { bId, cId });
			// When several rows match, only the first one's name is read.
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * 根据图书id获取章节列表，无记录时返回null
	 * 
	 * @param bId
	 * @return
	 */
	public static List<Chapter> findByBook(String bId) {
		Cursor c;
		List<Chapter> list = null;
		String sql;
		// An empty book id returns before any query runs.
		if (FileUtils.isEmpty(bId)) {
			return list;
		}
		try {
			sql = "SELECT * FROM DUB_CHAPTER WHERE bookID=?";
			c = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, new String[] { bId });
			if (c.getCount() > 0) {
				list = new ArrayList<Chapter>();
				while (c.moveToNext()) {
					Chapter ch = new Chapter();
					// Columns are found by name, so the order of columns from SELECT * does not
					// matter.
					ch.setChapterId(c.getString(c.getColumnIndex("chapterID")));
					ch.setChapterName(c.getString(c.getColumnIndex("chapterName")));
					// The book id is taken from the argument rather than the row, since the query
					// already filters on it.
					ch.setBookId(bId);
					list.add(ch);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
