/*
 * Reads and writes rows of the DOWNLOADED_LISTEN_BOOK table through the database held by the
 * BookDatabaseHelper singleton. saveDownload creates or replaces a row with downloadTag 3,
 * setDownloadTag and resetDownloadTag later rewrite that tag, and deleteBook removes the row. The
 * two readers join each row with BOOKS to build Book objects. Every method catches any exception,
 * prints its stack trace and returns normally, so callers never see a thrown error.
 */
package app.downloads;

import android.database.Cursor;

import app.book.Book;
import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao{

    /**
     * The id is passed as a bound argument, not spliced into the SQL text; an id with no row
     * deletes nothing.
     */
    public static void deleteBook(String bookId){
    	String sql="DELETE FROM DOWNLOADED_LISTEN_BOOK WHERE bookID = ?";
    	String[] args = { bookId };
    	try{
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
		}catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns null, not an empty list, both when the query finds no rows and when anything throws,
     * so callers must check for null.
     */
    public static List<Book> getDownloadedBooks(){
    	List<Book> downloadedBooks = null;
    	try{
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance();
			// The condition a.bookID=b.bookID sits in WHERE, so download rows whose bookID has no
			// BOOKS row are left out of the result.
			Cursor c = dbHelper.getDatabase().rawQuery("SELECT * FROM DOWNLOADED_LISTEN_BOOK as a LEFT join BOOKS as b WHERE a.bookID=b.bookID", null);
			if (c.getCount() > 0) {
				downloadedBooks = new ArrayList<Book>();
				while (c.moveToNext()) {
					Book book = new Book();
					book.setBookId(c.getString(c
							.getColumnIndex("bookID")));
					book.setBookName(c.getString(c
							.getColumnIndex("bookName")));
					book.setCoverPicPath(c.getString(c
							.getColumnIndex("coverPicPath")));
					book.setEditionId(c.getInt(c.getColumnIndex("editionID")));
					book.setSubjectId(c.getInt(c.getColumnIndex("subjectID")));
					book.setGradeId(c.getInt(c.getColumnIndex("gradeID")));
					book.setDownloadTag(c.getInt(c.getColumnIndex("downloadTag")));
					book.setDownloadUrl(c.getString(c.getColumnIndex("downloadUrl")));
					downloadedBooks.add(book);
				}
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
    	return downloadedBooks;
    }

    /**
     * Writes downloadTag 3; SQLite's REPLACE deletes any row that conflicts on a unique or primary
     * key before inserting, so a repeated save does not fail on a key clash.
     */
    public static void saveDownload(String bookId,String uid,String downloadUrl){
    	try{
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance();
			String sql = "REPLACE INTO DOWNLOADED_LISTEN_BOOK (bookID,uid,downloadTag, downloadUrl) VALUES(?,?,?,?)";
			Object[] args = { bookId, uid, 3, downloadUrl };
			dbHelper.getDatabase().execSQL(sql, args);
		}catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Appends to the caller's list without clearing it or checking for duplicates; a null list
     * throws inside the try and is only logged.
     */
    public static void fillDownloadedBooks(List<Book> books){
    	try{
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance();
			Cursor c = dbHelper.getDatabase().rawQuery("SELECT * FROM DOWNLOADED_LISTEN_BOOK as a LEFT join BOOKS as b WHERE a.bookID=b.bookID", null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					Book book = new Book();
					book.setBookId(c.getString(c
							.getColumnIndex("bookID")));
					book.setBookName(c.getString(c
							.getColumnIndex("bookName")));
					book.setCoverPicPath(c.getString(c
							.getColumnIndex("coverPicPath")));
					book.setEditionId(c.getInt(c.getColumnIndex("editionID")));
					book.setSubjectId(c.getInt(c.getColumnIndex("subjectID")));
					book.setGradeId(c.getInt(c.getColumnIndex("gradeID")));
					book.setDownloadTag(c.getInt(c.getColumnIndex("downloadTag")));
					book.setDownloadUrl(c.getString(c.getColumnIndex("downloadUrl")));
					books.add(book);
				}
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
    }

    /**
     * Same effect as setDownloadTag(bookId, 1).
     */
    public static void resetDownloadTag(String bookId){
    	try{
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance();
			String sql = "UPDATE DOWNLOADED_LISTEN_BOOK SET downloadTag = ? where bookID = ?";
			Object[] args = { 1, bookId };
			dbHelper.getDatabase().execSQL(sql, args);
		}catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Updates every row with this bookID; an unknown id changes nothing and raises no error.
     */
    public static void setDownloadTag(String bookId, int tag){
    	try{
			String sql = "UPDATE DOWNLOADED_LISTEN_BOOK SET downloadTag=? WHERE bookID=?";
			Object[] args = { tag, bookId };
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance();
			dbHelper.getDatabase().execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
