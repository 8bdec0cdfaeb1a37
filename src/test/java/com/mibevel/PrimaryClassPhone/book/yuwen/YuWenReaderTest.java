/*
 * Drives the Chinese point-reader activity on book 3309. Before each test, that book is unzipped
 * into the download book directory and every media source is given a length of 4000 ms.
 * SpeedMediaPlayerShadow stands in for the platform media player for the whole class. open()
 * builds the activity with a Book extra and then reports window focus, after which each test works
 * the reader through its views and reads its internal fields by name. The first test plays a
 * hotspot line, opens the dictionary and dictation screens with that line, moves on to the next
 * unit and checks the saved progress after reopening; the second test checks that a trial copy
 * stays on unit one.
 */
package com.mibevel.PrimaryClassPhone.book.yuwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.SpeedMediaPlayerShadow;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.utils.StorageUtils;
import com.utils.ZipUtil;

import app.book.Book;
import data.UserStudyHistoryDao;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The Chinese point-reader on the server's Chinese book (3309), unzipped where downloads go. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayerShadow.class)
public class YuWenReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String bookDir;

    @Before
    public void unzipBook() {
        // The folder is the download book directory, a separator, the app's prefix and the book
        // id; the expected mp3 path below is built from this same value, so the two must stay in
        // step.
        bookDir = StorageUtils.getBookDir() + File.separator + AppConstants.getSeparator() + "3309";
        ZipUtil.extractZipApache(System.getProperty("server.data") + "/files/book/3309.zip", bookDir);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<YuWenActivity> open(String freeFlag) {
        Book book = new Book();
        book.setBookId("3309");
        book.setBookName("人教版语文一年级上册");
        book.setGradeId(1);
        book.setFreeFlag(freeFlag);
        Intent intent = new Intent(app, YuWenActivity.class);
        intent.putExtra("book", book);
        // windowFocusChanged(true) delivers window focus to the activity, which setup() alone does
        // not do; the tests inspect the hotspot buttons right after, without idling.
        return Robolectric.buildActivity(YuWenActivity.class, intent).setup().windowFocusChanged(true);
    }

    private static String text(YuWenActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    @Test
    public void aHotspotPlaysItsLineAndTheButtonsWork() {
        // The uid goes into this app's own AppConfig preferences before the reader opens.
        AppConfig.getInstance().putString("uid", "u1");
        ActivityController<YuWenActivity> controller = open("n");
        YuWenActivity reader = controller.get();
        ViewGroup hotButtons = reader.findViewById(R.id.hotButtonContainer);
        assertEquals(2, hotButtons.getChildCount());

        hotButtons.getChildAt(1).performClick();
        idle(0);
        MediaPlayer player = ReflectionHelpers.getField(reader, "mediaPlayer");
        // The line plays from the lesson's mp3 under SndLesson. It starts at 1500 ms and has
        // stopped within 1600 ms of looper time, before the media's 4000 ms end.
        assertEquals(DataSource.toDataSource(bookDir + "/SndLesson/第一课.mp3"), shadowOf(player).getDataSource());
        assertEquals(1500, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertEquals("xiǎo cǎo lǜ le", text(reader, R.id.bottomAnnotationText));
        idle(1600);
        assertFalse(player.isPlaying());

        // The dictionary opens on the characters of the line just played, passed as the book_word
        // extra.
        reader.findViewById(R.id.dictButton).performClick();
        Intent dictionary = shadowOf(reader).getNextStartedActivity();
        assertEquals(ChineseCidianActivity.class.getName(), dictionary.getComponent().getClassName());
        assertEquals("小草绿了", dictionary.getStringExtra("book_word"));
        reader.findViewById(R.id.tingxieButton).performClick();
        Intent dictation = shadowOf(reader).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), dictation.getComponent().getClassName());
        // The dictation URL is the TING_URL string resource followed by a query string.
        assertTrue(dictation.getStringExtra("url").startsWith(reader.getString(R.string.TING_URL) + "?"));

        // Continuous play from the unit's last line goes on to the next unit, not past it.
        reader.findViewById(R.id.continueButton).performClick();
        assertEquals("第二课", text(reader, R.id.head_title));

        reader.findViewById(R.id.closeButton).performClick();
        // The close button alone writes the study history and the last-opened book; the later
        // pause, stop and destroy release the activity so that a second open starts anew and shows
        // the saved unit.
        assertEquals("0|1|2", UserStudyHistoryDao.getStudyHistory("3309"));
        assertEquals("3309", AppConfig.getInstance().getString("lastOpenBook"));
        controller.pause().stop().destroy();
        // The reopened reader resumes on the second unit, which was showing at close.
        assertEquals("第二课", text(open("n").get(), R.id.head_title));
    }

    @Test
    public void aTrialBookStaysOnUnitOne() {
        YuWenActivity reader = open("y").get();
        ViewGroup hotButtons = reader.findViewById(R.id.hotButtonContainer);
        // A hotspot is tapped first, so the next-unit request comes while the first unit's line is
        // playing; idle(0) then runs the posted work before the toast is read.
        hotButtons.getChildAt(1).performClick();
        reader.findViewById(R.id.nextButton).performClick();
        idle(0);
        assertEquals("请购买", ShadowToast.getTextOfLatestToast());
        assertEquals("第一课", text(reader, R.id.head_title));

        reader.findViewById(R.id.moduleButton).performClick();
        ListView units = ReflectionHelpers.getField(reader, "contentListView");
        // Picking the second unit from the module list in a trial copy leaves the title on the
        // first unit.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        assertEquals("第一课", text(reader, R.id.head_title));
    }
}
