/*
 * Reads and writes the BOOKS table through the database object from
 * BookDatabaseHelper.getInstance(). Every method is static, and every database call sits in a try
 * block that prints and swallows any exception. saveBook stores eight catalogue columns of a Book,
 * and findBook and the list methods rebuild Books from those same eight columns, so other Book
 * fields such as downloadUrl or version do not survive a round trip. Deletes clear the whole table
 * or the rows of type 3 or 6, and lookups go by bookID, by type plus editionID, or by freeFlag.
 * Callers get null, not a Book or an empty list, when nothing matches or the query fails.
 */
package app.book;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：书籍数据访问
 */
public class BookDao {

	public static void deleteAllBooks(){
		try {
			String[] param = {};
			String sql = "DELETE FROM BOOKS";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteType6Books(){
		try {
			String[] param = {};
			// Removes type-6 rows of every edition, unlike the overload below.
			String sql = "DELETE FROM BOOKS WHERE type='6'";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Deletes the type-6 (dubbing) books of one edition only. */
	public static void deleteType6Books(String editionID){
		try {
			String[] param = {editionID};
			// editionID binds as text through the String array.
			BookDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM BOOKS WHERE type='6' and editionID = ?", param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteType3Books(){
		try {
			String[] param = {};
			String sql = "DELETE FROM BOOKS WHERE type='3'";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveBook(Book book){
		// A null book is ignored rather than written.
		if(book == null) return;
		try {
			// The order must match the column list in the SQL below: id, name, grade, subject,
			// edition, cover, freeFlag, type.
			Object[] param = {book.getBookId(), book.getBookName(),
					book.getGradeId(), book.getSubjectId(),
					book.getEditionId(), book.getCoverPicPath(),
					book.getFreeFlag(), book.getType()};
			// REPLACE deletes any row that clashes on a unique or primary key and inserts this
			// one, so re-saving a book rewrites all eight columns rather than merging them.
			String sql = "REPLACE INTO BOOKS (bookID,bookName,gradeID,subjectID,editionID,coverPicPath,freeFlag,type) VALUES(?,?,?,?,?,?,?,?)";
			BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isBookSaved(Book book){
		boolean saved = false;
		// Precondition: book is non-null; this call sits outside the try block, so a null book
		// throws to the caller.
		String[] param = {book.getBookId()};
		try {
			Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM BOOKS WHERE bookID = ? ", param);
			// Any matching row counts; only the count is read, not the columns.
			if(cursor.getCount() > 0){
				saved = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
		
	}
	
	public static Book findBook(String bookID){
		Book book = null;
		try {
			String[] param = {bookID};
			Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM BOOKS WHERE bookID = ? ", param);
			// getCount guards the empty case, so book stays null when the id is unknown;
			// moveToFirst then positions on the first row, and any further rows with the same
			// bookID are ignored.
			if(cursor.getCount() > 0){
				if (cursor.moveToFirst()) {
					book = new Book();
					book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					book.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					book.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					book.setType(cursor.getInt(cursor.getColumnIndex("type")));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}
	
	public static List<Book> listType6BooksByEdition(String editionID){
		List<Book> books = null;
		try {
			String[] param = {editionID};
			// Rows come back highest gradeID first; for example, gradeIDs stored as 3, 1, 2 are
			// read as 3, 2, 1.
			Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM BOOKS WHERE type='6' and editionID =? ORDER BY gradeID DESC",param);
			// The list is created only when rows exist, so no match returns null rather than an
			// empty list, and callers must null-check.
			if(cursor.getCount() > 0){
				books = new ArrayList<Book>();
				// A fresh cursor sits before the first row, so moveToNext visits row one first and
				// returns false after the last.
				while (cursor.moveToNext()) {
					Book book = new Book();
					book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					book.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					book.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					book.setType(cursor.getInt(cursor.getColumnIndex("type")));
					book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					books.add(book);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return books;
	}

    public static List<Book> listBooksByFlagF(){
        List<Book> books = null;
        try {
            // There are no bind arguments, so null is passed for them; 'f' is the literal freeFlag
            // value matched, and rows sort highest subjectID first.
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM BOOKS WHERE freeFlag='f' ORDER BY subjectID DESC",null);
            if(cursor.getCount() > 0){
                books = new ArrayList<Book>();
                while (cursor.moveToNext()) {
                    Book book = new Book();
                    book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
                    book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
                    book.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
                    book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
                    book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
                    book.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    books.add(book);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }

	public static List<Book> listType3BooksByEdition(String editionID){
		List<Book> books = null;
		try {
			String[] param = {editionID};
			// Same as listType6BooksByEdition but for type 3; keep the two column mappings in step
			// when changing either.
			Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM BOOKS WHERE type='3' and editionID =? ORDER BY gradeID DESC",param);
			if(cursor.getCount() > 0){
				books = new ArrayList<Book>();
				while (cursor.moveToNext()) {
					Book book = new Book();
					book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					book.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					book.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					book.setType(cursor.getInt(cursor.getColumnIndex("type")));
					book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					books.add(book);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return books;
	}

	public static List<Book> listBooksByFlagY(){
		List<Book> books = null;
		try {
			// Matches freeFlag 'y' exactly, so an empty or null freeFlag never matches; rows sort
			// highest subjectID first.
			Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM BOOKS WHERE freeFlag='y' ORDER BY subjectID DESC",null);
			if(cursor.getCount() > 0){
				books = new ArrayList<Book>();
				while (cursor.moveToNext()) {
					Book book = new Book();
					book.setBookId(cursor.getString(cursor.getColumnIndex("bookID")));
					book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
					book.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
					book.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
					book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
					book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
					book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
					book.setType(cursor.getInt(cursor.getColumnIndex("type")));
					books.add(book);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return books;
	}
}
