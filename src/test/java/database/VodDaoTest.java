/*
 * Checks round trips through the chapter, video and video-download tables. Saving with an existing
 * key updates the row in place, and queries on a book with no rows return null.
 */
package database;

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
public class VodDaoTest {

    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void chaptersVideosAndPlayPositionsRoundTrip() {
        ChapterDao.saveChapter("b1", "c1", "Unit");
        // The same book and chapter id replace the name instead of adding a row, so there are 2
        // chapters.
        ChapterDao.saveChapter("b1", "c1", "Unit 1");
        ChapterDao.saveChapter("b1", "c2", "Unit 2");
        List<Chapter> chapters = ChapterDao.queryChapters("b1");
        assertEquals(2, chapters.size());
        assertEquals("Unit 1", chapters.get(0).getChapterName());

        Video video = new Video();
        video.setBookId("b1");
        video.setChapterId("c1");
        video.setVideoId("v1");
        video.setVideoName("Lesson");
        VideoDao.saveVideo(video);
        video.setVideoName("Lesson 1");
        // Saving the same video again updates its name and leaves one row.
        VideoDao.saveVideo(video);
        assertEquals("Lesson 1", VideoDao.getVideoName("b1", "c1", "v1"));
        assertEquals(1, VideoDao.queryVideos("b1", "c1").size());

        VideoDownloadDao.saveDownloadedVideo("b1", "c1", "v1", 3, "http://h/v1.zip");
        // A newly saved download has no play position yet.
        assertFalse(VideoDownloadDao.hasSavedPosition("b1", "c1", "v1"));
        VideoDownloadDao.updatePositionAndDuration("b1", "c1", "v1", 1500, 60000);
        VideoDownloadDao.markDownloaded("b1", "c1", "v1");
        assertTrue(VideoDownloadDao.hasSavedPosition("b1", "c1", "v1"));
        // Saving the download again with tag 1 keeps the position and duration saved earlier.
        VideoDownloadDao.saveDownloadedVideo("b1", "c1", "v1", 1, "http://h/v1b.zip");
        // Copies the stored download tag and duration onto the video object.
        VideoDownloadDao.fillDownloadInfo(video);
        assertEquals(1, video.getDownloadTag());
        assertEquals(60000, video.getDuration());
        assertEquals(1500, VideoDownloadDao.getPosition("b1", "c1", "v1"));
        VideoDownloadDao.deleteDownloadedVideo("b1", "c1", "v1");
        // Once the download row is deleted, the position reads as 0.
        assertEquals(0, VideoDownloadDao.getPosition("b1", "c1", "v1"));

        ChapterDao.deleteByBookId("b1");
        VideoDao.deleteByBookId("b1");
        // With every row of the book deleted, both queries return null, not an empty list.
        assertNull(ChapterDao.queryChapters("b1"));
        assertNull(VideoDao.queryVideos("b1", "c1"));
    }
}
