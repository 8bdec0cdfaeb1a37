/*
 * Exercises the dubbing DAOs against the database held by BookDatabaseHelper, in one test that
 * saves, reads back and deletes chapters, videos, download state and user drafts. The steps run in
 * order because later ones depend on earlier rows. The video saved early is also the object that
 * loadDownloadTag fills in. The @After hook closes the shared helper's database after each test.
 */
package app.dubbing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.database.BookDatabaseHelper;
import database.Video;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DubDaoTest {

    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void dubChaptersVideosDownloadsAndDraftsRoundTrip() {
        // Saving the same book and chapter ids twice must leave a single row that carries the
        // later name, so saveChapter replaces the row rather than adding another.
        ChapterDao.saveChapter("b1", "c1", "Unit");
        ChapterDao.saveChapter("b1", "c1", "Unit 1");
        List<Chapter> chapters = ChapterDao.findByBook("b1");
        assertEquals(1, chapters.size());
        assertEquals("Unit 1", chapters.get(0).getChapterName());

        Video video = new Video();
        video.setBookId("b1");
        video.setChapterId("c1");
        video.setVideoId("v1");
        video.setVideoName("Scene");
        VideoDao.saveVideo(video);
        assertEquals("Scene", VideoDao.findByChapter("b1", "c1").get(0).getVideoName());

        // A row saved with tag 3 must not count as complete. Only after updateCompleteTag sets 1
        // and markDownloaded runs does isVideoComplete report true.
        DownloadedVideoDao.saveDownloadState("b1", "c1", "v1", 3, "http://h/v1.zip");
        assertFalse(DownloadedVideoDao.isVideoComplete("b1", "c1", "v1"));
        DownloadedVideoDao.updateCompleteTag("b1", "c1", "v1", 1);
        DownloadedVideoDao.markDownloaded("b1", "c1", "v1");
        assertTrue(DownloadedVideoDao.isVideoComplete("b1", "c1", "v1"));
        // loadDownloadTag writes the stored tag into the Video it is given, so the local object
        // reads 1 afterwards.
        DownloadedVideoDao.loadDownloadTag(video);
        assertEquals(1, video.getDownloadTag());
        DownloadedVideoDao.deleteDownloadedVideo("b1", "c1", "v1");
        assertFalse(DownloadedVideoDao.isVideoComplete("b1", "c1", "v1"));

        // Two drafts with the same user, book, chapter and video ids collapse into one row that
        // keeps the later score and create time. findDrafts filters by user, so u2 gets an empty
        // list.
        UserDraftDao.saveDraft("u1", "b1", "c1", "v1", "Scene", "70", "2024-01-01 10:00:00");
        UserDraftDao.saveDraft("u1", "b1", "c1", "v1", "Scene", "85", "2024-01-02 10:00:00");
        assertEquals("85", UserDraftDao.getScoreDetail("b1", "c1", "v1", "u1"));
        List<VideoDraft> drafts = UserDraftDao.findDrafts("b1", "u1");
        assertEquals(1, drafts.size());
        assertEquals("Scene", drafts.get(0).getVideoName());
        assertEquals("2024-01-02 10:00:00", drafts.get(0).getCreateTime());
        assertTrue(UserDraftDao.findDrafts("b1", "u2").isEmpty());
        UserDraftDao.deleteDraft("u1", "b1", "c1", "v1");
        assertFalse(UserDraftDao.hasDraft("u1", "b1", "c1", "v1"));
    }
}
