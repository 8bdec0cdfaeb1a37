/*
 * Reads and writes the SUBJECT table, keyed by subjectID with the label in subjectName, through
 * the same singleton database as the other DAOs. Subjects are returned as Edition objects. save
 * has no try of its own around exists and relies on exists to catch its own query errors and
 * answer false. Each write branch catches and prints its own exceptions. loadAll appends every row
 * to the holder without clearing it or filtering any id.
 */
package app.db2;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import java.util.List;

public class SubjectDao {

    public static void clearAll() {
        try {
            BookDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM SUBJECT");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void save(String id, String name) {
        // A true answer needs at least one row with this id; false also covers a failed query, and
        // that case goes to REPLACE.
        if (exists(id)) {
            try {
                Object[] values = {name, id};
                BookDatabaseHelper
                        .getInstance()
                        .getDatabase()
                        .execSQL(
                                "UPDATE SUBJECT SET subjectName = ? where subjectID = ? ",
                                values);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            try{
                // name binds to subjectName and id to subjectID, in placeholder order.
                Object[] values = {name, id};
                BookDatabaseHelper
                        .getInstance()
                        .getDatabase()
                        .execSQL(
                                "REPLACE INTO SUBJECT (subjectName,subjectID) VALUES(?,?)",
                                values);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    public static boolean exists(String id) {
        boolean exists = false;

        try {
            Cursor cursor = BookDatabaseHelper
                    .getInstance()
                    .getDatabase()
                    .rawQuery(
                            "SELECT * FROM SUBJECT WHERE subjectID = ? ",
                            new String[]{id});
            // Any count above zero means present, so duplicate ids still give true.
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
        String s = "SELECT * FROM SUBJECT WHERE subjectID = ? ";

        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(s, new String[]{id});
            if (cursor.getCount() > 0) {
                // moveToFirst picks the first of possibly several matching rows.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("subjectName"));
                    cursor.close();
                    return name;
                }
            }
            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }
        // null means either no matching row or a failed query, and callers cannot tell which.
        return null;
    }

    public static List<Edition> loadAll(List<Edition> holder) {
        String s = "SELECT * FROM SUBJECT";

        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(s, null);
            if (cursor.getCount() > 0) {
                // Starting before the first row, moveToNext visits each row once and stops after
                // the last.
                while (cursor.moveToNext()) {
                    Edition subject = new Edition();
                    String id = cursor.getString(cursor
                            .getColumnIndex("subjectID"));
                    subject.setName(cursor.getString(cursor
                            .getColumnIndex("subjectName")));
                    subject.setId(id);
                    holder.add(subject);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return holder;
    }

}
