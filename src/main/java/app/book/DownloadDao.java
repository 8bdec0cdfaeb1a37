/*
 * Tracks per-book download state in the DOWNLOADED_BOOK table, keyed by bookID. saveDownloadedBook
 * writes a row with downloadTag 3, and the mark and update methods later overwrite only
 * downloadTag. A row must be saved before those methods have any effect, since an UPDATE that
 * matches no bookID changes nothing. findDownloadedBook returns a Book with just bookId,
 * downloadUrl and downloadTag set, or null.
 */
package app.book;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

/**
 * 描述：下载操作数据访问
 */
public class DownloadDao {
	public static Book findDownloadedBook(String bookID){
		Book book = null;
		try {
			String[] param = {bookID};
			// Only the first matching row is read; null comes back when no row matches or the
			// query throws.
			Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM DOWNLOADED_BOOK WHERE bookID = ? ", param);
			if(cursor.getCount() > 0){
				if (cursor.moveToFirst()) {
					book = new Book();
					book.setDownloadTag(cursor.getInt(cursor.getColumnIndex("downloadTag")));
					book.setDownloadUrl(cursor.getString(cursor.getColumnIndex("downloadUrl")));
					book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}
	
	public static void saveDownloadedBook(String bookID, String uid, String downloadUrl){
		try {
			// The tag is fixed at 3 for a new row; REPLACE resets any earlier tag for a clashing
			// key.
			Object[] param = {bookID, uid, 3, downloadUrl};
			String sql = "REPLACE INTO DOWNLOADED_BOOK (bookID,uid,downloadTag, downloadUrl) VALUES(?,?,?,?)";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//下载完成
	public static void markDownloaded(String bookID){
		try {
			// Parameter order follows the placeholders: tag first, bookID second.
			Object[] param = {1, bookID};
			String sql = "UPDATE DOWNLOADED_BOOK SET downloadTag = ? where bookID = ?";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearDownload(String url){

	}
	
	public static void updateDownloadTagByBook(String bookID, int downloadTag){
		try {
			Object[] param = {downloadTag, bookID};
			String sql = "update DOWNLOADED_BOOK set downloadTag=? where bookID=?";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateDownloadTagWithIndex(String bookID, int downloadTag, int dataSize){
		try {
			Object[] param = {downloadTag, bookID};
			String sql = "update DOWNLOADED_BOOK set downloadTag=? where bookID=?";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static void markDownloadFinished(String bookID, int dataSize){
		try {
			// Sets tag 2, unlike markDownloaded, which sets 1.
			Object[] param = {2, bookID};
			String sql = "update DOWNLOADED_BOOK set downloadTag=? where bookID=?";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
