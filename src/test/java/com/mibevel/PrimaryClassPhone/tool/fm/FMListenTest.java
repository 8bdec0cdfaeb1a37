/*
 * Covers the FM listening screens, the player service and the DAO tables behind them, against a
 * local AppServer. Before each test the choreographer is paused, the saved user id and last-play
 * keys are blanked, and the logged-in flag is cleared. After each test the play manager singleton
 * is released and the database closed. The screens never reach the service on their own: deliver()
 * passes each service intent they started to onStartCommand, so a test clicks, delivers, then
 * reads the shadow player's state and data source. The last test also checks that a stopped
 * service leaves a last play the shelf can resume.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.StorageUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.database.BookDatabaseHelper;
import app.listen.db.ListenAudioDao;
import app.listen.db.ListenBookDao;
import app.listen.db.UserListenBookDao;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FMListenTest {

    /**
     * Base of the streamed tracks: track n of book 101 is this base plus 101_n.mp3. It serves both
     * as the stored audio URL and as the registered media source.
     */
    private static final String AUDIO = "http://d.shelfapp.example/fm/audio/";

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
    public void reset() {
        // The covers turn without end; frames wait for the clock so that idling ends.
        ShadowChoreographer.setPaused(true);
        // With these keys blank, no user is logged in and no last play is remembered when a test
        // starts.
        for (String key : new String[]{"uid", "fm_listen_last_bookid", "fm_listen_last_audioid", "fm_listen_last_audioname"}) {
            AppConfig.getInstance().putString(key, "");
        }
        // Cleared so that track taps are refused until a test sets it.
        MyApplication.isInitialized = false;
    }

    @After
    public void close() {
        // Releases the singleton so a book or playlist from one test does not reach the next.
        FMListenPlayManager.getInstance().release();
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    /** Runs the main looper a frame on, past the traversals the frames hold back. */
    private static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms and then runs one frame of looper time, for at most 100 rounds
        // before the assert.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void shelfListsClassBooksAndRemovesBooks() throws Exception {
        // A logged-in user with one saved book, so the shelf lists it from the tables at setup
        // without waiting.
        AppConfig.getInstance().putString("uid", "u1");
        ListenBookDao.saveBook("101", "安徒生童话", "1", "");
        UserListenBookDao.addUserBook("101", "u1");
        FMListenBookshelfActivity shelf = Robolectric.buildActivity(FMListenBookshelfActivity.class, new Intent()).setup().get();
        ListView books = shelf.findViewById(R.id.listView);
        assertEquals(1, books.getAdapter().getCount());

        shelf.findViewById(R.id.head_right).performClick();
        // The right header button opens a category popup, which is read back through the
        // application shadow's latest popup window.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView classes = popup.findViewById(R.id.categoryGridView);
        assertEquals("童话故事", text(classes.getAdapter().getView(0, null, classes)));
        assertEquals("国学经典", text(classes.getAdapter().getView(1, null, classes)));
        // Picks the first category, then searches it on the server.
        classes.performItemClick(null, 0, 0);
        popup.findViewById(R.id.startSearchButton).performClick();
        // Three tiles at two per row make two rows. The book found by the search is also saved to
        // the book table with its category id.
        waitFor(() -> books.getAdapter().getCount() == 2);
        // The shelf book first, the class's other book once, then the search tile.
        assertEquals("格林童话", ListenBookDao.queryBook("102").bookName);
        assertEquals("1", ListenBookDao.queryBook("102").classId);

        // Tile 1 is the found book; its cover starts the content screen with the book's id, name
        // and cover address as extras.
        cover(books, 1).performClick();
        Intent content = shadowOf(shelf).getNextStartedActivity();
        assertEquals(FMListenBookContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("102", content.getStringExtra("bookID"));
        assertEquals("格林童话", content.getStringExtra("bookName"));
        assertTrue(content.getStringExtra("bookCoverUrl").endsWith("/fm/cover/102.png"));

        // The search tile and the book the FM player holds are kept; another book is removed.
        cover(books, 2).performLongClick();
        // Setting bookId directly marks 101 as the book the player holds.
        FMListenPlayManager.getInstance().bookId = "101";
        cover(books, 0).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the field cleared, the same long press opens the remove dialog.
        FMListenPlayManager.getInstance().bookId = null;
        cover(books, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the user's only book; the query then returns null rather than an
        // empty list, and the shelf drops to one row.
        assertNull(UserListenBookDao.queryUserBooks("u1"));
        assertEquals(1, books.getAdapter().getCount());
    }

    @Test
    public void bookTracksAreListedCachedAndPlayedWhenLoggedIn() throws Exception {
        Intent intent = new Intent().putExtra("bookID", "101").putExtra("bookName", "安徒生童话")
                .putExtra("bookCoverUrl", "http://img.shelfapp.example/fm/cover/101.png");
        FMListenBookContentActivity page = Robolectric.buildActivity(FMListenBookContentActivity.class, intent).setup().get();
        ListView tracks = page.findViewById(R.id.lessonListView);
        // The adapter appears once the track list loads, and each track is saved to the audio
        // table along the way.
        waitFor(() -> tracks.getAdapter() != null);
        assertEquals(3, tracks.getAdapter().getCount());
        assertEquals("丑小鸭", ListenAudioDao.queryAudio("101", "2").audioName);
        assertTrue(ListenAudioDao.queryAudio("101", "2").audioUrl.endsWith("/fm/audio/101_2.mp3"));

        // Without the logged-in flag a tap only shows the login toast and starts nothing.
        tracks.performItemClick(null, 1, 1);
        idle();
        assertEquals("请在家长中心登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        // With the flag set, the same tap fills the play manager with all three tracks at index 1
        // and starts the player screen.
        MyApplication.isInitialized = true;
        tracks.performItemClick(null, 1, 1);
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(FMListenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("安徒生童话", player.getStringExtra("bookName"));
        assertEquals(1, FMListenPlayManager.getInstance().playIndex);
        assertEquals(3, FMListenPlayManager.getInstance().playList.size());

        // The cover thumbnail is written off the main thread; the next page reads it once whole.
        String thumbnail = StorageUtils.getStoragePath() + "/fm/" + AppConstants.getSeparator() + "101/thumbnail.png";
        // Polls until the file decodes. A half-written file can throw or return null, and both
        // count as not ready yet.
        waitFor(() -> {
            try {
                return BitmapFactory.decodeFile(thumbnail) != null;
            } catch (RuntimeException partlyWritten) {
                return false;
            }
        });

        // Offline, the cached tracks are listed.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Same intent on a new screen; the count is read at once, so the offline path must fill
        // the list during setup.
        FMListenBookContentActivity offline = Robolectric.buildActivity(FMListenBookContentActivity.class, intent).setup().get();
        assertEquals(3, ((ListView) offline.findViewById(R.id.lessonListView)).getAdapter().getCount());
    }

    /**
     * Track names in order: track i+1 of book 101 is NAMES[i].
     */
    private static final String[] NAMES = {"海的女儿", "丑小鸭", "卖火柴的小女孩"};

    /**
     * The screen and service openPlayer builds; deliver() feeds commands to this service.
     */
    private FMListenPlayerActivity screen;
    private FMListenPlayerService service;

    /** Book 101's tracks as the track list caches them, its first one tapped, the player open. */
    private void openPlayer() {
        // Cache folder for book 101. Registering these paths lets the service later play from the
        // cache, as the previous button does.
        String dir = StorageUtils.getRootDir() + "/fm/" + AppConstants.getSeparator() + "101/";
        for (int i = 0; i < 3; i++) {
            ListenAudioDao.saveAudio("101", NAMES[i], String.valueOf(i + 1), AUDIO + "101_" + (i + 1) + ".mp3");
            // Each track is registered as a 5-second file, both as a stream and as a cached copy.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + "101_" + (i + 1) + ".mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "101_" + (i + 1) + ".mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ListenBookDao.saveBook("101", "安徒生童话", "1", "");
        // Seeds the play manager with the first track at index 0, the state a tap on it leaves.
        FMListenPlayManager.getInstance().play("101", "1", 0, NAMES[0], AUDIO + "101_1.mp3");
        screen = Robolectric.buildActivity(FMListenPlayerActivity.class, new Intent().putExtra("bookName", "安徒生童话")).setup().get();
        // Only created, so the service acts only on what deliver() hands it.
        service = Robolectric.buildService(FMListenPlayerService.class).create().get();
        deliver();
    }

    /** Hands the commands the screens started to the service. */
    private void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first so the screens post their service intents, drains each one into
        // onStartCommand, then idles again so the service's broadcasts reach the screen.
        idle();
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(command, 0, 1);
        }
        idle();
    }

    private ShadowMediaPlayer player() {
        // Shadow of the service's private player, whose state and data source the tests read.
        return Shadow.extract(ReflectionHelpers.getField(service, "mediaPlayer"));
    }

    private static File cached(int track) {
        return new File(StorageUtils.getRootDir() + "/fm/" + AppConstants.getSeparator() + "101/101_" + track + ".mp3");
    }

    @Test
    public void playerPlaysStreamsCachesAndSkips() throws Exception {
        openPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(AUDIO + "101_1.mp3"), player().getDataSource());
        // Playback starts from the stream while the track is cached alongside, so the file is
        // polled for.
        waitFor(() -> cached(1).isFile());
        assertEquals(360, cached(1).length());

        // The play button toggles pause and resume, and each press reaches the service only
        // through deliver().
        screen.findViewById(R.id.playButton).performClick();
        deliver();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        screen.findViewById(R.id.playButton).performClick();
        deliver();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // Next streams track 2, which has no cached file. Previous then returns to track 1 and
        // plays the copy cached above.
        screen.findViewById(R.id.nextButton).performClick();
        deliver();
        assertEquals(DataSource.toDataSource(AUDIO + "101_2.mp3"), player().getDataSource());
        assertEquals(NAMES[1], text(screen.findViewById(R.id.audioNameText)));
        screen.findViewById(R.id.previousButton).performClick();
        deliver();
        assertEquals(DataSource.toDataSource(cached(1).getPath()), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // At index 0 there is no earlier track, so the screen only shows a toast.
        screen.findViewById(R.id.previousButton).performClick();
        idle();
        assertEquals("前面没有了", ShadowToast.getTextOfLatestToast());

        screen.seekTo(2000);
        deliver();
        // The seek target is 2000 ms; up to 500 ms of drift is allowed because playback keeps
        // running while commands are delivered.
        assertTrue(Math.abs(player().getCurrentPositionRaw() - 2000) < 500);

        // The content button opens the playlist popup; picking row 2 plays track 3 from its
        // stream.
        screen.findViewById(R.id.contentButton).performClick();
        ListView playlist = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.contentListView);
        assertEquals(3, playlist.getAdapter().getCount());
        playlist.performItemClick(null, 2, 2);
        deliver();
        assertEquals(DataSource.toDataSource(AUDIO + "101_3.mp3"), player().getDataSource());
        assertEquals(NAMES[2], text(screen.findViewById(R.id.audioNameText)));
        service.onDestroy();
    }

    @Test
    public void loopTimerShelfAndLastPlay() throws Exception {
        openPlayer();
        waitFor(() -> cached(1).isFile());
        MediaPlayer media = ReflectionHelpers.getField(service, "mediaPlayer");
        // Single loop replays the track; loop-all goes on to the next.
        service.onCompletion(media);
        idle();
        assertEquals(DataSource.toDataSource(AUDIO + "101_1.mp3"), player().getDataSource());
        // The loop button switches to loop-all, after which a completion moves on to track 2.
        screen.findViewById(R.id.loopButton).performClick();
        deliver();
        service.onCompletion(media);
        idle();
        assertEquals(DataSource.toDataSource(AUDIO + "101_2.mp3"), player().getDataSource());

        // "Stop after this track" ends in the paused state the screens show.
        screen.findViewById(R.id.clockButton).performClick();
        // The positive button picks stopping after this track; the next completion then sends
        // CMD_PAUSED as the last broadcast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        deliver();
        service.onCompletion(media);
        idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(FMConstants.CMD_PAUSED, sent.get(sent.size() - 1).getIntExtra("cmd", -1));

        // Adding to the shelf needs a uid: with it blank a toast asks to log in, and with u1 set
        // book 101 is saved for that user.
        screen.findViewById(R.id.addButton).performClick();
        idle();
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        AppConfig.getInstance().putString("uid", "u1");
        screen.findViewById(R.id.addButton).performClick();
        assertEquals("101", UserListenBookDao.queryUserBooks("u1").get(0).bookId);

        // Stopping saves the last play; the shelf shows it and its button plays it again.
        service.onStartCommand(new Intent().putExtra("cmd", FMConstants.CMD_STOP_SERVICE), 0, 2);
        service.onDestroy();
        assertNull(FMListenPlayManager.getInstance().bookId);
        FMListenBookshelfActivity shelf = Robolectric.buildActivity(FMListenBookshelfActivity.class, new Intent()).setup().get();
        // A new shelf shows the bottom player from the saved last play: book name and track name
        // joined, track 2 because loop-all moved on.
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.bottomPlayerCom).getVisibility());
        assertEquals("安徒生童话" + NAMES[1], text(shelf.findViewById(R.id.playingBookTextView)));
        // A fresh service takes the command the shelf's button starts, and playback resumes at
        // index 1.
        service = Robolectric.buildService(FMListenPlayerService.class).create().get();
        shelf.findViewById(R.id.playingBookButton).performClick();
        deliver();
        assertEquals(1, FMListenPlayManager.getInstance().playIndex);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        service.onDestroy();
    }

    /** The cover of the shelf's book at that index, two a row. */
    private static View cover(ListView list, int index) {
        // Row is index / 2 and the side is index % 2: index 1 is row 0's right cover, index 2 is
        // row 1's left cover.
        View row = list.getAdapter().getView(index / 2, null, list);
        return row.findViewById(index % 2 == 0 ? R.id.book0ImageView : R.id.book1ImageView);
    }
}
