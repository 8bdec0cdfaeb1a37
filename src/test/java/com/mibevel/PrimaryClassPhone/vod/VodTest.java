/*
 * Tests the course video flow end to end against a shared AppServer: chapter listing with trial
 * and purchase rules, resuming, downloading through the queue and service, edit-mode deletion, the
 * row adapter and the course player. Each test opens a screen with the intent a caller would
 * build, drives the chapter list through ExpandableListView positions and reads results from
 * started intents, toasts, download tables and files. clearState runs both before and after every
 * test, so the download queue, the cached course and the signed-in uid start the same each time.
 * The player is started by firing the fake surface callbacks, with its MediaPlayer reached by
 * reflection.
 */
package com.mibevel.PrimaryClassPhone.vod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.vod.adapter.ChapterListAdapter;
import com.mibevel.PrimaryClassPhone.vod.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.vod.download.VODDownloadService;
import com.mibevel.PrimaryClassPhone.vod.player.VideoPlayer;
import com.utils.StorageUtils;

import app.book.Book;
import app.database.BookDatabaseHelper;
import data.UserStudyHistoryDao;
import database.Chapter;
import database.Video;
import database.VideoDownloadDao;
import server.AppServer;
import server.GoodsEndpoints;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VodTest {

    /**
     * Started once for the class and shared; purchases marked through GoodsEndpoints may therefore
     * persist between tests.
     */
    private static AppServer server;

    /**
     * The Robolectric application, used to build intents, register receivers and send broadcasts.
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

    @Before
    @After
    public void clearState() {
        // Empties the static download queue so that the queue sizes asserted in a test count only
        // that test's taps.
        DownloadQueue.reset();
        // AppConfig outlives a test's preferences: the course is fetched afresh each test.
        AppConfig.getInstance().putString("user_video_update3313", "");
        // Tests start as u1; the resume test switches to u2 to find its own study history.
        AppConfig.getInstance().putString("uid", "u1");
        // Closes the shared database helper so no open connection carries over to the next test.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Sleeps 50 ms and then drains the main looper, up to 200 rounds, then fails if the condition
     * still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The course the shop's trial ("y") or the shelf ("n") passes under "book". */
    private static Intent course(String freeFlag) {
        // Id 3313 matches the cached-course key cleared in clearState; type 2 is the value the
        // screens receive for this course.
        Book book = new Book();
        book.setBookId("3313");
        book.setBookName("数学同步视频课【五年级上册】");
        book.setFreeFlag(freeFlag);
        book.setType(2);
        return new Intent().putExtra("book", book);
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    private static ExpandableListView chapters(android.app.Activity screen) throws InterruptedException {
        ExpandableListView list = screen.findViewById(R.id.chapterListView);
        // The adapter is set only once the chapter catalogue has been loaded.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    /** Taps a video of the list, then lets the address request come back. */
    private static void tap(ExpandableListView list, int chapter, int video) throws InterruptedException {
        // Converts (chapter, video) to a packed child position and then to a flat list position,
        // and clicks that row with a null view.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(chapter, video)), 0);
        // A fixed ten rounds of 30 ms sleep and looper drain, with no condition checked; callers
        // that need a started screen still wait for it afterwards.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Video video(ExpandableListView list, int chapter, int video) {
        // Reads the adapter's Video object, so its download tag reflects what the screen last set
        // in memory.
        return (Video) list.getExpandableListAdapter().getChild(chapter, video);
    }

    private static int storedTag(String videoId) {
        // Builds a bare Video with the keys the table uses, course 3313 and chapter c1, so that
        // fillDownloadInfo reads back the stored tag.
        Video video = new Video();
        video.setBookId("3313");
        video.setChapterId("c1");
        video.setVideoId(videoId);
        VideoDownloadDao.fillDownloadInfo(video);
        return video.getDownloadTag();
    }

    private static String videoFile(String chapterId, String videoId) {
        // Layout: download root / course / chapter / folder prefix + video id / video.mp4; for
        // example, c1 and s1 give <root>/3313/c1/<prefix>s1/video.mp4.
        return StorageUtils.getDownloadPath() + "/3313/" + chapterId + "/" + AppConstants.getFolderPrefix() + videoId + "/video.mp4";
    }

    @Test
    public void aTrialCourseListsItsChaptersPlaysItsFirstTwoVideosAndRefusesTheRest() throws Exception {
        VODChapterActivity screen = open(VODChapterActivity.class, course("y"));
        ExpandableListView list = chapters(screen);
        // Two chapters, with three videos in the first; the third title is checked to confirm
        // which video index 2 refers to.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("3. 积的近似数", video(list, 0, 2).getVideoName());
        // The trial course hides the header's right-hand button.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.head_right).getVisibility());

        // In a trial, the third video of chapter one and the first video of chapter two are both
        // refused with the same toast, and neither starts a screen.
        tap(list, 0, 2);
        assertEquals("请购买", ShadowToast.getTextOfLatestToast());
        tap(list, 1, 0);
        assertEquals("请购买", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The second video is allowed, and the player starts once its address request returns.
        tap(list, 0, 1);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("groupIndex", -1));
        assertEquals(1, player.getIntExtra("childIndex", -1));
        assertEquals("y", player.getStringExtra("isFree"));
        List<Chapter> sent = (List<Chapter>) player.getSerializableExtra("chapters");
        // The chapters sent to the player carry each video's address in coverUrl, here the s2
        // stream under the course folder.
        assertEquals("http://d.shelfapp.example/vod/3313/s2.mp4", sent.get(0).getVideos().get(1).getCoverUrl());
    }

    @Test
    public void anOwnedCourseOffersToResumeAndGetsEachVideosAddressFromTheServer() throws Exception {
        AppConfig.getInstance().putString("uid", "u2");
        // History "0|2" is group 0, child 2, and s3 gets a stored record at 700 of 2000 ms.
        UserStudyHistoryDao.saveStudyHistory("u2", "3313", "0|2");
        VideoDownloadDao.saveDownloadedVideo("3313", "c1", "s3", 0, "");
        VideoDownloadDao.updatePositionAndDuration("3313", "c1", "s3", 700, 2000);
        VODChapterActivity screen = open(VODChapterActivity.class, course("n"));
        ExpandableListView list = chapters(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.head_right).getVisibility());
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        // The message names chapter one and its third video, matching the history's group and
        // child.
        assertEquals("上次学到【第一单元 小数乘法 》 3. 积的近似数】，是否继续播放?", shadowOf(resume).getMessage().toString());
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting resumes at child index 2, as held in the history.
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("childIndex", -1));

        // Not bought yet: the server gives no address; bought, it does; a video not open yet stays shut.
        tap(list, 0, 2);
        assertEquals("暂未开通，稍等几天", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        GoodsEndpoints.markPaid("u2", "113");
        tap(list, 0, 2);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("n", shadowOf(screen).getNextStartedActivity().getStringExtra("isFree"));
        // Clears toasts so that the assert below sees the toast of the new tap, not the one left
        // over from before.
        ShadowToast.reset();
        tap(list, 1, 0);
        assertEquals("暂未开通，稍等几天", ShadowToast.getTextOfLatestToast());

        // The catalogue fetched within the hour is read from the tables by the download screen at once.
        screen.findViewById(R.id.head_right).performClick();
        // The download screen is opened with exactly the intent the chapter screen started from
        // its header button.
        VODChapterDownloadActivity downloads = open(VODChapterDownloadActivity.class, shadowOf(screen).getNextStartedActivity());
        assertNotNull(((ExpandableListView) downloads.findViewById(R.id.chapterListView)).getExpandableListAdapter());
    }

    @Test
    public void aVideoDownloadsPausesResumesShowsProgressAndIsDeletedInEditMode() throws Exception {
        GoodsEndpoints.markPaid("u1", "113");
        List<Intent> updates = new ArrayList<>();
        // Collects every download-update broadcast so that the first and last commands can be
        // checked.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(VODDownloadService.ACTION_DOWNLOAD_UPDATE));
        VODChapterDownloadActivity screen = open(VODChapterDownloadActivity.class, course("n"));
        ExpandableListView list = chapters(screen);

        // Three taps on the same video: the queue goes to one entry, is emptied, then holds one
        // again, while the stored or in-memory tag goes 3, 4, 3.
        tap(list, 0, 0);
        assertEquals(3, storedTag("s1"));
        assertEquals(1, DownloadQueue.getQueue().size());
        tap(list, 0, 0);
        assertEquals(4, video(list, 0, 0).getDownloadTag());
        assertTrue(DownloadQueue.getQueue().isEmpty());
        tap(list, 0, 0);
        assertEquals(3, video(list, 0, 0).getDownloadTag());
        assertEquals(1, DownloadQueue.getQueue().size());

        // Robolectric does not run started services, so the service is built from the intent the
        // screen started and created, which starts the download.
        Robolectric.buildService(VODDownloadService.class, shadowOf(app).getNextStartedService()).create();
        // Waits until the adapter's video reaches tag 1, the state in which the row shows the
        // downloaded text below.
        waitFor(() -> video(list, 0, 0).getDownloadTag() == 1);
        // The first broadcast carries cmd 2 and the last carries cmd 1.
        assertEquals(2, updates.get(0).getIntExtra("cmd", 0));
        assertEquals(1, updates.get(updates.size() - 1).getIntExtra("cmd", 0));
        File file = new File(videoFile("c1", "s1"));
        assertArrayEquals(Files.readAllBytes(new File(server.getDataDir(), "files/vod/3313/s1.mp4").toPath()),
                Files.readAllBytes(file.toPath()));
        // A .nomedia directory is created beside the video in its folder.
        assertTrue(new File(file.getParentFile(), ".nomedia").isDirectory());
        assertEquals("已下载", ((TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.videoDownloadStatusText)).getText().toString());

        // A downloaded video opens the player; in edit mode it is chosen and deleted instead.
        tap(list, 0, 0);
        assertEquals(VideoPlayer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The header's right-hand button switches to edit mode; the tap then only chooses the row,
        // and the bottom button deletes it.
        screen.findViewById(R.id.head_right).performClick();
        tap(list, 0, 0);
        screen.findViewById(R.id.bottomButton).performClick();
        // Deleting removes the whole video folder and resets the stored tag to 0.
        assertFalse(file.getParentFile().exists());
        assertEquals(0, storedTag("s1"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReusedRowShowsNoPercentOfAnotherVideo() {
        Chapter chapter = new Chapter();
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Video video = new Video();
            video.setVideoName("第" + i + "节");
            videos.add(video);
        }
        videos.get(0).setDownloading(true);
        // Position 45 of duration 60 on a downloading video gives 45 × 100 / 60 = 75, shown as
        // "75%".
        videos.get(0).setPosition(45);
        videos.get(0).setDuration(60);
        chapter.setVideos(videos);
        List<Chapter> chapters = new ArrayList<>();
        chapters.add(chapter);
        ChapterListAdapter adapter = new ChapterListAdapter(app, chapters, "n");
        View row = adapter.getChildView(0, 0, false, null, null);
        TextView status = row.findViewById(R.id.videoDownloadStatusText);
        assertEquals("75%", status.getText().toString());
        // Passing the first row as convertView must return the same view, with the status text
        // cleared for the second video, which is not downloading.
        assertEquals(row, adapter.getChildView(0, 1, true, row, null));
        assertEquals("", status.getText().toString());
    }

    private static MediaPlayer startPlayer(VideoPlayer player) {
        // The fake surface is never created by Robolectric, so each callback is fired by hand and
        // the looper drained to let playback start.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "mediaPlayer");
    }

    private void plug(int state) {
        // Sent with a receiver permission, so only receivers that hold it get the plug state;
        // state 0 and state 1 are used below.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state), "primaryclass.permission.privatepermission");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCoursePlayerPlaysTheFileSeeksPausesOnUnplugMovesOnAndSavesItsPlace() throws Exception {
        // Chapter one as the chapter screen passes it: s1 downloaded, s2 given its address, s3 locked.
        ArrayList<Chapter> chapters = new ArrayList<>();
        Chapter chapter = new Chapter();
        chapter.setChapterId("c1");
        chapter.setChapterName("第一单元 小数乘法");
        List<Video> videos = new ArrayList<>();
        for (String id : new String[] {"s1", "s2", "s3"}) {
            Video video = new Video();
            video.setBookId("3313");
            video.setChapterId("c1");
            video.setVideoId(id);
            video.setVideoName("第" + id + "节");
            videos.add(video);
        }
        // Tag 1 marks s1 as on disk, so the player uses the local file; s2 has only an address,
        // and s3 has neither.
        videos.get(0).setDownloadTag(1);
        videos.get(1).setCoverUrl("http://d.shelfapp.example/vod/3313/s2.mp4");
        chapter.setVideos(videos);
        chapters.add(chapter);
        File file = new File(videoFile("c1", "s1"));
        file.getParentFile().mkdirs();
        // A one-byte file makes the path exist; its playback is simulated by the media info
        // registered below.
        Files.write(file.toPath(), new byte[] {1});
        VideoDownloadDao.saveDownloadedVideo("3313", "c1", "s1", 1, "");
        // The stored position of 500 ms is where playback must begin, as asserted after the start.
        VideoDownloadDao.updatePositionAndDuration("3313", "c1", "s1", 500, 2000);
        // The local file is registered as 2000 ms with no preparation delay, and s2's address as
        // 3000 ms with a 10 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videos.get(1).getCoverUrl()), new ShadowMediaPlayer.MediaInfo(3000, 10));
        Intent intent = new Intent().putExtra("chapters", chapters).putExtra("groupIndex", 0).putExtra("childIndex", 0)
                .putExtra("bookID", "3313").putExtra("isFree", "n");

        VideoPlayer player = open(VideoPlayer.class, intent);
        // The title joins the chapter name and the video name with " > ".
        assertEquals("第一单元 小数乘法 > 第s1节", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
        MediaPlayer mp = startPlayer(player);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying());
        assertEquals(500, mp.getCurrentPosition());

        SeekBar seekBar = player.findViewById(R.id.trackSeekBar);
        // Robolectric has no touches, so the bar is set by hand and the stop-tracking callback is
        // called directly; the player seeks to 1200.
        seekBar.setMax(2000);
        seekBar.setProgress(1200);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, mp.getCurrentPosition());
        // Unplugging (state 0) pauses playback, and plugging in (state 1) resumes it.
        plug(0);
        assertFalse(mp.isPlaying());
        plug(1);
        assertTrue(mp.isPlaying());
        // Advancing 100 ms moves the position, so the value saved on leaving must be the current
        // one, not 1200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int at = mp.getCurrentPosition();
        player.findViewById(R.id.backButton).performClick();
        assertTrue(player.isFinishing());
        assertEquals(at, VideoDownloadDao.getPosition("3313", "c1", "s1"));
        // The study history records group 0, child 0 on leaving.
        assertEquals("0|0", UserStudyHistoryDao.getStudyHistory("3313"));

        // Again from the saved place; at its end the next video with an address plays, and the one after (locked) does not.
        player = open(VideoPlayer.class, intent);
        mp = startPlayer(player);
        // The player resumes from the saved position, about 1300 ms.
        assertTrue(mp.getCurrentPosition() >= at);
        // 800 ms more runs past the 2000 ms end (about 1300 + 800 > 2000), so completion shows the
        // toast, resets s1's stored position to 0 and loads s2's address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("本小节已学完了", ShadowToast.getTextOfLatestToast());
        assertEquals(0, VideoDownloadDao.getPosition("3313", "c1", "s1"));
        assertEquals(DataSource.toDataSource(videos.get(1).getCoverUrl()), shadowOf(mp).getDataSource());
        // s2 is prepared after its 10 ms delay and is playing within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mp.isPlaying());
        // 3100 ms passes s2's 3000 ms end; s3 has no address, so playback stops and the data
        // source stays on s2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(mp.isPlaying());
        assertEquals(DataSource.toDataSource(videos.get(1).getCoverUrl()), shadowOf(mp).getDataSource());
        player.findViewById(R.id.backButton).performClick();
        // Leaving now records group 0, child 1, the video that played last.
        assertEquals("0|1", UserStudyHistoryDao.getStudyHistory("3313"));
    }
}
