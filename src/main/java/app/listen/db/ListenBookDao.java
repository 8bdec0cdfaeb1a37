/*
 * Static helpers for the FM_LISTEN_BOOK table on the shared BookDatabaseHelper database. saveBook
 * writes a book's metadata with REPLACE INTO, and queryBook reads one row back as a ListenBook.
 * Exceptions are printed and swallowed, so a failed save gives the caller no signal.
 */
package app.listen.db;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

public class ListenBookDao  {

	/**
	 * 保存
	 */
	public static void saveBook(String bookId, String bookName,
			String classId,String coverPicPath) {

			try {
				String sql = "REPLACE INTO FM_LISTEN_BOOK"
						+ " (bookID,bookName,classID,coverPicPath)"
						+ " VALUES(?,?,?,?)";
				// Values are bound by position to the column list above, so their order must match
				// it: bookID, bookName, classID, coverPicPath.
				Object[] args = new Object[] {bookId, bookName, classId,coverPicPath,  };
                BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}


	}

	/**
	 * 按 Id 查询书
	 * 
	 * @return 无结果时为 null
	 */
	public static ListenBook queryBook(String bookId) {
		String sql = "SELECT * FROM FM_LISTEN_BOOK Where bookID=?";
		String[] args = new String[] { bookId };
		ListenBook result = null;
		Cursor cursor = null;
		try {
			cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, args);

			// Only the first matching row is mapped, and position keeps its default of 0 because
			// it is never read from the cursor.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				result = new ListenBook();
				result.bookId = cursor.getString(cursor.getColumnIndex("bookID"));
				result.bookName = cursor.getString(cursor.getColumnIndex("bookName"));
				result.coverPicPath = cursor.getString(cursor.getColumnIndex("coverPicPath"));
				result.classId = cursor.getString(cursor.getColumnIndex("classID"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
