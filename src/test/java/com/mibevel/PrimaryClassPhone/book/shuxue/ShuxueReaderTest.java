/*
 * Drives the math point-reader activity through Robolectric on book 3301, which open() unzips into
 * the given root before each launch. open() gives every media source a fixed four-second length,
 * builds the activity with a Book extra and then idles one second so the page's hotspot buttons
 * exist. The first test taps a hotspot, follows the audio and annotation, moves on to the next
 * unit, closes, and reopens to check that progress was kept. The second test checks that a trial
 * copy refuses any unit but the first. The reader's media player and content list are read by
 * field name through ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.mibevel.PrimaryClassPhone.book.shuxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppPreferences;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConfig;
import com.utils.ZipUtil;

import app.book.Book;
import data.UserStudyHistoryDao;
import lib.util.PathUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The math point-reader on the server's math book (3301), unzipped where the reader looks. */
@RunWith(RobolectricTestRunner.class)
public class ShuxueReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by the given time and runs every task due within it;
     * idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the book as bought ("n") or on trial ("y") and waits for the page's buttons. */
    private ActivityController<ShuxueActivity> open(String isTrial, String root) {
        // The book folder is the root plus the app's book prefix plus the id, so bought and trial
        // copies differ only in the root passed in.
        String bookDir = root + File.separator + AppConfig.getBookPrefix() + "3301";
        ZipUtil.extractZipApache(System.getProperty("server.data") + "/files/book/3301.zip", bookDir);
        // Every data source reports a length of 4000 ms with no preparation delay, so playback and
        // completion follow the looper clock alone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Book book = new Book();
        book.setBookId("3301");
        book.setFreeFlag(isTrial);
        Intent intent = new Intent(app, ShuxueActivity.class);
        intent.putExtra("book", book);
        ActivityController<ShuxueActivity> controller = Robolectric.buildActivity(ShuxueActivity.class, intent).setup();
        // One second of looper time lets the posted work that builds the page's buttons finish
        // before callers look for them.
        idle(1000);
        return controller;
    }

    private static String text(ShuxueActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapPlaysItsLineAndProgressIsKept() {
        AppPreferences.getInstance().putString("uid", "u1");
        ActivityController<ShuxueActivity> controller = open("n", PathUtil.getBookDir());
        ShuxueActivity reader = controller.get();
        assertEquals("数一数", text(reader, R.id.head_title));
        ViewGroup hotButtons = reader.findViewById(R.id.hotButtonContainer);
        // The first page has two hotspot buttons, and the second one is tapped below.
        assertEquals(2, hotButtons.getChildCount());

        hotButtons.getChildAt(1).performClick();
        idle(0);
        MediaPlayer player = ReflectionHelpers.getField(reader, "mediaPlayer");
        String audio = PathUtil.getBookDir() + "/" + AppConfig.getBookPrefix() + "3301/SndLesson/数一数.mp3";
        assertEquals(DataSource.toDataSource(audio), shadowOf(player).getDataSource());
        // The tapped line starts 1500 ms into the lesson's mp3. The player has stopped 1600 ms
        // later, well before the media's 4000 ms end, so the reader ends playback at the line's
        // end.
        assertEquals(1500, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertEquals("一共有3只小鸟。", text(reader, R.id.bottomAnnotationText));
        idle(1600);
        assertFalse(player.isPlaying());

        // Continuous play from the unit's last line goes on to the next unit.
        reader.findViewById(R.id.playButton).performClick();
        assertEquals("比多少", text(reader, R.id.head_title));

        reader.findViewById(R.id.head_left).performClick();
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        // Leaving and destroying the activity stores the study history as pipe-separated indexes,
        // here 0|1|2, and records 3301 as the last book opened.
        assertEquals("0|1|2", UserStudyHistoryDao.getStudyHistory("3301"));
        assertEquals("3301", AppPreferences.getInstance().getString("lastOpenBook"));
        // A new open on the same folder resumes on the unit that was showing when the reader
        // closed.
        assertEquals("比多少", text(open("n", PathUtil.getBookDir()).get(), R.id.head_title));
    }

    @Test
    public void aTrialBookOpensUnitOneOnly() {
        // The trial copy is unzipped under the trial book directory rather than the bought-book
        // one.
        ActivityController<ShuxueActivity> controller = open("y", PathUtil.getTrialBookDir());
        ShuxueActivity reader = controller.get();
        reader.findViewById(R.id.contentsButton).performClick();
        ListView units = ReflectionHelpers.getField(reader, "contentListView");
        // performItemClick needs a row view, so the adapter builds position 1, the second unit,
        // with no recycled view; the reader answers with the purchase toast and keeps the first
        // unit.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        assertEquals("请购买", ShadowToast.getTextOfLatestToast());
        assertEquals("数一数", text(reader, R.id.head_title));

        // A leftward swipe on the last page asks for the next unit.
        View page = reader.findViewById(R.id.pageImage);
        long now = SystemClock.uptimeMillis();
        // A DOWN at (300, 300) and then a MOVE to (100, 360) is a 200-pixel drag to the left with
        // little vertical drift.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 360, 0));
        assertEquals("数一数", text(reader, R.id.head_title));
        controller.pause();
        // Pausing a trial copy leaves the stored study history for 3301 as an empty string.
        assertEquals("", UserStudyHistoryDao.getStudyHistory("3301"));
    }
}
