/*
 * Static helpers over the BOOK_USER link table, which ties a uid to a bookID, joined with BOOKS to
 * build Book objects. replaceUserBook keys each link as uid + "_" + bookId, and hasUserBook looks
 * for that same key, so the two must build it identically. Every method gets the database from the
 * BookDatabaseHelper singleton, prints and swallows any exception, and then returns its default
 * value.
 */
package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.Book;
import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class BookUserDao {

    /**
     * Returns null when the uid has no linked books, and an empty list when the only matches equal
     * ignoreBookID. ignoreBookID must not be null: its equals call would throw on the first row,
     * the catch would swallow it, and the caller would get an empty list.
     */
    public static List<Book> findUserBooks(String uid, String ignoreBookID) {
        List<Book> userBooks = null;
        try {
            // The join condition sits in WHERE, so a link whose bookID has no BOOKS row is
            // dropped, as with an inner join. Both tables supply a bookID column, and that
            // condition makes the two equal in every returned row.
            String selection = "SELECT * FROM BOOK_USER as a "
                    + "LEFT join BOOKS as b "
                    + "WHERE a.uid=? and a.bookID=b.bookID "
                    + "ORDER BY b.subjectID DESC";
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery(selection, new String[] {
                        uid
                    });

            if (cursor.getCount() > 0) {
                userBooks = new ArrayList<Book>();
                while (cursor.moveToNext()) {
                    String bookID = cursor.getString(cursor.getColumnIndex("bookID"));
                    // Skipping here rather than in SQL keeps the subjectID descending order for
                    // the remaining rows.
                    if (ignoreBookID.equals(bookID)) {
                        continue;
                    }
                    Book book = new Book();
                    book.setBookId(bookID);
                    book.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    book.setCoverPicPath(cursor.getString(cursor.getColumnIndex("coverPicPath")));
                    book.setFreeFlag(cursor.getString(cursor.getColumnIndex("freeFlag")));
                    book.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectID")));
                    book.setGradeId(cursor.getInt(cursor.getColumnIndex("gradeID")));
                    book.setEditionId(cursor.getInt(cursor.getColumnIndex("editionID")));
                    book.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    userBooks.add(book);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userBooks;
    }

    /**
     * Returns null when the uid has no link to bookID, when the link has no BOOKS row, or when the
     * query throws; only the first row is read.
     */
    public static Book findUserBook(String uid, String bookID) {
        Book book = null;
        try {
            String selection = "SELECT * FROM BOOK_USER as a "
                    + "LEFT join BOOKS as b "
                    + "WHERE a.uid=? and a.bookID=b.bookID and a.bookID=?";
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery(selection, new String[] {
                            uid, bookID
                    });

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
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
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    public static void deleteUserBooks(String uid) {
        try {
            String sql = "DELETE FROM BOOK_USER WHERE uid= ? ";
            BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, new String[] {
                uid
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty uid writes nothing, and a null uid throws inside the try and is swallowed. For uid
     * "u1" and bookId "b9" the row gets uidBookID "u1_b9". REPLACE deletes any row that clashes on
     * a unique column before it inserts, so repeating a call does not fail.
     */
    public static void replaceUserBook(String uid, String bookId) {
        try {
            if (!uid.equals("")) {
                String sql = "REPLACE INTO BOOK_USER (uidBookID, bookID, uid) VALUES(?, ?, ?)";
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();

                db.execSQL(sql, new Object[] {
                    uid + "_" + bookId, bookId, uid
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same key as replaceUserBook, so for "u1" and "b9" it looks for "u1_b9"; unlike
     * findUserBook it needs no BOOKS row.
     */
    public static boolean hasUserBook(String uid, String bookId) {
        boolean hasBook = false;
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery("SELECT * FROM BOOK_USER WHERE uidBookID = ? ", new String[] {
                        uid + "_" + bookId
                    });
            hasBook = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasBook;
    }

    /**
     * True when at least one link exists for the uid, whether or not its book is in BOOKS.
     */
    public static boolean hasUserBooks(String uid) {
        boolean hasBooks = false;
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery("SELECT * FROM BOOK_USER WHERE uid = ? ", new String[] {
                        uid
                    });
            hasBooks = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasBooks;
    }
}
