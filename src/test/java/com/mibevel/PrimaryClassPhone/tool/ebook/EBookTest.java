/*
 * Exercises the rhyme e-book player screen against a local AppServer. The fake media player is
 * told in advance about the two chapter files the screen saves to local storage. Each test opens
 * EBookActivity with a title and a directory extra, waits until the contents list has an adapter,
 * then taps chapters; whether it is playing is read from the activity's private mediaPlayer field.
 * The tests cover downloading then playing, the next button, resuming on reopen, the two
 * sleep-timer choices, and picking a chapter while another plays.
 */
package com.mibevel.PrimaryClassPhone.tool.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.f.StorageUtil;
import com.mibevel.PrimaryClassPhone.R;

import server.AppServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EBookTest {

    private static AppServer server;

    /**
     * Folder the chapters are saved to; it is set before each test because its root comes from
     * StorageUtil at run time.
     */
    private String dir;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void registerAudio() {
        dir = StorageUtil.getSdcardPath() + "/studyapp/ebook/rhyme/";
        for (String file : new String[]{"r1", "r2"}) {
            // ShadowMediaPlayer needs media info for each data source it is given, so both chapter
            // paths are registered as 60-second files before the screen sets them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + file + ".mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep plus 20 ms of main-looper time. That gives a condition
        // about 5 seconds of wall time and 2 seconds of looper time before the assert fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ActivityController<EBookActivity> open() {
        return Robolectric.buildActivity(EBookActivity.class,
                new Intent().putExtra("title", "儿歌诗词").putExtra("mulu", "rhyme")).setup();
    }

    private static boolean playing(EBookActivity book) {
        // Reflection is needed because the player is a private field of the activity.
        MediaPlayer player = ReflectionHelpers.getField(book, "mediaPlayer");
        return player.isPlaying();
    }

    private static String chapter(EBookActivity book) {
        return ((TextView) book.findViewById(R.id.titleTextView)).getText().toString();
    }

    @Test
    public void aChapterIsDownloadedThenPlayedAndNextPlaysTheNext() throws Exception {
        ActivityController<EBookActivity> screen = open();
        EBookActivity book = screen.get();
        ListView contents = book.findViewById(R.id.listView);
        waitFor(() -> contents.getAdapter() != null);
        assertEquals("儿歌诗词", ((TextView) book.findViewById(R.id.head_title)).getText().toString());
        assertEquals(3, contents.getAdapter().getCount());
        // Nothing played before: the contents, no chapter fetched.
        assertNull(ShadowDialog.getLatestDialog());

        // Position 2 is not available yet: the click only shows a toast and fetches nothing.
        contents.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("暂未开通", ShadowToast.getTextOfLatestToast());

        contents.performItemClick(null, 0, 0);
        // The click downloads r1.mp3 into dir before playback starts, so the file exists once the
        // player reports playing.
        waitFor(() -> playing(book));
        assertTrue(new File(dir + "r1.mp3").exists());
        assertEquals("1.小星星", chapter(book));

        // Next moves to the second chapter and again downloads before playing.
        book.findViewById(R.id.nextButton).performClick();
        waitFor(() -> playing(book));
        assertTrue(new File(dir + "r2.mp3").exists());
        assertEquals("2.两只老虎", chapter(book));

        // Leaving keeps the chapter: the next visit plays it at once.
        screen.pause().stop().destroy();
        // No item is clicked this time, so any playback must come from the chapter kept when the
        // first screen was left.
        EBookActivity again = open().get();
        waitFor(() -> playing(again));
        assertEquals("2.两只老虎", chapter(again));
    }

    @Test
    public void theSleepTimerPausesOnceAndEndOfChapterStops() throws Exception {
        // Leaves the first chapter playing and the book field set.
        contentsPlaying();
        book.findViewById(R.id.clockButton).performClick();
        // The positive button picks the timed pause; the negative one, used below, picks stopping
        // at the chapter's end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Three minutes on: the next tick pauses.
        ReflectionHelpers.setField(book, "sleepElapsedSeconds", 180);
        waitFor(() -> !playing(book));

        // Played again, it is not paused by the spent timer.
        book.findViewById(R.id.playButton).performClick();
        waitFor(() -> playing(book));
        // Gives the timer real time for more ticks; playback must still be on afterwards, so a
        // spent timer does not fire twice.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(playing(book));

        // "播完该节": the chapter's end stops playback instead of going on.
        book.findViewById(R.id.clockButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Moves the looper clock 61 seconds, past the 60-second chapter, so its completion runs;
        // the title still naming chapter 1 shows it did not go on.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(playing(book));
        assertEquals("1.小星星", chapter(book));
    }

    @Test
    public void aChapterPickedWhileOnePlaysStopsItDuringTheDownload() throws Exception {
        contentsPlaying();
        // With its file gone, picking the second chapter has to download it again.
        new File(dir + "r2.mp3").delete();
        ListView contents = book.findViewById(R.id.listView);
        contents.performItemClick(null, 1, 1);
        // Checked right after the click, before any idling: the current chapter must already be
        // stopped while the download runs.
        assertFalse(playing(book));
        waitFor(() -> playing(book));
        assertEquals("2.两只老虎", chapter(book));
    }

    /**
     * Set by contentsPlaying and read by the tests that call it.
     */
    private EBookActivity book;

    /**
     * Opens the screen, waits for the contents, taps the first chapter and waits until it plays.
     */
    private void contentsPlaying() throws InterruptedException {
        book = open().get();
        ListView contents = book.findViewById(R.id.listView);
        waitFor(() -> contents.getAdapter() != null);
        contents.performItemClick(null, 0, 0);
        waitFor(() -> playing(book));
    }
}
