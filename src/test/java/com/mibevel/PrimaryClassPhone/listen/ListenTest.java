/*
 * Exercises the listening feature under Robolectric against a local AppServer. It covers
 * searching, downloading and removing a shelf book, the search popup across a pause, and choosing
 * a lesson or word list from a book's contents. It also covers playback in ListenPlayerService
 * with lyric highlighting, next unit, stopping after a unit and restoring the last played unit.
 * ListenSession, DownloadQueue and the login flag are static, so clearState resets them around
 * every test. Robolectric only records started services, so tests build the services from the
 * recorded intents, hand them each command and poll with waitFor while draining the main looper.
 */
package com.mibevel.PrimaryClassPhone.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.listen.adapter.PlayerAdapter;
import com.mibevel.PrimaryClassPhone.listen.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.listen.download.ListenBookDownloadService;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.StorageUtils;
import com.utils.ZipUtil;

import app.book.Book;
import app.book.BookDao;
import app.downloads.DownloadDao;
import server.AppServer;

import java.io.File;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListenTest {

    /**
     * Started once for the class; it also serves the book package that unpackBook extracts
     * straight from its data directory.
     */
    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    @After
    public void clearState() {
        // Runs both before and after each test, so neither an earlier test nor one failing halfway
        // leaves session, queue or login state behind.
        ListenSession.getInstance().reset();
        DownloadQueue.reset();
        MyApplication.isInitialized = false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds, idling the main looper each round.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String bookDir() {
        // The hidden .302 folder under the storage root is where book 302 ends up after a
        // download, and what removing it deletes.
        return StorageUtils.getRootPath() + "/listen/.302";
    }

    /** The served book package unpacked where a download puts it, and its catalogue row. */
    private static String unpackBook() {
        // Extraction must succeed or the test stops here; the zip is taken from the server's files
        // rather than downloaded.
        assertTrue(ZipUtil.extractZipApache(new File(server.getDataDir(), "files/listen/302.zip").getPath(), bookDir()));
        Book book = new Book();
        book.setBookId("302");
        book.setBookName("英语三年级上册（外研版）");
        // Saved so the book is in the local catalogue as well as on disk, as a finished download
        // would leave it.
        BookDao.saveBook(book);
        return bookDir();
    }

    private static TextView label(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter on each call, so assertions read the adapter's
        // current state rather than a view made before a status change.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    private static void click(ListView list, int row, int id) {
        // Clicks on a freshly built row view; the status checks after each click show that the
        // row's listeners act on the adapter's data.
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
    }

    @Test
    public void searchDownloadsPausesResumesAndUnzipsThenTheShelfShowsAndRemovesTheBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListenBookshelfActivity shelf = Robolectric.buildActivity(ListenBookshelfActivity.class).setup().get();
        // An empty shelf opens the search popup after a delay; 400 ms of looper time lets it
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.findViewById(R.id.subjectView)).getChildAt(0).performClick();
        ((GridView) popup.findViewById(R.id.gradeGridView)).performItemClick(null, 2, 2);
        ((ViewGroup) popup.findViewById(R.id.termView)).getChildAt(0).performClick();
        // Subject and term were picked by their first child and grade by grid position 2; starting
        // the search fills the list with two rows.
        popup.findViewById(R.id.startSearchButton).performClick();
        ListView list = shelf.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // 301 (not opened) and 302 share row 0; 302's button prepares, then pauses, then resumes it.
        click(list, 0, R.id.startDownload1Button);
        // The first click queues 302, the second pauses it and the third resumes it; the other
        // book in the row keeps its own status throughout.
        assertEquals("等待下载", label(list, 0, R.id.downloadStatus1Label).getText().toString());
        click(list, 0, R.id.startDownload1Button);
        assertEquals("继续下载", label(list, 0, R.id.downloadStatus1Label).getText().toString());
        assertEquals("点击下载", label(list, 0, R.id.downloadStatus0Label).getText().toString());
        click(list, 0, R.id.startDownload1Button);
        assertEquals("下载中 0 %", label(list, 0, R.id.downloadStatus1Label).getText().toString());

        // The download service is built from the recorded intent and given one start command so it
        // runs the queued download.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ListenBookDownloadService.class, start).create().startCommand(0, 1);
        waitFor(() -> "已下载".equals(label(list, 0, R.id.downloadStatus1Label).getText().toString()));
        // After unzipping, the lesson files are in place, the zip is deleted and a cover thumbnail
        // is saved beside them.
        assertTrue(new File(bookDir(), "SndLesson/unit.xml").isFile());
        assertTrue(new File(bookDir(), "SndLesson/Unit1.lrce").isFile());
        assertFalse(new File(bookDir(), "302.zip").exists());
        assertTrue(new File(bookDir(), "thumbnail.png").isFile());

        // A new shelf screen lists the downloaded book first, in the left slot of row 0.
        ListenBookshelfActivity again = Robolectric.buildActivity(ListenBookshelfActivity.class).setup().get();
        ListView shelfList = again.findViewById(R.id.listView);
        assertEquals("已下载", label(shelfList, 0, R.id.downloadStatus0Label).getText().toString());
        // A long press on the cover asks whether to remove the book, and the positive button
        // confirms.
        shelfList.getAdapter().getView(0, null, shelfList).findViewById(R.id.book0ImageView).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已移除", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(bookDir()).exists());
        // With nothing downloaded, getDownloadedBooks returns null rather than an empty list, and
        // the shelf is back to one row.
        assertNull(DownloadDao.getDownloadedBooks());
        assertEquals(1, shelfList.getAdapter().getCount());
    }

    @Test
    public void theSearchPopupShowingAtAPauseIsTheOneShownOnResumeAndACoverThatFailsMakesNoThumbnail() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ListenBookshelfActivity> controller = Robolectric.buildActivity(ListenBookshelfActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The popup an empty shelf opens is still up after a pause; the resume reuses it.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Pause then resume; the same popup instance must come back instead of a new one.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertSame(popup, shadowOf(app).getLatestPopupWindow());

        // A finished download whose cover can't be loaded leaves the book without a thumbnail.
        Book book = new Book();
        book.setBookId("302");
        book.setBookName("英语三年级上册（外研版）");
        book.setCoverPicPath("http://img.shelfapp.example/listen/none.png");
        // Inserts the book at position 0 of the activity's private bookList by reflection, so the
        // broadcast below refers to it.
        ReflectionHelpers.<List<Book>>getField(controller.get(), "bookList").add(0, book);
        // cmd 1 with position 0 names the entry just inserted; the assertion then checks that its
        // failing cover left no file.
        app.sendBroadcast(new Intent("listen.downloadUpdate").putExtra("cmd", 1).putExtra("position", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(bookDir(), "thumbnail.png").exists());
    }

    /** Robolectric's TabHost tells the listener even when the tab is already current; Android doesn't. */
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowTabHost {
        @Implementation
        @Override
        protected void setCurrentTabByTag(String tag) {
            if (!tag.equals(getCurrentTabTag())) {
                super.setCurrentTabByTag(tag);
            }
        }
    }

    @Test
    @Config(shadows = TabHostShadow.class)
    public void choosingAUnitNeedsLoginThenSetsTheSessionAndOpensThePlayer() {
        // The content screen works from the unpacked book, so no download is needed.
        unpackBook();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListenBookContentActivity.class)
                .putExtra("bookID", "302").putExtra("bookName", "英语三年级上册（外研版）");
        ListenBookContentActivity content = Robolectric.buildActivity(ListenBookContentActivity.class, intent).setup().get();
        ListView lessons = content.findViewById(R.id.lessonListView);
        // The unpacked book holds two lessons.
        assertEquals(2, lessons.getAdapter().getCount());

        // Position 1 is the second lesson, Unit2.
        lessons.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请在家长中心登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(content).getNextStartedActivity());
        // Without login the session is left untouched, so bookId stays null.
        assertNull(ListenSession.getInstance().bookId);

        MyApplication.isInitialized = true;
        lessons.performItemClick(null, 1, 1);
        assertEquals(ListenPlayerActivity.class.getName(),
                shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Unit2", ListenSession.getInstance().getUnitName());
        // The audio path is the book folder, then SndLesson, then the unit name with .mp3.
        assertEquals(bookDir() + "/SndLesson/Unit2.mp3", ListenSession.getInstance().getAudioPath());

        ((TabHost) content.findViewById(android.R.id.tabhost)).setCurrentTabByTag("word");
        ((ListView) content.findViewById(R.id.wordListView)).performItemClick(null, 0, 0);
        // The word tab uses the SndWord folder; word list position 0 gives Words1.mp3, numbered
        // from one like the units.
        assertEquals(bookDir() + "/SndWord/Words1.mp3", ListenSession.getInstance().getAudioPath());
    }

    @Test
    public void aUnitPlaysInTheServiceWithItsLyricLineAndNextUnitMovesOnAndIsSaved() throws Exception {
        String dir = unpackBook();
        for (String unit : new String[] {"Unit1", "Unit2"}) {
            // Robolectric's MediaPlayer needs media info registered for each data source before it
            // can prepare; each unit gets a 2000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/SndLesson/" + unit + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Puts book 302, Unit1, in the session before the player screen starts and records its
        // start intent.
        ListenSession.getInstance().setBook("302", "Unit1", 0, 0);
        ListenPlayerActivity player = Robolectric.buildActivity(ListenPlayerActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ListenPlayerService> service = Robolectric
                .buildService(ListenPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service's private player, read by reflection to check its data source and whether it
        // plays.
        MediaPlayer mp = ReflectionHelpers.getField(service.get(), "player");
        assertEquals(DataSource.toDataSource(dir + "/SndLesson/Unit1.mp3"), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying());

        // Seek into the second lyric line ([00:01.00]); the service's progress tick highlights it.
        player.seekTo(1200);
        // The screen only records its seek as a service start, so the test hands that intent to
        // the service with start id 2.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        ListView lyrics = player.findViewById(R.id.listView);
        // 1200 ms falls after the second line's start at 1000 ms, so zero-based index 1 gets
        // highlighted.
        waitFor(() -> lyrics.getAdapter() != null && ((PlayerAdapter) lyrics.getAdapter()).highlightIndex == 1);
        PlayerAdapter adapter = (PlayerAdapter) lyrics.getAdapter();
        // Three lyric lines, each with an English title and a Chinese subtitle.
        assertEquals(3, adapter.getCount());
        assertEquals("Good morning.", adapter.getItem(1).getTitle());
        assertEquals("早上好。", adapter.getItem(1).getSubtitle());

        player.findViewById(R.id.nextButton).performClick();
        // Next also reaches the service as a command; after it, both the title and the data source
        // move to Unit2.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertEquals("Unit2", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(DataSource.toDataSource(dir + "/SndLesson/Unit2.mp3"), shadowOf(mp).getDataSource());

        // 播完本节: the unit's end is told to the screen as paused.
        player.findViewById(R.id.clockButton).performClick();
        // Confirming the clock dialog records a command that the test hands to the service as
        // start id 4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // Simulates the unit reaching its end; the last broadcast must report CMD_PAUSED.
        service.get().onCompletion(mp);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ListenConstants.CMD_PAUSED, sent.get(sent.size() - 1).getIntExtra("cmd", -1));

        // A plain intent with cmd 9 reuses start id 4. Destroying the service afterwards clears
        // the session but keeps what was last played.
        service.get().onStartCommand(new Intent().putExtra("cmd", 9), 0, 4);
        service.destroy();
        assertNull(ListenSession.getInstance().bookId);
        // restoreLastPlayed brings back book 302, Unit2 and the zero-based unitIndex 1.
        ListenSession.getInstance().restoreLastPlayed();
        assertEquals("302", ListenSession.getInstance().bookId);
        assertEquals("Unit2", ListenSession.getInstance().getUnitName());
        assertEquals(1, ListenSession.getInstance().unitIndex);
    }
}
