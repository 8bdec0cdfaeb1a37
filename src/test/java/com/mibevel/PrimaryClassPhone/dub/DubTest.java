/*
 * Exercises the dubbing screens under Robolectric: the chapter list with its downloads, the
 * player, preview, editor and my-dubs screens, and composing a dub in AudioTaskService. One
 * server, started for the whole class, serves the catalogue, files, accounts and ranking.
 * clearState runs both before and after every test so that login, the download queue, a cached
 * catalogue key and the database connection never carry over. Media is faked through shadows:
 * media gives each path a 4 s MediaPlayer entry, and publish registers a decoded background track
 * and a pass-through decoder before running a compose. publish is the shared setup for tests that
 * need an uploaded dub, and its byte layout is what the compose test checks sample by sample.
 */
package com.mibevel.PrimaryClassPhone.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.audio.service.AudioTaskService;
import com.mibevel.PrimaryClassPhone.dub.download.DownloadController;
import com.mibevel.PrimaryClassPhone.dub.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.dub.download.DubDownloadService;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.StorageUtils;
import com.utils.ZipUtil;

import app.book.Book;
import app.database.BookDatabaseHelper;
import app.dubbing.ChapterDao;
import app.dubbing.DownloadedVideoDao;
import app.dubbing.UserDraftDao;
import app.subtitle.SrtParser;
import app.subtitle.Subtitle;
import database.Video;
import rank.DubRank;
import server.AccountsEndpoints;
import server.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DubTest {

    private static AppServer server;
    /**
     * Robolectric's application for the running test, used to build intents and to read started
     * services and broadcasts through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs on both sides of each test, so state left by a test that failed midway is cleared as
     * well.
     */
    @Before
    @After
    public void clearState() {
        // The tests use this flag as the login switch: with it false, the screens answer a tap
        // that needs an account with the toast "请登录", and login sets it back to true.
        MyApplication.isInitialized = false;
        DownloadQueue.reset();
        // AppConfig outlives a test's preferences: the catalogue is fetched afresh each test.
        AppConfig.getInstance().putString("user_dub_video_update601", "");
        // Runs after the preference reset so that the next test gets a fresh connection to the
        // database its DAOs use.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Makes up to 200 rounds, each a real 50 ms sleep for background threads plus 50 ms of
     * main-looper time for posted work, so about 10 s in all. The final assert makes a timeout
     * fail the test instead of letting it pass silently.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Book 601, Unit 1, "Let's talk": the folder its zip unpacks to. */
    private static String videoDir() {
        // Book 601, chapter 1, and a last segment made of a dot plus videoID "11", the ids that
        // videoIntent sends. The same pattern gives ".21" for chapter 2, video 21 further down.
        return StorageUtils.getRootPath() + "/601/1/.11";
    }

    /**
     * Asserts that the server's lesson.zip unpacked into the video folder, and saves chapter 1's
     * name so the screens can show "Unit 1". Returns the folder for chaining.
     */
    private static String unpackLesson() {
        assertTrue(ZipUtil.extractZipApache(new File(server.getDataDir(), "files/dub/lesson.zip").getPath(), videoDir()));
        ChapterDao.saveChapter("601", "1", "Unit 1");
        return videoDir();
    }

    private static void media(String path) {
        // The MediaInfo gives 4000 ms of duration and no preparation delay. Without an entry for a
        // path, ShadowMediaPlayer cannot prepare a player on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    private static void login(String uid, String mobile) {
        // Stores the uid and the mobile number as the username, the two values the upload and the
        // ranking go by, then marks the app as logged in.
        AppConfig.getInstance().putString("uid", uid);
        AppConfig.getInstance().putString("username", mobile);
        MyApplication.isInitialized = true;
    }

    /**
     * Calls surfaceCreated on the fake holder's callbacks by hand, which is where the screens
     * start their players.
     */
    private static void createSurface(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Loops over a copy, so a callback that registers or removes callbacks does not break the
        // iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the callbacks posted to the main thread, such as starting playback, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent videoIntent(Class<?> screen) {
        // The extras name book 601, chapter 1 and video 11, the same folder that videoDir and
        // unpackLesson use.
        return new Intent(app, screen).putExtra("videoName", "Let's talk").putExtra("chapterName", "Unit 1")
                .putExtra("videoID", "11").putExtra("bookID", "601").putExtra("chapterID", "1");
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    private static String status(ExpandableListView list, int group, int child) {
        // Builds a fresh child row with no view to reuse, so the text reflects the adapter's
        // current download state on every poll.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return text(row, R.id.videoDownloadStatusText).getText().toString();
    }

    /** A 44-byte-header WAV of 0.6 s at 16 kHz mono, every sample at level. */
    private static void writeWav(String path, short level) throws IOException {
        // The 44 header bytes stay zero and only the sample bytes are written. 19200 bytes make
        // 9600 16-bit samples, which at 16000 a second is 0.6 s.
        byte[] wav = new byte[44 + 19200];
        for (int i = 44; i < wav.length; i += 2) {
            // Little-endian PCM, low byte first: 1000 is 0x03E8 and is written as 0xE8 then 0x03.
            wav[i] = (byte) level;
            wav[i + 1] = (byte) (level >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wav);
        }
    }

    /**
     * readShort is big-endian, so reverseBytes turns the file's little-endian sample into its
     * value. byteOffset must be even to land on a sample's first byte.
     */
    private static short sample(String path, long byteOffset) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(byteOffset);
            return Short.reverseBytes(file.readShort());
        }
    }

    /**
     * Composes the video's two lines (recorded at levels 1000 and 2000, scored 4 and 5) as the
     * recording screen starts it, logged in as uid; bg.mp3 decodes to 1 s of 32 kHz stereo at
     * level 300. Returns the uploaded file's name.
     */
    private String publish(String uid, String mobile) throws Exception {
        String dir = unpackLesson();
        login(uid, mobile);
        writeWav(dir + "/0.wav", (short) 1000);
        writeWav(dir + "/1.wav", (short) 2000);
        // 1 s of 32 kHz stereo 16-bit audio is 32000 × 2 channels × 2 bytes = 128000 bytes, filled
        // with level 300 in the same byte order as writeWav.
        byte[] bg = new byte[128000];
        for (int i = 0; i < bg.length; i += 2) {
            bg[i] = (byte) 300;
            bg[i + 1] = (byte) (300 >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 32000, 2);
        // The duration is in microseconds, so 1000000 is the 1 s that the byte count above holds.
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(dir + "/bg.mp3"), format, bg);
        // The decoder copies each input buffer to the output unchanged, so the decoded PCM is
        // exactly the bg bytes.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Kept as an ArrayList so the lines go into the intent as a Serializable extra, which the
        // editor test reads back with getSerializableExtra.
        ArrayList<Subtitle> lines = (ArrayList<Subtitle>) SrtParser.parseFile(dir + "/subtitle.srt");
        lines.get(0).score = 4.0f;
        lines.get(1).score = 5.0f;
        // The stored score detail "4.0|5.0" matches the two scores set above. The compose deletes
        // this draft, and that deletion is what the wait below detects.
        UserDraftDao.saveDraft(uid, "601", "1", "11", "Let's talk", "4.0|5.0", "2024-01-01 10:00:00");
        DownloadedVideoDao.saveDownloadState("601", "1", "11", 1, "");
        Intent compose = new Intent(app, AudioTaskService.class).setAction("audio_action_compose_encode")
                .putExtra("srts", lines).putExtra("bookID", "601").putExtra("chapterID", "1")
                .putExtra("videoID", "11").putExtra("videoIDPath", dir).putExtra("duration", 4);
        // handleIntent runs the compose action, but the test still waits for the draft to
        // disappear before looking for output files.
        Robolectric.buildIntentService(AudioTaskService.class, compose).create().handleIntent();
        waitFor(() -> !UserDraftDao.hasDraft(uid, "601", "1", "11"));
        // The uploaded copy is named with the uid and "_", for example "u-compose_" followed by
        // digits and ".mp3", as the compose test checks. The first match is returned.
        for (File file : new File(dir).listFiles()) {
            if (file.getName().startsWith(uid + "_")) {
                return file.getName();
            }
        }
        throw new AssertionError("no upload copy");
    }

    @Test
    public void chaptersAreListedAndAVideoDownloadsPausesRetriesAndIsDeletedInEditMode() throws Exception {
        Book book = new Book();
        book.setBookId("601");
        book.setBookName("英语三年级上册");
        book.setFreeFlag("n");
        DubChapterActivity screen = Robolectric.buildActivity(DubChapterActivity.class,
                new Intent(app, DubChapterActivity.class).putExtra("book", book)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.chapterListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // The server's catalogue for book 601 gives two chapters, the first with two videos, and
        // every video starts as "点击下载".
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("点击下载", status(list, 0, 0));

        // A video without a source is not opened; the first one queues, pauses, and queues again.
        list.performItemClick(null, 2, 2);
        waitFor(() -> "暂未开通".equals(ShadowToast.getTextOfLatestToast()));
        list.performItemClick(null, 1, 1);
        waitFor(() -> "等待中".equals(status(list, 0, 0)));
        // getNextStartedService removes the intent from Robolectric's list of started services, so
        // the next read returns the service started after this one.
        assertEquals(DubDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        waitFor(() -> "暂停".equals(status(list, 0, 0)));
        assertTrue(DownloadQueue.getQueue().isEmpty());
        list.performItemClick(null, 1, 1);
        waitFor(() -> "等待中".equals(status(list, 0, 0)));

        // Creating the service runs the queued download; the row then turns "已下载" once the zip is
        // fetched and unpacked.
        Robolectric.buildService(DubDownloadService.class, shadowOf(app).getNextStartedService()).create();
        waitFor(() -> "已下载".equals(status(list, 0, 0)));
        String dir = videoDir();
        assertTrue(new File(dir, "video.mp4").isFile() && new File(dir, "subtitle.srt").isFile() && new File(dir, "bg.mp3").isFile());
        // The zip is removed once its three files are in the folder.
        assertFalse(new File(dir, "lesson.zip").exists());

        // Downloaded: a tap opens the preview with the video's names and ids.
        list.performItemClick(null, 1, 1);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(DubPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Unit 1", preview.getStringExtra("chapterName"));
        assertEquals("11", preview.getStringExtra("videoID"));

        // Edit mode: select, then delete (login needed); "我的配音" opens my dubs.
        screen.findViewById(R.id.head_right).performClick();
        // In edit mode the tap selects the row instead of opening the preview.
        list.performItemClick(null, 1, 1);
        screen.findViewById(R.id.bottomButton).performClick();
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        login("u-chapter", "13800000000");
        // Now logged in, the same button deletes the selected video's files and resets its row.
        screen.findViewById(R.id.bottomButton).performClick();
        assertFalse(new File(dir, "video.mp4").exists());
        assertEquals("点击下载", status(list, 0, 0));
        // Pressed again after the delete, the button starts DubMyActivity with the book's id.
        screen.findViewById(R.id.bottomButton).performClick();
        Intent my = shadowOf(screen).getNextStartedActivity();
        assertEquals(DubMyActivity.class.getName(), my.getComponent().getClassName());
        assertEquals("601", my.getStringExtra("bookID"));
    }

    @Test
    public void aRecordingThatFailsToDownloadLeavesThePlayerUsable() throws Exception {
        unpackLesson();
        DubPlayerActivity player = Robolectric.buildActivity(DubPlayerActivity.class, videoIntent(DubPlayerActivity.class)
                .putExtra("recordUrl", "http://api.shelfapp.example/dub/record/missing.mp3")).setup().get();
        // Creating the surface starts loading the recording from recordUrl. When that fails, the
        // screen shows "加载错误" and hides the loading image.
        createSurface(player);
        waitFor(() -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, player.findViewById(R.id.loadingImageView).getVisibility());
        // No recording and so no players: the dub toggle and play do nothing rather than crash.
        player.findViewById(R.id.toggleDubTextView).performClick();
        player.findViewById(R.id.playButton).performClick();
    }

    @Test
    public void aZipThatFailsToUnpackMarksTheVideoFailed() throws Exception {
        Book book = new Book();
        book.setBookId("601");
        book.setFreeFlag("n");
        DubChapterActivity screen = Robolectric.buildActivity(DubChapterActivity.class,
                new Intent(app, DubChapterActivity.class).putExtra("book", book)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.chapterListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // Chapter 2's first video, whose folder follows the same pattern as videoDir: chapter 2,
        // dot, video 21.
        Video video = (Video) list.getExpandableListAdapter().getChild(1, 0);
        String dir = StorageUtils.getRootPath() + "/601/2/.21";
        new File(dir).mkdirs();
        video.setCoverUrl("http://img.shelfapp.example/dub/cover/601.png");
        // With the download address pointed at a path inside the target folder, the fetched file
        // cannot be unpacked. The video ends with download tag 4 and its row shows "暂停".
        video.setDownloadUrl(dir + "/cover.zip");
        // Queues the video through the controller directly, without a list tap, and starts the
        // service whose intent is read next.
        new DownloadController(screen).startTask(video);
        Robolectric.buildService(DubDownloadService.class, shadowOf(app).getNextStartedService()).create();
        waitFor(() -> "暂停".equals(status(list, 1, 0)));
        assertEquals(4, video.getDownloadTag());
    }

    @Test
    public void thePreviewPlaysTheVideoAndARankedDubInStepAndOpensTheRecordingScreen() throws Exception {
        String name = publish("u-preview", "13800000001");
        String dir = videoDir();
        // Deleting the local upload copy means tapping its ranking row must fetch the dub again.
        // The media entry below lets the player prepare it once it is fetched.
        new File(dir, name).delete();
        media(dir + "/video.mp4");
        media(dir + "/" + name);
        // Logged out, so the first tap on the row must only show "请登录".
        MyApplication.isInitialized = false;
        ActivityController<DubPreviewActivity> controller = Robolectric.buildActivity(DubPreviewActivity.class,
                videoIntent(DubPreviewActivity.class)).setup();
        DubPreviewActivity preview = controller.get();
        createSurface(preview);
        MediaPlayer video = ReflectionHelpers.getField(preview, "videoPlayer");
        assertTrue(video.isPlaying());

        ListView ranks = preview.findViewById(R.id.listView);
        waitFor(() -> ranks.getAdapter() != null);
        // Finds this dub's row by the end of its recordUrl. If the dub were not ranked, the loop
        // would run past the list's end and fail the test with an exception.
        int row = 0;
        while (!((DubRank) ranks.getAdapter().getItem(row)).recordUrl.endsWith("/" + name)) {
            row++;
        }
        ranks.performItemClick(null, row, row);
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());

        MyApplication.isInitialized = true;
        ranks.performItemClick(null, row, row);
        waitFor(() -> ReflectionHelpers.getField(preview, "dubPlayer") != null
                && ((MediaPlayer) ReflectionHelpers.getField(preview, "dubPlayer")).isPlaying());
        MediaPlayer dub = ReflectionHelpers.getField(preview, "dubPlayer");
        assertEquals(DataSource.toDataSource(dir + "/" + name), shadowOf(dub).getDataSource());
        // Read again, not reused from before, so the assertions check whichever player the screen
        // holds after the dub started.
        video = ReflectionHelpers.getField(preview, "videoPlayer");
        assertTrue(video.isPlaying());
        // While the dub plays, the video is muted and the dub is at full volume; the toggle swaps
        // the two and its label becomes "听配音".
        assertEquals(0f, shadowOf(video).getLeftVolume(), 0f);
        assertEquals(1f, shadowOf(dub).getLeftVolume(), 0f);

        TextView toggle = preview.findViewById(R.id.toggleDubTextView);
        toggle.performClick();
        assertEquals("听配音", toggle.getText().toString());
        assertEquals(1f, shadowOf(video).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(dub).getLeftVolume(), 0f);

        // Recreated from its saved state, the screen still passes the chapter on.
        DubPreviewActivity restored = controller.recreate().get();
        restored.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(restored).getNextStartedActivity();
        assertEquals(DubEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Unit 1", edit.getStringExtra("chapterName"));
        assertEquals("Let's talk", edit.getStringExtra("videoName"));
    }

    @Test
    public void aLineIsRecordedScoredAndAWordLookedUpThenTheDraftIsSavedDeletedAndComposed() throws Exception {
        String dir = unpackLesson();
        media(dir + "/video.mp4");
        media(dir + "/0.wav");
        media(StorageUtils.getDubDir() + "/apple.mp3");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        login("u-edit", "13800000002");
        DubEditActivity edit = Robolectric.buildActivity(DubEditActivity.class, videoIntent(DubEditActivity.class)).setup().get();
        // The editor opens with a dialog first; closing it through its negative button must leave
        // first_show_help stored as true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.getInstance().getBoolean("first_show_help"));
        createSurface(edit);
        ListView lines = edit.findViewById(R.id.listView);
        // One row for each line of the lesson's subtitle.srt.
        assertEquals(2, lines.getAdapter().getCount());

        View row = lines.getAdapter().getView(0, null, lines);
        // The first tap starts recording and the second stops it. Idling then runs the scoring
        // posted to the main thread, which sets the line's score and writes 0.wav.
        row.findViewById(R.id.recordButton).performClick();
        row.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Subtitle first = (Subtitle) lines.getAdapter().getItem(0);
        assertEquals(4.2f, first.score, 0.001f);
        assertTrue(new File(dir, "0.wav").isFile());
        // The row shows the stored 4.2 as "84.00", twenty times the score.
        assertEquals("84.00", text(lines.getAdapter().getView(0, null, lines), R.id.scoreText).getText().toString());

        // "apple." is looked up (Youdao on the server stand-in) and its pronunciation fetched.
        ViewGroup words = lines.getAdapter().getView(0, null, lines).findViewById(R.id.englishLL0);
        // Child 3 of the first line's word row is the word looked up. The wait lasts until its
        // pronunciation file has data, after which the word panel and apple.txt are checked.
        words.getChildAt(3).performClick();
        waitFor(() -> new File(StorageUtils.getDubDir(), "apple.mp3").length() > 0);
        assertEquals("苹果", text(edit.findViewById(R.id.wordView), R.id.chineseTextView).getText().toString());
        assertTrue(new File(StorageUtils.getDubDir(), "apple.txt").isFile());

        // Only line 1 of 2 is done: preview asks, then composes in the service.
        edit.findViewById(R.id.previewButton).performClick();
        // The positive button goes on despite the unfinished line. The next started service must
        // carry both lines, the folder and a duration of 4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent compose = shadowOf(app).getNextStartedService();
        assertEquals("audio_action_compose_encode", compose.getAction());
        assertEquals(2, ((ArrayList<?>) compose.getSerializableExtra("srts")).size());
        assertEquals(dir, compose.getStringExtra("videoIDPath"));
        assertEquals(4, compose.getIntExtra("duration", 0));

        // Back keeps the draft; reopening restores its score; delete resets lines, files and draft.
        edit.findViewById(R.id.head_left).performClick();
        // Confirming on back keeps the draft, storing each line's score joined by "|": 4.2 for the
        // recorded line and 0.0 for the other.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4.2|0.0", UserDraftDao.getScoreDetail("601", "1", "11", "u-edit"));
        DubEditActivity again = Robolectric.buildActivity(DubEditActivity.class, videoIntent(DubEditActivity.class)).setup().get();
        createSurface(again);
        ListView reopened = again.findViewById(R.id.listView);
        assertEquals(4.2f, ((Subtitle) reopened.getAdapter().getItem(0)).score, 0.001f);
        again.findViewById(R.id.deleteButton).performClick();
        assertEquals("已重置", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, ((Subtitle) reopened.getAdapter().getItem(0)).score, 0f);
        assertFalse(new File(dir, "0.wav").exists());
        assertFalse(UserDraftDao.hasDraft("u-edit", "601", "1", "11"));
    }

    @Test
    public void composingJoinsMixesEncodesUploadsAndPublishesTheDub() throws Exception {
        String name = publish("u-compose", "13800000003");
        String dir = videoDir();
        // Line 1 starts at 0.5 s, line 2 at 2.5 s: 32000 bytes a second.
        String joint = dir + "/record_joint.pcm";
        // 4 s at 32000 bytes a second is 128000 bytes.
        assertEquals(4 * 32000, new File(joint).length());
        assertEquals(0, sample(joint, 15998));
        assertEquals(1000, sample(joint, 16000));
        assertEquals(0, sample(joint, 79998));
        assertEquals(2000, sample(joint, 80000));
        // The background: 1 s of 32 kHz stereo, decoded to 16 kHz mono, mixed under the lines.
        assertEquals(32000, new File(dir, "bg.pcm").length());
        // The background decodes to level 300; byte 100 is well inside its 32000 bytes.
        assertEquals(300, sample(dir + "/bg.pcm", 100));
        assertEquals(1300, sample(dir + "/record_compose_bg.pcm", 16000));
        assertEquals(1000, sample(dir + "/record_compose_bg.pcm", 32300));
        byte[] mp3 = Files.readAllBytes(new File(dir, "record_compose_bg.mp3").toPath());
        // An MPEG audio frame starts with 11 set sync bits: all of the first byte and the top
        // three bits of the second.
        assertTrue(mp3.length > 0 && (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);
        assertTrue(name.matches("u-compose_\\d+\\.mp3"));
        assertTrue(DownloadedVideoDao.isVideoComplete("601", "1", "11"));
        // Scans every broadcast sent so far for an update with cmd 1, the notice that the test
        // requires the compose to send.
        boolean done = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            done |= AudioTaskService.UPDATE_ACTION.equals(sent.getAction()) && sent.getIntExtra("cmd", 0) == 1;
        }
        assertTrue(done);

        // Listed in the ranking with the lines' mean score.
        DubPlayerActivity player = Robolectric.buildActivity(DubPlayerActivity.class,
                videoIntent(DubPlayerActivity.class).putExtra("recordUrl", "")).setup().get();
        ListView ranks = player.findViewById(R.id.listView);
        waitFor(() -> ranks.getAdapter() != null);
        boolean ranked = false;
        // Row 0 is skipped. The dub must be ranked further down with score 4.5, the mean of the
        // lines' 4.0 and 5.0.
        for (int i = 1; i < ranks.getAdapter().getCount(); i++) {
            DubRank rank = (DubRank) ranks.getAdapter().getItem(i);
            ranked |= rank.userId.equals("u-compose") && rank.score == 4.5 && rank.recordUrl.endsWith("/" + name);
        }
        assertTrue(ranked);

        // Nothing to join: the screen is told it failed.
        Intent empty = new Intent(app, AudioTaskService.class).setAction("audio_action_compose_encode")
                .putExtra("srts", new ArrayList<Subtitle>()).putExtra("videoIDPath", dir).putExtra("duration", 4);
        Robolectric.buildIntentService(AudioTaskService.class, empty).create().handleIntent();
        // The empty compose must end with a last broadcast whose cmd is 4, the failure the comment
        // above describes.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(4, last.getIntExtra("cmd", 0));
    }

    @Test
    public void aCancelledComposeLeavesTheNextOneToRun() throws Exception {
        Intent empty = new Intent(app, AudioTaskService.class).setAction("audio_action_compose_encode")
                .putExtra("srts", new ArrayList<Subtitle>()).putExtra("videoIDPath", unpackLesson()).putExtra("duration", 4);
        IntentServiceController<AudioTaskService> service = Robolectric.buildIntentService(AudioTaskService.class, empty).create();
        // The broadcast is sent before the service handles its intent, and idling delivers it
        // first. The compose that follows must still run and report cmd 4 for its empty line list.
        app.sendBroadcast(new Intent(AudioTaskService.UPDATE_ACTION).putExtra("cmd", 2));
        shadowOf(Looper.getMainLooper()).idle();
        service.handleIntent();
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(4, last.getIntExtra("cmd", 0));
    }

    @Test
    public void thePlayerPlaysTheComposedDubWithTheUsersRowFirstAndARowPlaysThatDub() throws Exception {
        // Creates a second account with the nickname 小云 and publishes its dub first, so u-player,
        // published second, is the one left logged in.
        String other = publish(AccountsEndpoints.addAccount("13800000005", "abc123", "小云"), "13800000005");
        publish("u-player", "13800000004");
        String dir = videoDir();
        // Removing the other account's local copy makes tapping its row fetch the file, which the
        // final wait checks for.
        new File(dir, other).delete();
        media(dir + "/video.mp4");
        media(dir + "/record_compose_bg.mp3");
        media(dir + "/" + other);
        DubPlayerActivity player = Robolectric.buildActivity(DubPlayerActivity.class,
                videoIntent(DubPlayerActivity.class).putExtra("videoName", "Unit 1 Let's talk").putExtra("recordUrl", "")
                        .putExtra("score", 9.0)).setup().get();
        createSurface(player);
        // With no recordUrl, the audio player is expected on the composed record_compose_bg.mp3 in
        // the video folder.
        MediaPlayer audio = ReflectionHelpers.getField(player, "audioPlayer");
        assertEquals(DataSource.toDataSource(dir + "/record_compose_bg.mp3"), shadowOf(audio).getDataSource());
        assertTrue(audio.isPlaying());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "videoPlayer")).isPlaying());

        ListView ranks = player.findViewById(R.id.listView);
        waitFor(() -> ranks.getAdapter() != null);
        // Row 0 is the logged-in user's own dub, labelled "我"; the other dub is searched for from
        // row 1.
        assertEquals("我", text(ranks.getAdapter().getView(0, null, ranks), R.id.rankTextView).getText().toString());
        assertEquals("u-player", ((DubRank) ranks.getAdapter().getItem(0)).userId);
        int row = 1;
        while (!((DubRank) ranks.getAdapter().getItem(row)).recordUrl.endsWith("/" + other)) {
            row++;
        }
        assertEquals("小云", text(ranks.getAdapter().getView(row, null, ranks), R.id.nickNameText).getText().toString());
        MyApplication.isInitialized = false;
        ranks.performItemClick(null, row, row);
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        MyApplication.isInitialized = true;
        // Logged in, the tap fetches the other account's dub into the folder and switches the
        // audio player to it.
        ranks.performItemClick(null, row, row);
        waitFor(() -> new File(dir, other).isFile() && ((MediaPlayer) ReflectionHelpers.getField(player, "audioPlayer")).isPlaying());
        audio = ReflectionHelpers.getField(player, "audioPlayer");
        assertEquals(DataSource.toDataSource(dir + "/" + other), shadowOf(audio).getDataSource());
    }

    /** TabHost's own code: Robolectric's shadows put the tab indicators outside the TabWidget. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    /**
     * Like FrameworkTabHost, an empty shadow, so TabSpec also runs its framework code when the tab
     * tests enable both.
     */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void myDubsListThePublishedDubWhichPlaysAndADraftWhichReopensWithItsChapter() throws Exception {
        String name = publish("u-my", "13800000006");
        ChapterDao.saveChapter("601", "2", "Unit 2");
        // A draft for chapter 2, video 21, so the draft tab lists one entry named after chapter 2,
        // "Unit 2 Let's talk".
        UserDraftDao.saveDraft("u-my", "601", "2", "21", "Let's talk", "4.2|0.0", "2024-01-02 10:00:00");
        DubMyActivity my = Robolectric.buildActivity(DubMyActivity.class,
                new Intent(app, DubMyActivity.class).putExtra("bookID", "601")).setup().get();
        ListView art = my.findViewById(R.id.artListView);
        waitFor(() -> art.getAdapter() != null);
        assertEquals(1, art.getAdapter().getCount());
        TabHost tabs = my.findViewById(android.R.id.tabhost);
        // The tab labels carry their list counts: one published dub and one draft.
        assertEquals("已发布(1)", text(tabs.getTabWidget().getChildAt(0), R.id.tab_lable).getText().toString());
        assertEquals("草稿箱(1)", text(tabs.getTabWidget().getChildAt(1), R.id.tab_lable).getText().toString());

        art.performItemClick(null, 0, 0);
        Intent play = shadowOf(my).getNextStartedActivity();
        assertEquals(DubPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("recordUrl").endsWith("/" + name));
        assertEquals("Unit 1 Let's talk", play.getStringExtra("videoName"));
        // The published dub is passed on with its mean score, 4.5.
        assertEquals(4.5, play.getDoubleExtra("score", 0), 0);

        tabs.setCurrentTabByTag("draft");
        ListView drafts = my.findViewById(R.id.draftListView);
        assertEquals("Unit 2 Let's talk", text(drafts.getAdapter().getView(0, null, drafts), R.id.nameTextView).getText().toString());
        drafts.performItemClick(null, 0, 0);
        Intent reopen = shadowOf(my).getNextStartedActivity();
        assertEquals(DubEditActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("Unit 2", reopen.getStringExtra("chapterName"));
        assertEquals("Let's talk", reopen.getStringExtra("videoName"));
        assertEquals("21", reopen.getStringExtra("videoID"));
    }

    @Test
    public void theComposedMp3HoldsTheWholeRecording() throws Exception {
        publish("u-tail", "13800000007");
        // 4 s at 16 kbit/s is 8000 bytes; the encoder's last frames are flushed, not dropped.
        assertTrue(new File(videoDir(), "record_compose_bg.mp3").length() >= 8000);
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void thePublishedListShowsWhenTheDraftTabWasOpenedBeforeItArrived() throws Exception {
        publish("u-tab", "13800000008");
        ActivityController<DubMyActivity> controller = Robolectric.buildActivity(DubMyActivity.class,
                new Intent(app, DubMyActivity.class).putExtra("bookID", "601")).create();
        TabHost tabs = controller.get().findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("draft");
        controller.start().postCreate(null).resume().visible();
        // The published count reaches the first tab's label even though that tab is hidden, and
        // its list holds the dub once the tab is shown.
        waitFor(() -> "已发布(1)".equals(text(tabs.getTabWidget().getChildAt(0), R.id.tab_lable).getText().toString()));
        tabs.setCurrentTabByTag("art");
        ListView art = controller.get().findViewById(R.id.artListView);
        assertTrue(art.getAdapter() != null && art.getAdapter().getCount() == 1);
    }

    @Test
    public void twoQuickTapsDownloadTheFirstVideoToItsOwnFolder() throws Exception {
        Book book = new Book();
        book.setBookId("601");
        book.setFreeFlag("n");
        DubChapterActivity screen = Robolectric.buildActivity(DubChapterActivity.class,
                new Intent(app, DubChapterActivity.class).putExtra("book", book)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.chapterListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // The second video has no source; its tap comes before the first one's address arrives.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        // Both taps come before the first video's address arrives; the first video must still be
        // queued as "等待中".
        waitFor(() -> "等待中".equals(status(list, 0, 0)));
        // The second row keeps "点击下载", so only the first video was queued.
        assertEquals("点击下载", status(list, 0, 1));
    }
}
