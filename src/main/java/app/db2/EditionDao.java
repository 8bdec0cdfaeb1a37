/*
 * Reads and writes the EDITION table through the database returned by the BookDatabaseHelper
 * singleton, binding ids and names as ? parameters. save asks exists first, then runs either
 * UPDATE or REPLACE INTO. findNameById and loadAll turn matching rows into a name or into Edition
 * objects. Every method catches any exception, prints its stack trace and carries on, so a failure
 * reaches the caller as false, null, no change or an unchanged list.
 */
package app.db2;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import java.util.List;

public class EditionDao {

    public static void clearAll() {
        try {
            BookDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM EDITION");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void save(String id, String name) {
        try {
            // exists answers false when its own query fails, so such a failure sends this call to
            // the REPLACE branch.
            if (exists(id)) {
                // The order matches the placeholders: name binds to editionName and id to
                // editionID.
                Object[] values = {name, id};
                BookDatabaseHelper
                        .getInstance()
                        .getDatabase()
                        .execSQL(
                                "UPDATE EDITION SET editionName = ? where editionID = ? ",
                                values);
            } else {
                Object[] values = {name, id};
                BookDatabaseHelper
                        .getInstance()
                        .getDatabase()
                        .execSQL(
                                "REPLACE INTO EDITION (editionName,editionID) VALUES(?,?)",
                                values);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean exists(String id) {
        boolean exists = false;
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM EDITION WHERE editionID = ? ", new String[]{id});
            // Only the row count is used; no column of the row is read.
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return exists;
    }

    public static String findNameById(String editionID) {
        String s = "SELECT * FROM EDITION WHERE editionID = ? ";
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(s, new String[]{editionID});
            if (cursor.getCount() > 0) {
                // If several rows share the id, only the first row's name is returned.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("editionName"));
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
        String s = "SELECT * FROM EDITION";

        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(s, null);
            // The holder is cleared only when the table has rows, so for an empty table its
            // earlier contents come back untouched.
            if (cursor.getCount() > 0) {
                if (holder != null) {
                    holder.clear();
                }
                while (cursor.moveToNext()) {

                    Edition edition = new Edition();
                    String id = cursor.getString(cursor.getColumnIndex("editionID"));
                    edition.setId(id);
                    edition.setName(cursor.getString(cursor.getColumnIndex("editionName")));
                    holder.add(edition);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        // The list passed in is the one returned, filled in place.
        return holder;
    }

}
