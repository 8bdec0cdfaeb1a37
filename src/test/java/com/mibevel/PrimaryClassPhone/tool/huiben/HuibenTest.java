/*
 * Robolectric tests that drive the picture-book screens against an AppServer started once for the
 * whole class. The screens covered are the catalogue tiles, a series page with login-gated
 * download and delete, the audio player that turns pages by time, and the momo list. Each test
 * opens a screen with Robolectric and then polls with waitFor. Polling sleeps in real time so
 * background loads can run, and idles the main looper so their posted results reach the views.
 * MyApplication.isInitialized and DownloadQueue are static state shared across tests, so both are
 * put back after every test.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.utils.StorageUtils;
import com.utils.ZipUtil;
import com.view.MyViewPager;

import app.book.Book;
import server.AppServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HuibenTest {

    /**
     * One server serves every test in the class; it is started before the first test and stopped
     * after the last.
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

    @After
    public void reset() {
        // The download test sets this flag to get past the register screen, so it is cleared here
        // and the next test starts from the logged-out path.
        MyApplication.isInitialized = false;
        // The download test queues a book, so the queue is reset here as well to keep that state
        // out of later tests.
        DownloadQueue.reset();
    }

    private static void idle() {
        // Advances the main looper's clock by 20 ms and runs whatever becomes due in that window.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 160 rounds of a 50 ms real sleep plus an idle, about 8 s in all. The sleep lets
        // network threads progress, and the idle delivers what they post back.
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a condition that never came true fails the test
        // here rather than being silently ignored.
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so the views exist and any
        // load started there is under way when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView loadedList(Activity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.listView);
        // Also stops waiting once the screen is finishing, so a failed load ends the wait early;
        // the caller then decides which outcome it expected.
        waitFor(() -> list.getAdapter() != null || screen.isFinishing());
        return list;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void eachTileOpensItsOwnCatalogueAndACoverOpensTheSeries() throws Exception {
        // The huiben catalogue has one row. Tapping its right tile (book1) starts the series page
        // for the second book, hb2, and that page then lists one row.
        HuibenCatelogActivity huiben = open(HuibenCatelogActivity.class,
                new Intent().putExtra("fileName", "huiben/catelog.xml").putExtra("title", "绘读绘写"));
        ListView list = loadedList(huiben);
        assertEquals("绘读绘写", text(huiben.findViewById(R.id.head_title)));
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.book1ImageView).performClick();
        Intent series = shadowOf(huiben).getNextStartedActivity();
        assertEquals(HuibenActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("hb2", series.getStringExtra("bookid"));
        assertEquals("好习惯绘本", series.getStringExtra("huibenName"));
        assertEquals(1, loadedList(open(HuibenActivity.class, series)).getAdapter().getCount());

        HuibenCatelogActivity guoxue = open(HuibenCatelogActivity.class,
                new Intent().putExtra("fileName", "guoxue/catelog.xml").putExtra("title", "国学传统"));
        list = loadedList(guoxue);
        assertEquals("国学传统", text(guoxue.findViewById(R.id.head_title)));
        View row = list.getAdapter().getView(0, null, list);
        // The guoxue catalogue holds a single book, so the right tile of row 0 has nothing to show
        // and is hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book1ImageView).getVisibility());
        row.findViewById(R.id.book0ImageView).performClick();
        series = shadowOf(guoxue).getNextStartedActivity();
        assertEquals("gx1", series.getStringExtra("bookid"));
        assertEquals(1, loadedList(open(HuibenActivity.class, series)).getAdapter().getCount());

        // A catalogue the server doesn't have closes the screen.
        HuibenCatelogActivity missing = open(HuibenCatelogActivity.class,
                new Intent().putExtra("fileName", "none/catelog.xml").putExtra("title", "无"));
        waitFor(missing::isFinishing);
    }

    @Test
    public void aSeriesBookDownloadsWhenLoggedInOpensThePlayerAndIsDeleted() throws Exception {
        // The application object records the services that clicks start, which the download steps
        // below inspect.
        Application app = RuntimeEnvironment.getApplication();
        HuibenActivity page = open(HuibenActivity.class,
                new Intent().putExtra("bookid", "hb1").putExtra("huibenName", "小熊绘本"));
        ListView list = loadedList(page);
        assertEquals("小熊绘本", text(page.findViewById(R.id.head_title)));
        View row = list.getAdapter().getView(0, null, list);
        // Book 0 of series hb1 is available, so its label invites playing.
        assertEquals("点击播放", text(row.findViewById(R.id.downloadStatus0Label)));
        // The second book is not open yet: nothing to download, a tap says so.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.startDownload1Button).getVisibility());
        row.findViewById(R.id.book1ImageView).performClick();
        assertEquals("暂未开通，再等等吧！", ShadowToast.getTextOfLatestToast());

        // Not logged in: the register screen, no download.
        row.findViewById(R.id.startDownload0Button).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The tap started no download service.
        assertNull(shadowOf(app).getNextStartedService());

        // With the flag set, the same tap starts the download service. The test builds that
        // service from the recorded intent and only creates it; the download then runs until the
        // book's tag turns 1.
        MyApplication.isInitialized = true;
        row.findViewById(R.id.startDownload0Button).performClick();
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create();
        Book book = (Book) ((BookShelfAdapter) list.getAdapter()).getItem(0);
        // Downloads land under the storage root in a folder named after the book id.
        File dir = new File(StorageUtils.getStorageRoot(), "p101");
        waitFor(() -> book.getDownloadTag() == 1);
        assertTrue(new File(dir, "audio.mp3").exists());
        assertTrue(new File(dir, "page3.jpg").exists());
        // Passing the old row back as convertView rebinds it, so the label now reflects the
        // finished download.
        assertEquals("已下载", text(list.getAdapter().getView(0, row, list).findViewById(R.id.downloadStatus0Label)));

        list.getAdapter().getView(0, row, list).findViewById(R.id.book0ImageView).performClick();
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(HuibenAudioPlayer.class.getName(), player.getComponent().getClassName());
        // The started player receives the whole Book as a serializable extra.
        assertEquals("p101", ((Book) player.getSerializableExtra("book")).getBookId());

        // A long press asks for confirmation; confirming removes the book's folder and sets its
        // tag back to 0.
        row.findViewById(R.id.book0ImageView).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posts before the folder and tag are checked.
        idle();
        assertFalse(dir.exists());
        assertEquals(0, book.getDownloadTag());
    }

    @Test
    public void aPictureBookTurnsItsPagesAtTheLrcTimes() throws Exception {
        // Unpacks the book archive from the server's data folder into the directory the player
        // reads for book p101.
        String dir = StorageUtils.getRootDir() + "/p101";
        ZipUtil.extractZipApache(new File(server.getDataDir(), "files/ebook/p101.zip").getPath(), dir);
        // Registers a 12 s duration with no preparation delay for the audio file, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/audio.mp3"), new ShadowMediaPlayer.MediaInfo(12000, 0));
        Book book = new Book();
        book.setBookId("p101");
        book.setBookName("小熊过生日");
        ActivityController<HuibenAudioPlayer> screen = Robolectric.buildActivity(HuibenAudioPlayer.class, new Intent().putExtra("book", book)).setup();
        HuibenAudioPlayer player = screen.get();
        MyViewPager pager = player.findViewById(R.id.pptViewPaper);
        // The player keeps its MediaPlayer in a private field, which is read here through
        // reflection.
        MediaPlayer audio = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals("小熊过生日", text(player.findViewById(R.id.titleTextView)));
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(audio.isPlaying());

        // At 5 s the audio is in the second page's span [4 s, 8 s): the next tick turns the page.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        turnedTo(player, 1);

        // Next and previous turn the page and move the audio to its start.
        player.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 8000 ms is the start of page 2. With the 4 s spans given above, page 1 begins at 4000
        // and page 2 at 8000.
        assertEquals(8000, audio.getCurrentPosition());
        turnedTo(player, 2);
        player.findViewById(R.id.previousButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, audio.getCurrentPosition());
        turnedTo(player, 1);

        // The seek bar moves the audio.
        SeekBar seekBar = player.findViewById(R.id.trackSeekBar);
        // setProgress alone does not count as a user drag. The listener's stop-tracking callback
        // is invoked by hand, as it would be when a finger lifts, and the player seeks to 10000.
        seekBar.setProgress(10000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, audio.getCurrentPosition());

        // Unplugging the headset pauses.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0), "primaryclass.permission.privatepermission");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isPlaying());

        // Leaving keeps the page; the book opens there again.
        player.findViewById(R.id.backButton).performClick();
        // The activity is run down to destroy, where the current page (1) is stored. Reopening the
        // same book then seeks to page 1's start, 4000 ms.
        screen.pause().stop().destroy();
        assertEquals(1, AppConfig.getInstance().getPage("p101"));
        HuibenAudioPlayer again = open(HuibenAudioPlayer.class, new Intent().putExtra("book", book));
        assertEquals(4000, ((MediaPlayer) ReflectionHelpers.getField(again, "mediaPlayer")).getCurrentPosition());
    }

    @Test
    public void audioPastTheLastTimeMarkKeepsTheLastPage() throws Exception {
        // The same archive is unpacked under its own id, p103. The audio is registered as 20 s, so
        // playback runs past the 12 s last mark.
        String dir = StorageUtils.getRootDir() + "/p103";
        ZipUtil.extractZipApache(new File(server.getDataDir(), "files/ebook/p101.zip").getPath(), dir);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/audio.mp3"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        Book book = new Book();
        book.setBookId("p103");
        book.setBookName("小熊过生日");
        HuibenAudioPlayer player = open(HuibenAudioPlayer.class, new Intent().putExtra("book", book));
        // At 9 s the audio is inside the last page's span, which starts at 8 s.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        turnedTo(player, 2);

        // The audio runs on past the last mark (12 s): the last page stays up over the next ticks.
        MediaPlayer audio = ReflectionHelpers.getField(player, "mediaPlayer");
        // Moves the clock to 13 s. The 70 rounds that follow, about 3.5 s of real time, give the
        // position ticks time to fire past the end of the mark table.
        ShadowLooper.idleMainLooper(13000 - audio.getCurrentPosition(), TimeUnit.MILLISECONDS);
        for (int i = 0; i < 70; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, ((MyViewPager) player.findViewById(R.id.pptViewPaper)).getCurrentItem());
    }

    @Test
    public void leavingABookWithAnEmptyFolderClosesThePlayer() throws Exception {
        // The folder exists but holds no audio or pages; the back button must still finish the
        // screen.
        new File(StorageUtils.getRootDir(), "p104").mkdirs();
        Book book = new Book();
        book.setBookId("p104");
        book.setBookName("空书");
        HuibenAudioPlayer player = open(HuibenAudioPlayer.class, new Intent().putExtra("book", book));
        player.findViewById(R.id.backButton).performClick();
        assertTrue(player.isFinishing());
    }

    /** Waits for the pager to settle on page; the test draws no frames, so it scrolls the pager on. */
    private static void turnedTo(HuibenAudioPlayer player, int page) throws InterruptedException {
        MyViewPager pager = player.findViewById(R.id.pptViewPaper);
        waitFor(() -> {
            // Scrolling is driven by hand because no frames are drawn.
            pager.computeScroll();
            // pageChanging is the player's private flag for a turn in progress; the page counts as
            // settled only once it is false.
            return pager.getCurrentItem() == page && !(boolean) ReflectionHelpers.getField(player, "pageChanging");
        });
    }

    @Test
    public void momoListsItsBooksAndATapOpensThePage() throws Exception {
        // The momo list has two books. Tapping row 1 starts H5Activity with that book's name as
        // title and its page address as url.
        HuibenMomoActivity momo = open(HuibenMomoActivity.class,
                new Intent().putExtra("huibenName", "陌陌童年").putExtra("bookid", "momo"));
        ListView list = loadedList(momo);
        assertEquals("陌陌童年", text(momo.findViewById(R.id.head_title)));
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("陌陌去公园", text(row.findViewById(R.id.bookNameText)));
        row.performClick();
        Intent page = shadowOf(momo).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("陌陌去公园", page.getStringExtra("title"));
        assertEquals("http://d.learnhub.example/ebook/momo/m2.html", page.getStringExtra("url"));

        // No huibenName extra is given, and the server has nothing for bookid "none", so the
        // screen closes.
        HuibenMomoActivity missing = open(HuibenMomoActivity.class, new Intent().putExtra("bookid", "none"));
        waitFor(missing::isFinishing);
    }
}
