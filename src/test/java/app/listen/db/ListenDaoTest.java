/*
 * Round-trips the listen (FM) tables through ListenBookDao, ListenAudioDao and UserListenBookDao
 * on the database from BookDatabaseHelper, which is closed after each test. The shelf query
 * returns the book name saved by ListenBookDao, so the book row has to exist before it is added to
 * a user's shelf.
 */
package app.listen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.database.BookDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenDaoTest {

    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void fmBooksAudiosAndShelfRoundTrip() {
        ListenBookDao.saveBook("f1", "FM Book", "2", "cover/f1");
        // The fourth argument is not checked here. classId is read back from the third.
        assertEquals("2", ListenBookDao.queryBook("f1").classId);
        ListenAudioDao.saveAudio("f1", "Track 1", "a1", "http://h/a1.mp3");
        ListenAudioDao.saveAudio("f1", "Track 2", "a2", "http://h/a2.mp3");
        assertEquals(2, ListenAudioDao.queryByBook("f1").size());
        assertEquals("Track 2", ListenAudioDao.queryAudio("f1", "a2").audioName);
        assertEquals("http://h/a2.mp3", ListenAudioDao.queryAudio("f1", "a2").audioUrl);

        // Adding the same book twice for one user still gives one shelf entry.
        UserListenBookDao.addUserBook("f1", "u1");
        UserListenBookDao.addUserBook("f1", "u1");
        assertEquals(1, UserListenBookDao.queryUserBooks("u1").size());
        assertEquals("FM Book", UserListenBookDao.queryUserBooks("u1").get(0).bookName);
        // No rows gives null, not an empty list. This holds for the shelf query and, further down,
        // for the audio query after deleteByBook.
        assertNull(UserListenBookDao.queryUserBooks("u2"));
        UserListenBookDao.deleteUserBook("f1", "u1");
        assertNull(UserListenBookDao.queryUserBooks("u1"));
        ListenAudioDao.deleteByBook("f1");
        assertNull(ListenAudioDao.queryByBook("f1"));
    }
}
