/*
 * Drives the picture-book video screens end to end under Robolectric, against a local AppServer
 * that is started once for the class and shared by every test. Screens are opened with the extras
 * the previous screen would pass, and the started-activity intent each tap produces is then
 * inspected. Network answers arrive off the main thread, so waitFor alternates real sleeps with
 * draining the main looper until a condition holds. The player test also forces the surface
 * callbacks, reaches the MediaPlayer by reflection and injects timed-text events. Kept play
 * positions and list indexes are seeded through AppConfig before a screen opens.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.video.player.VideoPlayer;
import com.utils.StorageUtils;

import server.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Base address passed as "videoURL"; paths under it match files the server keeps under
     * files/video, as the subtitle comparison shows for e1/hello.srt.
     */
    private static final String VIDEO_URL = "http://d.shelfapp.example/video/";

    /**
     * Shared by all tests in the class: started before the first and stopped after the last, so
     * state the server holds can carry across tests.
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

    /**
     * Polls up to 200 times: each round sleeps 50 ms so background work can finish, then runs
     * queued main-looper tasks so its callbacks reach the views. That gives roughly a ten-second
     * limit, and the final assert fails the test if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        // setClass binds the caller's extras intent to the screen class, so callers need only
        // supply extras; setup() runs create through resume.
        return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The grid's row of covers once the catalogue has come; taps the cover at index. */
    private static Intent tapCover(Activity screen, int rows, int index) throws InterruptedException {
        // Each adapter row holds two covers, so index maps to row index / 2 and to column index %
        // 2. For example, index 1 is row 0, book1ImageView. The rows argument is asserted as the
        // adapter count before the tap.
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(rows, list.getAdapter().getCount());
        // Inflates a fresh row view rather than using a child of the ListView, because no layout
        // pass has run to create one.
        list.getAdapter().getView(index / 2, null, list)
                .findViewById(index % 2 == 0 ? R.id.book0ImageView : R.id.book1ImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started nothing, which the cartoon case relies on.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theAnimationAndCartoonCataloguesOpenABooksVideos() throws Exception {
        // The shelf's extras decide the catalogue's host and the title.
        String shelfUrl = "http://d.learnhub.example/video/";
        VideoCatelogActivity english = open(VideoCatelogActivity.class,
                new Intent().putExtra("videoURL", shelfUrl).putExtra("title", "英语启蒙"));
        assertEquals("英语启蒙", ((TextView) english.findViewById(R.id.head_title)).getText().toString());
        // One row, index 1: the right-hand cover of the only row.
        Intent book = tapCover(english, 1, 1);
        assertEquals(VideoListActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("e2", book.getStringExtra("bookid"));
        assertEquals("字母动画", book.getStringExtra("bookName"));
        // The catalogue's own host is passed on unchanged to the book screen.
        assertEquals(shelfUrl, book.getStringExtra("videoURL"));

        CartoonCatelogActivity cartoons = open(CartoonCatelogActivity.class, new Intent().putExtra("title", "少儿动画"));
        // The right-hand cartoon cover starts no screen and shows only a toast.
        assertNull(tapCover(cartoons, 1, 1));
        assertEquals("暂未开通，再等等吧！", ShadowToast.getTextOfLatestToast());
        book = tapCover(cartoons, 1, 0);
        assertEquals("c1", book.getStringExtra("bookid"));
        // In the Chinese cartoon catalogue the book gets its own cartoon_c host rather than the
        // shelf's.
        assertEquals("http://d.learnhub.example/cartoon_c/", book.getStringExtra("videoURL"));
        ListView catalogue = cartoons.findViewById(R.id.listView);
        // The adapter reference is kept so the wait below detects, by identity, that the English
        // button replaced it.
        Object chinese = catalogue.getAdapter();
        cartoons.findViewById(R.id.englishButton).performClick();
        waitFor(() -> catalogue.getAdapter() != chinese);
        book = tapCover(cartoons, 1, 0);
        assertEquals("k1", book.getStringExtra("bookid"));
        assertEquals("http://d.learnhub.example/cartoon/", book.getStringExtra("videoURL"));

        // A catalogue that can't be had closes the screen.
        VideoCatelogActivity missing = open(VideoCatelogActivity.class, new Intent().putExtra("videoURL", VIDEO_URL + "none/"));
        // waitFor is needed because the failed fetch finishes the screen only after its callback
        // is run on the main looper.
        waitFor(missing::isFinishing);
    }

    @Test
    public void aBooksVideosOfferToResumeAndATapOpensThePlayer() throws Exception {
        // Index 1 is kept for book e1; the dialog must name the video at that index, and its tag
        // is the book id plus the index ("e1" + "1" = "e11").
        AppConfig.getInstance().savePlayPosition("e1", 1);
        VideoListActivity list = open(VideoListActivity.class, new Intent()
                .putExtra("videoURL", VIDEO_URL).putExtra("bookid", "e1").putExtra("bookName", "英语儿歌"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上次播放【Colors】，是否继续播放？", shadowOf(resume).getMessage().toString());
        // Accepting the dialog starts the player for the kept video, without any tap on the list.
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("Colors", ((VideoInfo) player.getSerializableExtra("video")).getTitle());
        assertEquals("e11", player.getStringExtra("tagName"));

        // The list screen reuses tapCover: one row, index 0 is the left-hand video.
        player = tapCover(list, 1, 0);
        VideoInfo video = (VideoInfo) player.getSerializableExtra("video");
        assertEquals("e1/hello", video.getFileName());
        assertEquals(VIDEO_URL, player.getStringExtra("videoURL"));
        assertEquals("e10", player.getStringExtra("tagName"));
        // Tapping index 0 overwrites the kept index 1, so the next visit would offer index 0.
        assertEquals(0, AppConfig.getInstance().getPlayPosition("e1"));
    }

    @Test
    public void aKeptPlaceBeyondTheListOffersNoResume() throws Exception {
        // Index 5 lies beyond the videos served for e1, so once the list has loaded no resume
        // dialog may have appeared.
        AppConfig.getInstance().savePlayPosition("e1", 5);
        VideoListActivity list = open(VideoListActivity.class, new Intent()
                .putExtra("videoURL", VIDEO_URL).putExtra("bookid", "e1").putExtra("bookName", "英语儿歌"));
        ListView grid = list.findViewById(R.id.listView);
        waitFor(() -> grid.getAdapter() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Fetches the timed-text listener the player registered, through MediaPlayer's private field,
     * and calls it with a TimedText built by its hidden (String, Rect) constructor, since a shadow
     * player emits no subtitle events itself.
     */
    private static void showText(MediaPlayer mp, String text) throws Exception {
        MediaPlayer.OnTimedTextListener listener = ReflectionHelpers.getField(mp, "mOnTimedTextListener");
        listener.onTimedText(mp, ReflectionHelpers.callConstructor(TimedText.class,
                ClassParameter.from(String.class, text), ClassParameter.from(Rect.class, new Rect())));
    }

    @Test
    public void theVideoPlaysFromItsKeptPositionWithItsSubtitleLines() throws Exception {
        // Registers the stream with Robolectric: a 2000 ms duration and a 10 ms preparation delay,
        // so prepare completes and playback can begin.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO_URL + "e1/hello.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 10));
        // Kept position 1200 ms is stored under the tag name the player receives, "e10".
        AppConfig.getInstance().putInt("e10", 1200);
        VideoInfo info = new VideoInfo();
        info.setTitle("Hello Song");
        info.setPath("e1/hello");
        VideoPlayer player = open(VideoPlayer.class,
                new Intent().putExtra("video", info).putExtra("videoURL", VIDEO_URL).putExtra("tagName", "e10"));
        assertEquals("Hello Song", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
        // Robolectric never creates the surface itself, so each registered callback is told it
        // exists; the player starts only after that.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reaches the MediaPlayer through the player activity's "player" field and that object's
        // "mediaPlayer" field.
        MediaPlayer mp = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "mediaPlayer");
        waitFor(mp::isPlaying);
        assertEquals(DataSource.toDataSource(VIDEO_URL + "e1/hello.mp4"), shadowOf(mp).getDataSource());
        // At least 1200 because the player seeks to the kept position; the waits may already have
        // moved it further.
        assertTrue(mp.getCurrentPosition() >= 1200);

        // The subtitles come beside the video, into the cache, as the player's timed-text track.
        waitFor(() -> mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) >= 0);
        // The .srt is downloaded from beside the video path and stored in the cache dir under its
        // bare file name.
        assertArrayEquals(Files.readAllBytes(new File(server.getDataDir(), "files/video/e1/hello.srt").toPath()),
                Files.readAllBytes(new File(StorageUtils.getCacheDirPath(), "hello.srt").toPath()));
        TextView english = player.findViewById(R.id.englishTextView);
        TextView chinese = player.findViewById(R.id.chineseTextView);
        // An "@" splits the cue into an English line and a Chinese line, and the Chinese view is
        // shown.
        showText(mp, "How are you?@你好吗？");
        assertEquals("How are you?", english.getText().toString());
        assertEquals("你好吗？", chinese.getText().toString());
        assertEquals(View.VISIBLE, chinese.getVisibility());
        // Without "@" the whole cue goes to the English view and the Chinese view is hidden with
        // GONE.
        showText(mp, "Hello!");
        assertEquals("Hello!", english.getText().toString());
        assertEquals(View.GONE, chinese.getVisibility());

        // Advances the looper clock 300 ms so the position has moved, which checks that the value
        // saved on leaving is the current one and not 1200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int at = mp.getCurrentPosition();
        player.findViewById(R.id.backButton).performClick();
        assertTrue(player.isFinishing());
        // Leaving stores the exact current position back under the same tag key.
        assertEquals(at, AppConfig.getInstance().getInt("e10"));
    }
}
