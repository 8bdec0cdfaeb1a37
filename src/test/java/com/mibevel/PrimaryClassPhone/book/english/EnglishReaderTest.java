/*
 * Tests EnglishActivity and EnglishWordActivity on book 3305, which is unzipped from the server's
 * data folder into the book directory before each test. The media info provider makes every source
 * report a 3000 ms duration. Main-looper time is advanced with idleFor, so playback, recording and
 * scoring finish without real waiting. The players and popup are private fields, read by
 * reflection to check data sources and panel text. SpeedMediaPlayerShadow gives the players
 * PlaybackParams.
 */
package com.mibevel.PrimaryClassPhone.book.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.SpeedMediaPlayerShadow;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.StorageUtils;
import com.utils.ZipUtil;

import app.book.Book;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The English point-reader and word practice on the server's English book (3305), unzipped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayerShadow.class)
public class EnglishReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String bookDir;

    @Before
    public void unzipBook() {
        bookDir = StorageUtils.getBookDir() + File.separator + AppConstants.getSeparator() + "3305";
        // The zip path comes from the server.data system property.
        ZipUtil.extractZipApache(System.getProperty("server.data") + "/files/book/3305.zip", bookDir);
        // In Robolectric's MediaInfo, the arguments are the duration (3000 ms) and the preparation
        // delay (0), so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private EnglishActivity openReader() {
        Book book = new Book();
        book.setBookId("3305");
        book.setFreeFlag("n");
        book.setSubjectId(3);
        Intent intent = new Intent(app, EnglishActivity.class);
        intent.putExtra("book", book);
        // setup() runs create, start and resume. windowFocusChanged(true) then gives the activity
        // window focus.
        return Robolectric.buildActivity(EnglishActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    @Test
    public void aTapPlaysItsLineAndSentencesCrossUnits() {
        EnglishActivity reader = openReader();
        ViewGroup hotButtons = reader.findViewById(R.id.hotButtonContainer);
        // The first unit shows two hot buttons.
        assertEquals(2, hotButtons.getChildCount());

        // The second hot button loads Unit 1.mp3, seeks to 1500 ms, starts playing and shows that
        // line's translation.
        hotButtons.getChildAt(1).performClick();
        idle(0);
        MediaPlayer player = ReflectionHelpers.getField(reader, "mediaPlayer");
        assertEquals(DataSource.toDataSource(bookDir + "/SndLesson/Unit 1.mp3"), shadowOf(player).getDataSource());
        assertEquals(1500, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertEquals("早上好。", ((TextView) reader.findViewById(R.id.bottomAnnotationText)).getText().toString());
        // 1500 ms later the player has stopped, at position 3000, which is also the reported
        // duration.
        idle(1500);
        assertFalse(player.isPlaying());

        TextView title = reader.findViewById(R.id.head_title);
        // Next and previous move between units, and the title follows: Unit 2, then back to Unit
        // 1.
        reader.findViewById(R.id.nextButton).performClick();
        assertEquals("Unit 2", title.getText().toString());
        reader.findViewById(R.id.previousButton).performClick();
        assertEquals("Unit 1", title.getText().toString());
    }

    @Test
    public void wordPracticePlaysAWordAndScoresARecording() {
        EnglishActivity reader = openReader();
        // The word button starts EnglishWordActivity. The test builds it from the captured intent,
        // since Robolectric does not launch it.
        reader.findViewById(R.id.wordButton).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        EnglishWordActivity words = Robolectric.buildActivity(EnglishWordActivity.class, intent).setup().get();
        assertEquals("第1单元", ((TextView) words.findViewById(R.id.head_title)).getText().toString());
        ListView list = words.findViewById(R.id.wordListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("apple", ((TextView) row.findViewById(R.id.wordText)).getText().toString());
        assertEquals("苹果", ((TextView) row.findViewById(R.id.chineseText)).getText().toString());

        // Tapping the word loads sound/apple.mp3. Rebinding the same row then shows doneImage.
        row.findViewById(R.id.wordText).performClick();
        MediaPlayer wordPlayer = ReflectionHelpers.getField(words, "wordPlayer");
        assertEquals(DataSource.toDataSource(bookDir + "/sound/apple.mp3"), shadowOf(wordPlayer).getDataSource());
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.doneImage).getVisibility());
        // Lets the 3000 ms word audio finish before recording starts.
        idle(3000);

        // Recording needs the microphone permission: without it the screen asks for it.
        row.findViewById(R.id.recordButton).performClick();
        // Without RECORD_AUDIO, the first tap only opens the dialog with this title.
        assertEquals("是否开启语音测评？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the second tap opens a dialog again. Its positive button
        // leads to evaluatePopup.
        row.findViewById(R.id.recordButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        PopupWindow popup = ReflectionHelpers.getField(words, "evaluatePopup");
        View panel = popup.getContentView();
        panel.findViewById(R.id.popRecordButton).performClick();
        // 3000 + 400 ms, then 6000 ms more, cover recording and scoring. The result shows as
        // "84.0分", and the recording is saved as book_word1_0.wav in the book folder.
        idle(3000 + 400);
        idle(6000);
        assertEquals("84.0分", ((TextView) panel.findViewById(R.id.scoreMessageText)).getText().toString());
        File recording = new File(bookDir, "book_word1_0.wav");
        assertTrue(recording.exists());

        // My-recording playback loads that same wav file into recordPlayer.
        panel.findViewById(R.id.myRecordButton).performClick();
        MediaPlayer recordPlayer = ReflectionHelpers.getField(words, "recordPlayer");
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), shadowOf(recordPlayer).getDataSource());
    }

    @Test
    public void wordUnitsStayPutAtTheBooksEnds() {
        EnglishActivity reader = openReader();
        reader.findViewById(R.id.wordButton).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        EnglishWordActivity words = Robolectric.buildActivity(EnglishWordActivity.class, intent).setup().get();
        TextView title = words.findViewById(R.id.head_title);
        ListView list = words.findViewById(R.id.wordListView);

        // Unit 1 has no unit before it: previous keeps it, and continuous reading still starts.
        words.findViewById(R.id.previousButton).performClick();
        // Continuous reading starts in unit 1, and the title and two-word list stay as they were.
        words.findViewById(R.id.continueButton).performClick();
        assertEquals("第1单元", title.getText().toString());
        assertEquals(2, list.getAdapter().getCount());

        // Unit 2 is the last: next keeps it, and a tap on its word still plays.
        words.findViewById(R.id.nextButton).performClick();
        // The second tap on next must not move past unit 2. That unit has one word, and tapping it
        // plays sound/dog.mp3.
        words.findViewById(R.id.nextButton).performClick();
        assertEquals("第2单元", title.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.wordText).performClick();
        MediaPlayer wordPlayer = ReflectionHelpers.getField(words, "wordPlayer");
        assertEquals(DataSource.toDataSource(bookDir + "/sound/dog.mp3"), shadowOf(wordPlayer).getDataSource());
    }
}
