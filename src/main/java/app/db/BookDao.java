/*
 * Static helpers that read and write two local tables, BOOKS and USER_SOUTI_HISTORY, through the
 * database obtained from BookDatabaseHelper.getInstance().getDatabase() on every call. Deletes and
 * the history save run as execSQL statements. Reads run rawQuery and copy each row's columns into
 * a Book or a string map. Every method catches any Exception inside its try and prints the stack
 * trace, so callers see no error: void methods just return, hasBook gives false and the other
 * readers give null. List readers return null, not an empty list, when no row matches.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.Book;
import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookDao {
	/**
	 * 删除所有教材记录
	 */
	public static void deleteAllBooks() {
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			// Removes every row of BOOKS with no condition; the empty argument array binds
			// nothing.
			db.execSQL("DELETE FROM BOOKS", new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除所有type为3的教材记录
	 */
	public static void deleteBooksOfType3() {
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			// The type column is compared with the text '3', the same filter listBooksByEdition
			// reads with.
			db.execSQL("DELETE FROM BOOKS WHERE type='3'", new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除搜题历史记录
	 * 
	 * @param souTiId
	 *            文件名
	 * @param uid
	 *            用户编号
	 */
	public static void deleteSoutiHistory(String souTiId, String uid) {
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();

			// Both fileName and uid must match, so the same file name saved under another uid is
			// left in place.
			String sql = "DELETE FROM USER_SOUTI_HISTORY WHERE fileName=? and uid=?";
			String[] args = new String[] { souTiId, uid };
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存搜题历史记录
	 * 
	 * @param fileName
	 *            文件名
	 * @param createDate
	 *            保存时间
	 * @param uid
	 *            用户编号
	 */
	public static void saveSoutiHistory(String fileName, String createDate, String uid) {
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();

			// REPLACE INTO deletes any row that conflicts on a unique or primary key before
			// inserting, so saving an existing entry again replaces it rather than failing; which
			// columns form that key is set by the table schema.
			String sql = "REPLACE INTO USER_SOUTI_HISTORY (fileName,createDate,uid) VALUES(?,?,?)";
			Object[] args = new Object[] { fileName, createDate, uid };
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 教材本地数据库中是否存在
	 */
	public static boolean hasBook(Book book) {
		// book.getBookId() runs before the try, so a null book throws out of this method instead
		// of reaching the catch.
		String[] args = new String[] { book.getBookId() };
		Cursor cursor = null;
		boolean result = false;
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			String sql = "SELECT * FROM BOOKS WHERE bookID = ? ";
			cursor = db.rawQuery(sql, args);
			// Only the row count is checked, so one or several rows with this bookID both give
			// true.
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
	 * Returns the first BOOKS row whose bookID matches, copied into a Book, or null when no row
	 * matches or the query throws before the Book is built.
	 */
	public static Book findBook(String bookId) {
		Book item = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			String sql = "SELECT * FROM BOOKS WHERE bookID = ? ";
			String[] args = new String[] { bookId };
			cursor = db.rawQuery(sql, args);

			if (cursor.getCount() > 0) {
				// With duplicate bookIDs only the row the cursor puts first is used.
				if (cursor.moveToFirst()) {
					item = new Book();
					// Column names must match the BOOKS schema exactly; the four id-like columns
					// are read with getInt, the rest as strings.
					item.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					item.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					item.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					item.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					item.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					item.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					item.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					item.setType(cursor.getInt(cursor.getColumnIndex("type")));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * 读取freeFlag为f的教材
	 */
	public static List<Book> listFlaggedBooksF() {
		ArrayList<Book> list = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			// Only rows whose freeFlag is exactly 'f', highest subjectID first; null when there
			// are none.
			String sql = "SELECT * FROM BOOKS WHERE freeFlag='f' ORDER BY subjectID DESC";
			String[] args = null;
			cursor = db.rawQuery(sql, args);

			if (cursor.getCount() > 0) {
				list = new ArrayList<Book>();
				// The cursor starts before the first row, so moveToNext visits each row once in
				// the query's order and stops after the last.
				while (cursor.moveToNext()) {
					// editionID is read before the Book is created and set below; the result is
					// the same as reading it inline like the other columns.
					int editionId = cursor.getInt(cursor.getColumnIndex("editionID"));
					Book item = new Book();

					item.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					item.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					item.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					item.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					item.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					item.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					item.setEditionId(editionId);
					item.setType(cursor.getInt(cursor.getColumnIndex("type")));
					list.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 最近5条搜题历史记录
	 */
	public static List<HashMap<String, String>> listRecentSoutiHistory() {
		ArrayList<HashMap<String, String>> list = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			// No uid filter, so entries of all users are mixed. createDate is compared as stored,
			// so DESC gives newest first only if its text sorts in time order, as a zero-padded
			// year-month-day form does.
			String sql = "SELECT * FROM USER_SOUTI_HISTORY ORDER BY createDate DESC limit 5";
			String[] args = null;
			cursor = db.rawQuery(sql, args);

			if (cursor.getCount() > 0) {
				list = new ArrayList<HashMap<String, String>>();
				while (cursor.moveToNext()) {
					// Each row becomes a map keyed by the column names uid, fileName and
					// createDate, with string values.
					HashMap<String, String> item = new HashMap<String, String>();

					item.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
					item.put("fileName", cursor.getString(cursor.getColumnIndex("fileName")));
					item.put("createDate", cursor.getString(cursor.getColumnIndex("createDate")));
					list.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 某一版本下type为3的教材列表
	 * 
	 * @param editionId
	 *            版本编号
	 */
	public static List<Book> listBooksByEdition(String editionId) {
		ArrayList<Book> list = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			// Only type '3' rows of the one edition, highest gradeID first; editionId is bound as
			// a string argument.
			String sql = "SELECT * FROM BOOKS WHERE type='3' and editionID =? ORDER BY gradeID DESC";
			String[] args = new String[] { editionId };
			cursor = db.rawQuery(sql, args);

			if (cursor.getCount() > 0) {
				list = new ArrayList<Book>();
				while (cursor.moveToNext()) {
					Book item = new Book();

					item.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					item.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					item.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					item.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					item.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					item.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					item.setType(cursor.getInt(cursor.getColumnIndex("type")));
					item.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					list.add(item);
				}
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取freeFlag为y的教材
	 */
	public static List<Book> listFlaggedBooksY() {
		ArrayList<Book> list = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
			// Same mapping as listFlaggedBooksF, but for freeFlag 'y'.
			String sql = "SELECT * FROM BOOKS WHERE freeFlag='y' ORDER BY subjectID DESC";
			String[] args = null;
			cursor = db.rawQuery(sql, args);

			if (cursor.getCount() > 0) {
				list = new ArrayList<Book>();
				while (cursor.moveToNext()) {
					Book item = new Book();

					item.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					item.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					item.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					item.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					item.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					item.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					item.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					item.setType(cursor.getInt(cursor.getColumnIndex("type")));
					list.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
}
