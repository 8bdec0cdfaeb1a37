/*
 * Tests the lecture player screen against a local AppServer, with the fake media player told about
 * two 30-second tracks. open() passes a Book with id h1 and a need-purchase flag, then waits until
 * the private mediaPlayer plays. One test walks play, pause, seek and next and previous for a free
 * book. Another saves a track index past the list and checks that the screen stays open. The third
 * checks that a book to buy stays on its first track, both by button and when the track ends.
 */
package com.mibevel.PrimaryClassPhone.tool.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.PreferenceStore;
import com.mibevel.PrimaryClassPhone.R;

import app.book.Book;
import server.AppServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeEductionTest {

    /**
     * Shared base of the screen's tracks t1 and t2 and its description page.
     */
    private static final String TRACKS = "http://cdn.ebook.example/ebook/ok/h1/";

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
    public void registerTracks() {
        for (String track : new String[]{"t1", "t2"}) {
            // Each track is registered as a 30-second file so the fake player can prepare it; the
            // purchase test relies on this length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACKS + track + ".mp3"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * needPurchase is "n" for the free book and "y" for one to buy.
     */
    private static HomeEductionActivity open(String needPurchase) throws InterruptedException {
        Book book = new Book();
        book.setBookId("h1");
        book.setNeedPurchase(needPurchase);
        HomeEductionActivity screen = Robolectric.buildActivity(HomeEductionActivity.class, new Intent().putExtra("book", book)).setup().get();
        // Returns only once the first track plays, so each test starts from a playing screen.
        waitFor(() -> player(screen).isPlaying());
        return screen;
    }

    private static MediaPlayer player(HomeEductionActivity screen) {
        return ReflectionHelpers.getField(screen, "mediaPlayer");
    }

    private static String title(HomeEductionActivity screen) {
        return ((TextView) screen.findViewById(R.id.head_title)).getText().toString();
    }

    @Test
    public void aFreeBookPlaysPausesSeeksAndGoesToTheNextTrack() throws Exception {
        HomeEductionActivity screen = open("n");
        assertEquals("第一讲 好习惯", title(screen));
        // The WebView loads the description page from the same base as the tracks.
        assertEquals(TRACKS + "desc.html", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());

        // The play button toggles the player at once, with no idling needed.
        screen.findViewById(R.id.playButton).performClick();
        assertFalse(player(screen).isPlaying());
        screen.findViewById(R.id.playButton).performClick();
        assertTrue(player(screen).isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.trackSeekBar);
        seekBar.setProgress(12000);
        // setProgress alone sends no touch-end event, so the test calls onStopTrackingTouch
        // itself; the player must then be at 12000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertEquals(12000, player(screen).getCurrentPosition());

        // Next and previous each load a new track, so the test waits for playback before reading
        // the title.
        screen.findViewById(R.id.nextButton).performClick();
        waitFor(() -> player(screen).isPlaying());
        assertEquals("第二讲 爱阅读", title(screen));
        screen.findViewById(R.id.previousButton).performClick();
        waitFor(() -> player(screen).isPlaying());
        assertEquals("第一讲 好习惯", title(screen));
    }

    @Test
    public void aSavedTrackPastTheListDoesNotCrashTheScreen() throws Exception {
        // The book's list has two tracks now; the saved one was the third. A player in its idle
        // state throws, as on a device.
        PreferenceStore.getInstance().putInt("lastOpenEBookh1", 2);
        // Set only for this test and cleared in finally, so the other tests keep the default
        // player behaviour.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            Book book = new Book();
            book.setBookId("h1");
            book.setNeedPurchase("n");
            HomeEductionActivity screen = Robolectric.buildActivity(HomeEductionActivity.class, new Intent().putExtra("book", book)).setup().get();
            // Waits on the private tracks field rather than on playback, since with a bad index
            // nothing may play.
            waitFor(() -> ReflectionHelpers.getField(screen, "tracks") != null);
            ShadowLooper.idleMainLooper();
            // A screen that is not finishing stayed open through the bad index.
            assertFalse(screen.isFinishing());
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void aBookToBuyPlaysItsFirstTrackOnly() throws Exception {
        HomeEductionActivity screen = open("y");
        assertEquals("第一讲 好习惯", title(screen));

        // Next on a book to buy shows the purchase toast and leaves the title on track 1.
        screen.findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请购买", ShadowToast.getTextOfLatestToast());
        assertEquals("第一讲 好习惯", title(screen));

        // The first track's end doesn't go on either.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // After the 31 seconds the first track is no longer playing, and no later track has
        // started in its place.
        assertFalse(player(screen).isPlaying());
        assertEquals("第一讲 好习惯", title(screen));
        // currentIndex is still 0 after the completion, so the screen did not move on.
        assertEquals(0, (int) ReflectionHelpers.getField(screen, "currentIndex"));
    }
}
