/*
 * Follows the same read and write pattern as EditionDao, but for the GRADE table, matching rows on
 * gradeID and naming them by gradeName. Grades are carried in Edition objects, so callers read
 * them through getId and getName. save wraps each branch in its own try. Every method prints and
 * swallows exceptions and then returns false, null or the list in whatever state it reached.
 * loadAll differs from EditionDao.loadAll in two ways: it never clears the holder, and it filters
 * out one fixed id.
 */
package app.db2;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import java.util.List;

public class GradeDao {

    public static void clearAll() {
        try {
            BookDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM GRADE");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void save(String id, String name) {
        try {
            // When exists fails it returns false, so the insert path is taken.
            if (exists(id)) {
                try {
                    // Values bind in placeholder order: name first, then id.
                    Object[] values = {name, id};
                    BookDatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .execSQL(
                                    "UPDATE GRADE SET gradeName = ? where gradeID = ? ",
                                    values);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                try {
                    Object[] values = {name, id};
                    // REPLACE INTO inserts a new id; if the row clashes with a uniqueness
                    // constraint on the table, SQLite deletes the old row and inserts this one.
                    BookDatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .execSQL(
                                    "REPLACE INTO GRADE (gradeName,gradeID) VALUES(?,?)",
                                    values);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean exists(String id) {
        boolean exists = false;
        try {
            Cursor cursor = BookDatabaseHelper
                    .getInstance()
                    .getDatabase()
                    .rawQuery(
                            "SELECT * FROM GRADE WHERE gradeID = ? ",
                            new String[]{id});
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return exists;
    }

    public static String findNameById(String id) {
        String s = "SELECT * FROM GRADE WHERE gradeID = ? ";
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(s, new String[]{id});
            if (cursor.getCount() > 0) {
                // Only the first matching row is read, even if the id occurs more than once.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("gradeName"));
                    cursor.close();
                    return name;
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static List<Edition> loadAll(List<Edition> holder) {
        String s = "SELECT * FROM GRADE";
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(s, null);
            // An empty table leaves the holder exactly as it was passed in.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Edition grade = new Edition();
                    String id = cursor.getString(cursor.getColumnIndex("gradeID"));
                    // grade ID 999 is left out of the list
                    if (!id.equals("999")) {
                        grade.setName(cursor.getString(cursor
                                .getColumnIndex("gradeName")));
                        grade.setId(id);
                        // Rows are appended after anything already in the holder, so a caller who
                        // wants a fresh list must clear it first.
                        holder.add(grade);
                    }

                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return holder;
    }

}
