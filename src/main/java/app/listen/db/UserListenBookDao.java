/*
 * Static helpers for FM_USER_LISTEN_BOOK, which links a uid to books on the shared
 * BookDatabaseHelper database. addUserBook stamps each new link with the current date-time.
 * queryUserBooks joins the links to FM_LISTEN_BOOK and returns them ordered by that stamp,
 * descending. Because the WHERE clause requires a.bookID=b.bookID, a link only appears if
 * ListenBookDao.saveBook has written a row for its book. Exceptions are printed and swallowed.
 */
package app.listen.db;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import com.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class UserListenBookDao {

	public static void deleteUserBook(String bookId, String uid) {

		String sql = "DELETE FROM FM_USER_LISTEN_BOOK WHERE bookID = ? and uid=?";
		String[] args = new String[] { bookId, uid };

		try {
            BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	public static List<ListenBook> queryUserBooks(String uid) {
		String sql = "SELECT * FROM FM_USER_LISTEN_BOOK as a LEFT join FM_LISTEN_BOOK as"
				+ " b"
				+ " WHERE a.uid=? and a.bookID=b.bookID order by createDate DESC";
		String[] args = new String[] { uid };
		List<ListenBook> result = null;
		Cursor cursor = null;
		try {
			cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, args);

			// With no matching rows, the method returns null rather than an empty list.
			if (cursor.getCount() > 0) {
				result = new ArrayList<ListenBook>();
				while (cursor.moveToNext()) {
					ListenBook item = new ListenBook();
					item.bookId = cursor.getString(cursor.getColumnIndex("bookID"));
					item.bookName = cursor.getString(cursor.getColumnIndex("bookName"));
					item.coverPicPath= cursor.getString(cursor.getColumnIndex("coverPicPath"));
					item.classId= cursor.getString(cursor.getColumnIndex("classID"));
					result.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			 e.printStackTrace();
		}

		return result;
	}

	public static void addUserBook(String bookId, String uid) {
		// If the pair already exists, the method returns early so the existing createDate is kept.
		// Without this check, REPLACE would restamp the link and move the book to the front of
		// queryUserBooks' order.
		if (existsUserBook(bookId, uid))
			return;
		String createDate = DateUtils.getCurrentDateTime();

			try {
				String sql = "REPLACE INTO FM_USER_LISTEN_BOOK"
						+ " (bookID,uid,createDate)" + " VALUES(?,?,?)";
				Object[] args = new Object[] { bookId, uid, createDate };
                BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}


	}

	private static boolean existsUserBook(String bookId, String uid) {
		String sql = "SELECT * FROM FM_USER_LISTEN_BOOK WHERE bookID = ? and uid=?";
		String[] args = new String[] { bookId, uid };
		boolean flag = false;
		Cursor cursor = null;
		try {
			cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, args);
			// If the query throws, flag stays false, so addUserBook goes on and runs the REPLACE
			// anyway.
			if (cursor.getCount() > 0)
				flag = true;
			cursor.close();
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return flag;
	}
}
