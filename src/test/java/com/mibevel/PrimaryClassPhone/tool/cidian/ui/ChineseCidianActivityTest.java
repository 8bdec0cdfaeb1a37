/*
 * Runs ChineseCidianActivity under Robolectric against the AppServer started once for the class,
 * searching through the contentEdit field and the confirm button. Look-ups finish off the main
 * thread, so waitFor idles the main looper for 20 ms and sleeps 20 ms per round, for up to 250
 * rounds. It returns without failing when the rounds run out, leaving the assertions that follow
 * to report the failure. The first test checks a character passed in as book_word: its entry,
 * stroke-order picture, syllable audio and the not-found message. The second checks words and
 * idioms, their synonym and antonym links and the idiom video.
 */
package com.mibevel.PrimaryClassPhone.tool.cidian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.video.VideoInfo;
import com.mibevel.PrimaryClassPhone.tool.video.player.VideoPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.droidsonroids.gif.GifImageView;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ChineseCidianActivityTest {

    private static AppServer server;
    /**
     * Set by the ShadowMediaPlayer create listener to the MediaPlayer the activity makes, so the
     * test can check that it plays.
     */
    private MediaPlayer player;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static String text(ChineseCidianActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void search(ChineseCidianActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.contentEdit)).setText(word);
        activity.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void aCharacterFromTheReaderShowsItsEntryStrokeOrderAndSyllableAudio() throws Exception {
        // With book_word set, the activity looks the character up as it starts, with no search
        // typed.
        Intent intent = new Intent().putExtra("book_word", "好");
        final ChineseCidianActivity activity = Robolectric.buildActivity(ChineseCidianActivity.class, intent).setup().get();
        final ViewGroup gif = activity.findViewById(R.id.gifView);
        // The stroke-order picture arrives as a GifImageView inside gifView; the wait ends once it
        // is shown.
        waitFor(() -> gif.getChildCount() > 0 && gif.getChildAt(0).getVisibility() == View.VISIBLE);
        assertTrue(gif.getChildAt(0) instanceof GifImageView);
        assertTrue(((GifImageView) gif.getChildAt(0)).getDrawable() != null);
        assertEquals("笔画：6", text(activity, R.id.bihuaText));
        assertEquals("部首：女", text(activity, R.id.bushouText));
        assertTrue(text(activity, R.id.exampleText).contains("友爱，和睦"));

        // 拼音： hǎo (sound) hào (sound): the first syllable's button plays its recording.
        ViewGroup pinyin = activity.findViewById(R.id.pinyinView);
        // Child 0 of pinyinView is the label. Each syllable then adds a text child and its sound
        // button, so child 1 is hǎo and child 2 plays it.
        assertEquals("hǎo", ((TextView) pinyin.getChildAt(1)).getText().toString());
        // The recording URL is CIDIAN_WORD_URL, then the URL-encoded character, a slash, the
        // URL-encoded syllable and .mp3. The direct request confirms the server serves it.
        String url = activity.getString(R.string.CIDIAN_WORD_URL) + URLEncoder.encode("好", "UTF-8") + "/"
                + URLEncoder.encode("hǎo", "UTF-8") + ".mp3";
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // ShadowMediaPlayer plays only sources it has info for: here 400 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        pinyin.getChildAt(2).performClick();
        waitFor(() -> player != null && player.isPlaying());
        assertTrue(player.isPlaying());

        // A character the dictionary lacks: the not-found message, and no loading left showing.
        search(activity, "龘");
        waitFor(() -> "没有找到！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有找到！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wordsAndIdiomsShowTheirEntriesAndLinksSearchAgain() throws Exception {
        final ChineseCidianActivity activity = Robolectric.buildActivity(ChineseCidianActivity.class).setup().get();
        search(activity, "学习");
        waitFor(() -> text(activity, R.id.contentText).startsWith("从阅读"));
        assertTrue(text(activity, R.id.exampleText).contains("好好学习"));
        // jingyiLinearLayout holds the synonyms and fanLinearLayout the antonyms, each as text
        // children in order.
        ViewGroup synonyms = activity.findViewById(R.id.jingyiLinearLayout);
        assertEquals("进修", ((TextView) synonyms.getChildAt(1)).getText().toString());
        assertEquals("荒废", ((TextView) ((ViewGroup) activity.findViewById(R.id.fanLinearLayout)).getChildAt(0)).getText().toString());

        // Tapping a synonym searches it: the field takes 研习 and its entry replaces the old one.
        synonyms.getChildAt(0).performClick();
        waitFor(() -> text(activity, R.id.contentText).equals("研究学习。"));
        assertEquals("研习", ((EditText) activity.findViewById(R.id.contentEdit)).getText().toString());

        search(activity, "一心一意");
        waitFor(() -> text(activity, R.id.contentText).startsWith("只有一个心眼儿"));
        assertEquals("出处：《三国志·魏书·杜恕传》", text(activity, R.id.comefromText));
        // Five antonyms: four in the first row, the fifth in the overflow row, which shows.
        ViewGroup overflow = activity.findViewById(R.id.fanLinearLayout1);
        // Four antonyms fit the first row, so 5 makes the overflow row visible with the fifth in
        // it.
        assertEquals(View.VISIBLE, overflow.getVisibility());
        assertEquals("朝三暮四", ((TextView) overflow.getChildAt(0)).getText().toString());

        // For an idiom, child 1 of pinyinView opens VideoPlayer with a base URL and a file name of
        // chengyu/ plus the encoded idiom. Base, name and .mp4 together must be served by the
        // server.
        ViewGroup pinyin = activity.findViewById(R.id.pinyinView);
        pinyin.getChildAt(1).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("http://d.shelfapp.example/video/", video.getStringExtra("videoURL"));
        assertEquals("chengyu/" + URLEncoder.encode("一心一意", "UTF-8"),
                ((VideoInfo) video.getSerializableExtra("video")).getFileName());
        assertEquals(200, ((HttpURLConnection) new URL(video.getStringExtra("videoURL")
                + ((VideoInfo) video.getSerializableExtra("video")).getFileName() + ".mp4").openConnection()).getResponseCode());

        // One changed character gives an idiom the dictionary lacks, so the not-found toast shows.
        search(activity, "一心二意");
        waitFor(() -> "没有找到！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有找到！", ShadowToast.getTextOfLatestToast());
    }
}
