/*
 * Static helpers that read and write rows of the CHAPTER table through the shared database from
 * BookDatabaseHelper, keyed by a book identifier and a chapter identifier. saveChapter calls
 * isChapterExists first and then either renames the existing row or inserts a new one. Every
 * database call catches its own exception and prints the stack trace, so failures reach callers
 * only as default results such as false or null.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.utils.StringUtils;

import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ChapterDao {

    /**
     * 删除章节
     */
    public static void deleteByBookId(String bookId) {
        // A null or empty bookId returns without touching the table; otherwise every chapter row
        // of that book is removed.
        if (StringUtils.isEmpty(bookId)) {
            return;
        }

        String sql = "DELETE FROM CHAPTER where bookID = ? ";
        Object[] bindArgs = new Object[]{bookId};
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存章节信息
     */
    public static void saveChapter(String bookId, String chapterId,
                                   String chapterName) {
        // All three values must be non-empty; if any one is empty, nothing is written.
        if (StringUtils.isEmpty(bookId) || StringUtils.isEmpty(chapterId) || StringUtils.isEmpty(chapterName)) {
            return;
        }

        // A failed lookup reports false, which sends the call to the insert branch.
        if (isChapterExists(bookId, chapterId)) {
            String sql = "UPDATE CHAPTER SET chapterName =? where bookID = ? and chapterID = ? ";
            Object[] bindArgs = new Object[]{chapterName, bookId, chapterId};
            try {
                SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
                database.execSQL(sql, bindArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String sql = "REPLACE INTO CHAPTER (bookID,chapterID,chapterName) VALUES(?,?,?)";

            Object[] bindArgs = new Object[]{bookId, chapterId, chapterName};
            try {
                SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
                database.execSQL(sql, bindArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 章节是否存在
     */
    public static boolean isChapterExists(String bookId, String chapterId) {
        // Any matching row count above zero means the chapter exists; an exception while querying
        // leaves the result false.
        String sql = "SELECT * FROM CHAPTER WHERE bookID = ? and chapterID = ?";
        boolean result = false;
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
            Cursor cursor = database.rawQuery(sql, new String[]{bookId, chapterId});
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
     * 查询章节列表
     */
    public static List<Chapter> queryChapters(String bookId) {
        if (StringUtils.isEmpty(bookId)) {
            return null;
        }
        // Stays null for an empty bookId, when the book has no rows and when the query throws, so
        // callers must check for null rather than for an empty list.
        List<Chapter> chapters = null;
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();

            String sql = "SELECT * FROM CHAPTER WHERE bookID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{bookId});
            if (cursor.getCount() > 0) {
                chapters = new ArrayList<Chapter>();
                while (cursor.moveToNext()) {

                    Chapter c = new Chapter();

                    c.setChapterId(cursor.getString(cursor
                            .getColumnIndex("chapterID")));
                    c.setChapterName(cursor.getString(cursor
                            .getColumnIndex("chapterName")));
                    // The book id is copied from the argument instead of read from the cursor, and
                    // the chapter's video list is left empty.
                    c.setBookId(bookId);
                    chapters.add(c);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

}
