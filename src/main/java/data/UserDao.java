/*
 * Static helpers over the USER table. saveUser calls hasUser first to choose between updating and
 * inserting, findLatestUser reads back the row with the newest lastLoginTime, and deleteUser
 * removes rows by uid. Each call gets the database from the BookDatabaseHelper singleton and
 * prints and swallows any exception.
 */
package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;

import com.utils.DateUtils;
import com.utils.StringUtils;

public class UserDao {
    
    /**
     * An existing user gets lastLoginTime and nickname refreshed. Mobile is written only when the
     * row is created. The stored time is always the current time, never profile.getLoginTime().
     */
    public static void saveUser(UserProfile profile) {
        // Each branch reads the clock itself, so the stored time is that of this call.
        if (hasUser(profile.getUid())) {
            String loginTime = DateUtils.getCurrentDateTime();
            try {
                // Only rows whose uid equals the profile's uid change; if none match, nothing is
                // written.
                String sql = "UPDATE USER SET lastLoginTime = ?, nickname = ? where uid = ? ";
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL(sql,
                        new Object[] {
                                loginTime, profile.getNickname(), profile.getUid()
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String loginTime = DateUtils.getCurrentDateTime();
            try {
                // The new row's lastLoginTime is the same DateUtils string that findLatestUser
                // later sorts by.
                String sql = "REPLACE INTO USER (uid,mobile,nickname,lastLoginTime) VALUES(?,?,?,?)";
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL(sql,
                        new Object[] {
                                profile.getUid(), profile.getMobile(), profile.getNickname(), loginTime
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True when at least one USER row has the uid; a query failure reads as false, which sends
     * saveUser to the insert branch.
     */
    public static boolean hasUser(String uid) {
        boolean hasUser = false;
        try {
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery("SELECT * FROM USER WHERE uid = ?", new String[] {
                        uid
                    });
            hasUser = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasUser;
    }

    /**
     * Picks the newest lastLoginTime among rows with a non-empty uid. The sort is on stored text,
     * so it depends on the format of DateUtils.getCurrentDateTime. Only uid, mobile and nickname are
     * filled.
     * Returns null when nothing matches or the query throws.
     */
    public static UserProfile findLatestUser() {
        UserProfile profile = null;
        try {
            // A row whose uid is NULL is excluded too, because NULL <> '' is not true in SQL.
            String selection = "SELECT * FROM USER "
                    + " WHERE uid <> ''"
                    + " order by lastLoginTime DESC limit 1";
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery(selection, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                profile = new UserProfile();
                profile.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                profile.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                profile.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * Returns without touching the database when StringUtils.isEmpty reports the uid empty;
     * otherwise it deletes every row with that uid, and deleting nothing is not an error.
     */
    public static void deleteUser(String uid) {
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        try {
            String sql = "DELETE FROM USER where uid = ? ";
            BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, new String[] {
                uid
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
