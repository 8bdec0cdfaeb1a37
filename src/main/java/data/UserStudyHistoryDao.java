/*
 * Static helpers over USER_STUDY_HISTORY, which keeps a history string and a createDate per
 * bookID. saveStudyHistory calls hasStudyHistory to choose between updating the book's row and
 * inserting one, and both getters call hasStudyHistory before they query the same row again. Rows
 * are looked up by bookID alone and the uid is only stored. Exceptions are printed and swallowed.
 */
package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;

import com.utils.DateUtils;
import com.utils.StringUtils;

public class UserStudyHistoryDao {

    /**
     * Deletes the book's rows for every uid; when StringUtils.isEmpty reports bookId empty, the
     * method returns at once.
     */
    public static void deleteStudyHistory(String bookId) {
        if (StringUtils.isEmpty(bookId)) {
            return;
        }
        try {
            String sql = "DELETE FROM USER_STUDY_HISTORY where bookID = ? ";
            BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, new String[] {
                bookId
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStudyHistory(String uid, String bookId, String history) {
        // Without a bookId the lookups could never find the row again, so nothing is written.
        if (StringUtils.isEmpty(bookId)) {
            return;
        }

        // The book's row is matched across all uids, as the reads are; it takes the saving uid.
        if (hasStudyHistory(bookId)) {
            // The update resets createDate to now, so getStudyHistoryDate reports the time of the
            // latest save rather than the first.
            String date = DateUtils.getCurrentDateTime();
            try {
                String sql = "UPDATE USER_STUDY_HISTORY "
                        + "SET uid = ? , history = ? , createDate = ? "
                        + "where bookID = ?";

                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL(sql,
                        new Object[] {
                                uid, history, date, bookId
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String date = DateUtils.getCurrentDateTime();
            try {
                // Runs only when no row had the bookID at the time of the check.
                String sql = "REPLACE INTO USER_STUDY_HISTORY (uid, bookID, history,createDate) VALUES(?, ?, ? , ?)";
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL(sql,
                        new Object[] {
                                uid, bookId, history, date
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty bookId short-circuits to false without a query; a failed query also gives false.
     */
    public static boolean hasStudyHistory(String bookId) {
        if (StringUtils.isEmpty(bookId)) {
            return false;
        }

        boolean hasStudyHistory = false;
        try {
            String selection  = "SELECT * FROM USER_STUDY_HISTORY"
                    + " WHERE bookID = ?";
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery(selection, new String[] {
                        bookId
                    });
            hasStudyHistory = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasStudyHistory;
    }

    /**
     * Returns "" when the book has no row or a call throws. Otherwise createDate is parsed by
     * DateUtils.parseDateTime and turned into relative text by DateUtils.formatTimeAgo. If several
     * rows share the bookID, the first row the cursor returns is used.
     */
    public static String getStudyHistoryDate(String bookId) {
        String date = "";
        boolean hasStudyHistory = hasStudyHistory(bookId);
        if (hasStudyHistory) {
            try {
                Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                        .rawQuery("SELECT * FROM USER_STUDY_HISTORY WHERE bookID = ?", new String[] {
                            bookId
                        });
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String dateStr = cursor.getString(cursor.getColumnIndex("createDate"));
                    date = DateUtils.formatTimeAgo(DateUtils.parseDateTime(dateStr));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Returns "" when the book has no row or the query throws; a NULL history column comes back as
     * null, because getString returns null for it.
     */
    public static String getStudyHistory(String bookId) {
        String history = "";
        boolean hasStudyHistory = hasStudyHistory(bookId);
        if (hasStudyHistory) {
            try {
                Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                        .rawQuery("SELECT * FROM USER_STUDY_HISTORY WHERE bookID = ?", new String[] {
                            bookId
                        });
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    history = cursor.getString(cursor.getColumnIndex("history"));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return history;
    }
}
