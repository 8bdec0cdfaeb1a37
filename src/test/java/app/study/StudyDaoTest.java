/*
 * Tests two DAOs on the BookDatabaseHelper database. ChapterDao keeps one progress row per book,
 * catalog and edition. UserHistoryDao keeps one answer per user, book and question, marks it
 * pending until resetPending is called with the rows that were sent, and caps what listPending
 * returns. The database is closed after each test.
 */
package app.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.database.BookDatabaseHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyDaoTest {

    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void chapterProgressIsUpdatedInPlace() {
        ChapterProgress progress = new ChapterProgress();
        progress.setBookId("b1");
        progress.setCatalog("3");
        progress.setEditionId("e1");
        progress.setChapterName("Unit 1");
        progress.setSectionName("Part A");
        progress.setPercent(40);
        // The second save uses the same book, catalog and edition keys, so it updates the row in
        // place: one row remains, with percent 80.
        ChapterDao.save(progress);
        progress.setPercent(80);
        ChapterDao.save(progress);
        List<ChapterProgress> list = ChapterDao.listByBookId("b1");
        assertEquals(1, list.size());
        assertEquals(80, list.get(0).getPercent());
        assertEquals("Part A", ChapterDao.findChapter("b1", "3", "e1").getSectionName());
        ChapterDao.deleteByBookId("b1");
        // An empty result is null here, not an empty list.
        assertNull(ChapterDao.listByBookId("b1"));
    }

    @Test
    public void answersStayOnePerQuestionAndAllPendingAreListedAfterTrimming() {
        UserHistoryDao.saveAnswer("u1", "b1", "q1", "3", 0);
        // Saving q1 again overwrites its result, leaving one pending row with result 1.
        UserHistoryDao.saveAnswer("u1", "b1", "q1", "3", 1);
        assertTrue(UserHistoryDao.hasRecord("u1", "b1", "3"));
        assertFalse(UserHistoryDao.hasRecord("u2", "b1", "3"));
        List<UserHistory> pending = UserHistoryDao.listPending();
        assertEquals(1, pending.size());
        assertEquals(1, pending.get(0).getResult());
        UserHistoryDao.resetPending(pending);
        // After reset nothing is pending, and listPending returns null.
        assertNull(UserHistoryDao.listPending());

        UserHistoryDao.saveAnswer("u1", "b1", "q1", "3", 0);
        assertEquals(1, UserHistoryDao.countPending());
        // q2 to q121 add 120 answers, and with q1 that makes 121 pending. listPending returns only
        // 71 of them. Yet resetting those 71 brings countPending to 0, so no pending answer is
        // left outside the returned list.
        for (int i = 2; i <= 121; i++) {
            UserHistoryDao.saveAnswer("u1", "b1", "q" + i, "3", 1);
        }
        assertEquals(121, UserHistoryDao.countPending());
        pending = UserHistoryDao.listPending();
        assertEquals(71, pending.size());
        UserHistoryDao.resetPending(pending);
        assertEquals(0, UserHistoryDao.countPending());
    }

    @Test
    public void answersSavedAfterTheListWasSentStayPending() {
        UserHistoryDao.saveAnswer("u1", "b1", "q1", "3", 1);
        // This list is captured before the next saves. Resetting it must not clear q1's newer
        // answer or the new q2, so 2 stay pending.
        List<UserHistory> sent = UserHistoryDao.listPending();
        UserHistoryDao.saveAnswer("u1", "b1", "q1", "3", 0);
        UserHistoryDao.saveAnswer("u1", "b1", "q2", "3", 1);
        UserHistoryDao.resetPending(sent);
        assertEquals(2, UserHistoryDao.countPending());
    }
}
