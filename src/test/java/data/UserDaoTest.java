/*
 * Checks the user and study-history tables behind the shared BookDatabaseHelper. One test writes a
 * version 9 database by hand before the helper opens it, so the helper's upgrade must keep the old
 * rows.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    /**
     * The helper is shared, so each test closes its database and the next test opens the file
     * afresh.
     */
    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    private static UserProfile user(String uid, String mobile, String nickname) {
        UserProfile p = new UserProfile();
        p.setUid(uid);
        p.setMobile(mobile);
        p.setNickname(nickname);
        return p;
    }

    @Test
    public void usersKeepTheirNicknameAcrossTheVersion9Upgrade() {
        // Close first so the helper opens the hand-made file rather than a database it already
        // holds open.
        BookDatabaseHelper.getInstance().closeDatabase();
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Book.db"), null);
        // The old USER table has no nickname column.
        old.execSQL("CREATE TABLE USER (uid varchar(10) primary key,mobile varchar(50),password varchar(50),lastLoginTime DATETIME,sid varchar(80))");
        old.execSQL("INSERT INTO USER (uid,mobile,lastLoginTime) VALUES('u0','13900000000','2020-01-01 00:00:00')");
        // Marking the file as version 9 makes the helper upgrade it when it opens the file.
        old.setVersion(9);
        old.close();

        // The row written before the upgrade is still found.
        assertEquals("13900000000", UserDao.findLatestUser().getMobile());
        UserDao.saveUser(user("u1", "13800000000", "Tom"));
        assertEquals("Tom", UserDao.findLatestUser().getNickname());
        // Saving the same uid again updates its row; uid and mobile stay and the nickname changes.
        UserDao.saveUser(user("u1", "13800000000", "Jerry"));
        UserProfile latest = UserDao.findLatestUser();
        assertEquals("u1", latest.getUid());
        assertEquals("13800000000", latest.getMobile());
        assertEquals("Jerry", latest.getNickname());
        UserDao.deleteUser("u1");
        UserDao.deleteUser("u0");
        // With no rows left, the lookup returns null.
        assertNull(UserDao.findLatestUser());
    }

    @Test
    public void studyHistoryIsPerBookAndTakesOverARowSavedBeforeLogin() {
        // An empty uid stands for a row saved before login.
        UserStudyHistoryDao.saveStudyHistory("", "b1", "page 3");
        UserStudyHistoryDao.saveStudyHistory("u1", "b1", "page 7");
        UserStudyHistoryDao.saveStudyHistory("u1", "b2", "unit 2");
        // After login the same book holds one history value, the newest.
        assertEquals("page 7", UserStudyHistoryDao.getStudyHistory("b1"));
        assertEquals("unit 2", UserStudyHistoryDao.getStudyHistory("b2"));
        UserStudyHistoryDao.deleteStudyHistory("b1");
        assertEquals("", UserStudyHistoryDao.getStudyHistory("b1"));
        // A deleted book's history and its date read back as empty strings, not null.
        assertEquals("", UserStudyHistoryDao.getStudyHistoryDate("b1"));
    }
}
