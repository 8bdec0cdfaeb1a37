/*
 * Runs the app from its launcher against a server that is started once for the whole class. The
 * tests cover book opening, downloads, the live class, the free-study limit, purchases, feedback,
 * licensing, the tool tiles and the banners. Before each test the app is listed as licensed, the
 * static start-up flags are cleared and an LTE connection is set; after each test the download
 * queue is reset and the license is removed. start() counts the request queue's queued and
 * finished events so that settle() can wait for every answer, and book() finds a shelf entry by
 * its title inside the list's adapter. Most checks read the next started activity off the
 * application's shadow and compare its class and extras.
 */
package com.mibevel.PrimaryClassPhone.bookself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.android.volley.RequestQueue;
import com.base.BaseApplication;
import com.base.PreferenceUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.book.english.EnglishActivity;
import com.mibevel.PrimaryClassPhone.book.yuwen.YuWenActivity;
import com.mibevel.PrimaryClassPhone.goods.GoodsDetailActivity;
import com.mibevel.PrimaryClassPhone.goods.GoodsStoreActivity;
import com.mibevel.PrimaryClassPhone.login.LoginActivity;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.main.ui.MainActivity;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;
import com.mibevel.PrimaryClassPhone.room.ui.RoomActivity;
import com.mibevel.PrimaryClassPhone.test.ui.TestChapterActivity;
import com.mibevel.PrimaryClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.mibevel.PrimaryClassPhone.tool.ebook.EBookActivity;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.mibevel.PrimaryClassPhone.tool.huiben.HuibenCatelogActivity;
import com.mibevel.PrimaryClassPhone.tool.huiben.HuibenMomoActivity;
import com.mibevel.PrimaryClassPhone.tool.selnonex.ui.SelnonexListActivity;
import com.mibevel.PrimaryClassPhone.tool.tingxie.TingxieEditionActivity;
import com.mibevel.PrimaryClassPhone.tool.video.CartoonCatelogActivity;
import com.mibevel.PrimaryClassPhone.tool.video.VideoCatelogActivity;
import com.mibevel.PrimaryClassPhone.user.UserNickAvatarActivity;
import com.mibevel.PrimaryClassPhone.user.WeiDianActivity;
import com.mibevel.PrimaryClassPhone.vod.VODChapterActivity;
import com.utils.DateUtils;
import com.utils.StorageUtils;

import app.book.Book;
import app.database.BookDatabaseHelper;
import crypto.Crypto;
import data.UserDao;
import data.UserProfile;
import server.AppServer;
import server.GoodsEndpoints;
import server.ShelfEndpoints;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    /**
     * Titles exactly as shown on the shelf; book() compares them with each slot's title label
     * using equals, so any change of spelling or brackets makes book() return null.
     */
    public static final String MATHS = "人教版数学练习【一年级上册】", VIDEO = "数学同步视频课【五年级上册】",
            ENGLISH = "人教版英语【三年级上册】", CHINESE = "人教版语文【一年级上册】", LIVE = "直播讲座：怎样读绘本";

    /**
     * Shared by every test in the class, set in startServer() and stopped in stopServer().
     */
    private static AppServer server;
    /**
     * Counters fed by the request listener that start() registers and read by settle(); start()
     * zeroes both before the new activity is built.
     */
    private static final AtomicInteger queued = new AtomicInteger(), finished = new AtomicInteger();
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
    public void loggedOut() {
        // With the app's name in LICENSED the start-up license check passes; the unlicensed test
        // removes it again before starting.
        ShelfEndpoints.LICENSED.add("primaryclass");
        // These static flags keep their values from one test to the next unless they are cleared
        // here.
        MyApplication.isInitialized = false;
        BookDownloadService.messageHandled = false;
        BookDatabaseHelper.getInstance().closeDatabase(); // a fresh database for this test's app
        // LTE on a mobile network is the default connection; the banner test switches to wifi and
        // the store check sets no network at all.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    }

    /** The active network (Robolectric's own is a 2G one, on which the shelf fetches nothing). */
    public static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected, available NetworkInfo of the given type and subtype and makes it the
        // active network, so the app's own connectivity checks see it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // Clearing the queue keeps a download started in one test from affecting the next.
        DownloadQueue.reset();
        ShelfEndpoints.LICENSED.remove("primaryclass");
    }

    /**
     * Polls at most 200 times, 50 ms apart (about ten seconds), and runs the main looper after
     * each sleep so that callbacks posted from worker threads are delivered. When time runs out it
     * returns without failing, so the caller's next assertion reports the failure.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app from its launcher and waits until its requests are answered. */
    public static MainActivity start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        queued.set(0);
        finished.set(0);
        // Each request adds one to queued when it enters the queue and one to finished when it
        // ends, so the two counts match only when nothing is in flight.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.incrementAndGet();
            }
        });
        // The package manager's launch intent becomes the activity's intent, as when the app is
        // started from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // settle() lets the shelf, license and other start-up requests finish before the caller
        // reads any views.
        settle();
        return main;
    }

    public static void settle() throws InterruptedException {
        // Done once finished has caught up with queued; if nothing was queued, 0 <= 0 holds and
        // the wait ends at once.
        waitFor(() -> queued.get() <= finished.get());
    }

    /** A logged-in user (the USER row and the prefs the login writes). */
    public static void login(String uid, String nickname) {
        // The mobile number is 1380000 followed by the uid, so uid "88" gives 138000088, which is
        // also stored as the username.
        UserProfile profile = new UserProfile();
        profile.setUid(uid);
        profile.setMobile("1380000" + uid);
        profile.setNickname(nickname);
        UserDao.saveUser(profile);
        PreferenceUtil.getInstance().putString("uid", uid);
        PreferenceUtil.getInstance().putString("username", profile.getMobile());
        PreferenceUtil.getInstance().putString("nickname", nickname);
    }

    /**
     * Each shelf row holds two books. For each slot the ids are, in order, title, cover, status,
     * download button and flag label, so index 0 is the title and book()'s part picks one of the
     * others.
     */
    private static final int[][] SLOTS = {
            {R.id.book0TitleLabel, R.id.book0ImageView, R.id.downloadStatus0Label, R.id.startDownload0Button, R.id.sample0Label},
            {R.id.book1TitleLabel, R.id.book1ImageView, R.id.downloadStatus1Label, R.id.startDownload1Button, R.id.sample1Label}};

    /** The view of the shelf's book of that name: 1 cover, 2 status, 3 download button, 4 flag label. */
    public static View book(MainActivity main, String name, int part) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        // A missing adapter means the shelf has not been built yet, which is reported as null, the
        // same as an unknown title.
        if (list.getAdapter() == null) {
            return null;
        }
        // The list carries header views, so its adapter wraps the one that holds the books, and
        // rows are counted on that inner adapter.
        android.widget.ListAdapter books = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int row = 0; row < books.getCount(); row++) {
            // Each row is built anew by the adapter with no recycled view, so it reflects the
            // adapter's current data and not what is on screen.
            View view = books.getView(row, null, list);
            for (int[] slot : SLOTS) {
                // A slot whose title label is not visible is skipped even when its text would
                // match.
                if (view.findViewById(slot[0]).getVisibility() == View.VISIBLE
                        && name.equals(((TextView) view.findViewById(slot[0])).getText().toString())) {
                    return view.findViewById(slot[part]);
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Takes the next started activity off the application's shadow, so each intent is seen only
     * once; null means nothing was started since the last call.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpens(Intent intent, Class<?> screen) {
        // The screen's simple name is the failure message when no activity was started.
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void eachSubjectOpensItsScreenWithTheBook() throws Exception {
        MainActivity main = start();
        // The cover image arrives after the shelf is built, so the test polls until the English
        // cover has a drawable.
        waitFor(() -> ((ImageView) book(main, ENGLISH, 1)).getDrawable() != null);
        assertNotNull(((ImageView) book(main, ENGLISH, 1)).getDrawable()); // its cover
        assertNull(book(main, "北师大版数学练习【一年级上册】", 1)); // another edition than the user's
        assertNull(book(main, "人教版语文【三年级上册】", 1)); // for buyers only

        book(main, MATHS, 1).performClick();
        // A maths cover opens the test chapters with book 3101 in the "book" extra.
        Intent test = next();
        assertOpens(test, TestChapterActivity.class);
        assertEquals("3101", ((Book) test.getSerializableExtra("book")).getBookId());
        book(main, VIDEO, 1).performClick();
        assertOpens(next(), VODChapterActivity.class);
        book(main, ENGLISH, 1).performClick();
        assertEquals("3305", ((Book) next().getSerializableExtra("book")).getBookId());
        // The Chinese reader needs its zip downloaded first.
        book(main, CHINESE, 1).performClick();
        // The Chinese book's click starts nothing and shows the long-press toast instead.
        assertNull(next());
        assertEquals("无法打开，请长按封面", ShadowToast.getTextOfLatestToast());
        // A live lecture wants a logged-in user.
        book(main, LIVE, 1).performClick();
        assertOpens(next(), LoginActivity.class);
    }

    @Test
    public void aLiveLectureOpensTheComingLiveClass() throws Exception {
        // The request is signed: pkey is the hash of the parameters joined in the order they are
        // sent, plus a fixed suffix, so the time and start values hashed here must be exactly
        // those placed in the URL. The start time is five minutes ahead, which makes this the
        // coming class.
        String time = DateUtils.formatFullDateTime(new Date());
        String start = DateUtils.formatFullDateTime(new Date(System.currentTimeMillis() + 5 * 60000));
        String pkey = Crypto.hash("g1" + "t1" + "阅读课" + "86" + start + "50" + time + "primaryclass-sign");
        try (InputStream in = new URL("http://api.shelfapp.example/room/CreateRoom?groupId=g1&teacherId=t1&name="
                + URLEncoder.encode("阅读课", "UTF-8") + "&countryCode=86&startTime=" + URLEncoder.encode(start, "UTF-8")
                + "&maxMembers=50&time=" + URLEncoder.encode(time, "UTF-8") + "&pkey=" + pkey).openStream()) {
            // A successful CreateRoom answer contains the quoted code "200".
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"200\""));
        }
        login("88", "小明");
        MainActivity main = start();
        // The lecture opens for a logged-in user, and the click sends further requests, so the
        // test settles again before reading the started activity.
        book(main, LIVE, 1).performClick();
        settle();
        Intent room = next();
        assertOpens(room, RoomActivity.class);
        // The room extra carries the class created above, and the book extra carries the lecture's
        // id 3401.
        assertEquals("阅读课", ((com.mibevel.PrimaryClassPhone.model.room.Room) room.getSerializableExtra("room")).getTitle());
        assertEquals("3401", ((Book) room.getSerializableExtra("book")).getBookId());
    }

    @Test
    public void aBookDownloadsWithProgressOnItsRowThenOpensAndIsDeleted() throws Exception {
        MainActivity main = start();
        assertEquals("点击下载", text(book(main, CHINESE, 2)));
        book(main, CHINESE, 3).performClick();
        // Robolectric only records a started service, so the test reads that intent and builds and
        // creates the service itself.
        settle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BookDownloadService.class.getName(), service.getComponent().getClassName());
        StringBuilder seen = new StringBuilder();
        Robolectric.buildService(BookDownloadService.class, service).create();
        // Each poll adds the status text and a bar to seen, so seen keeps every status shown;
        // polling stops once the latest is the finished status. The next assertion then proves
        // that a progress status was shown on the row along the way.
        waitFor(() -> seen.append(text(book(main, CHINESE, 2))).append('|').toString().endsWith("已下载|"));
        assertTrue(seen.toString(), seen.toString().contains("下载中 "));
        // The book is unzipped into a dot-prefixed folder named by its id under the storage root,
        // and it must contain a page folder.
        File dir = new File(StorageUtils.getRootPath(), ".3309");
        assertTrue(new File(dir, "page").isDirectory());
        // start() builds a second shelf, and it must still show the book as downloaded.
        assertEquals("已下载", text(book(start(), CHINESE, 2))); // the shelf built again, as after a restart

        book(main, CHINESE, 1).performClick();
        assertOpens(next(), YuWenActivity.class);

        // A long press asks whether to delete the book; confirming removes the folder and resets
        // the status both on this shelf and on a newly built one.
        book(main, CHINESE, 1).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除后重新下载，不需要重新购买！", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm button posted before the folder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dir.exists());
        assertEquals("点击下载", text(book(main, CHINESE, 2)));
        assertEquals("点击下载", text(book(start(), CHINESE, 2)));
    }

    @Test
    public void anUnregisteredUserStudiesFiveTimesThenMustRegister() throws Exception {
        // Starting from 4 free studies, one more open takes the count to 5, and the open after
        // that goes to registration instead.
        PreferenceUtil.getInstance().putInt("freeStudyCount", 4);
        MainActivity main = start();
        book(main, MATHS, 1).performClick();
        assertOpens(next(), TestChapterActivity.class);
        assertEquals(5, PreferenceUtil.getInstance().getInt("freeStudyCount"));
        book(main, MATHS, 1).performClick();
        assertOpens(next(), RegisterActivity.class);
        assertEquals("请先注册", ShadowToast.getTextOfLatestToast());
        // The registration screen was the only activity started by the last click.
        assertNull(next());
    }

    @Test
    public void boughtGoodsAreTheUsersOwnBooks() throws Exception {
        login("77", "小红");
        // The server records goods 111 as paid by user 77, so the shelf built by start() shows
        // that book as bought.
        GoodsEndpoints.markPaid("77", "111");
        MainActivity main = start();
        assertTrue(MyApplication.isInitialized);
        // Part 4 is the flag label, which reads bought, trial or free according to the book's
        // state for this user.
        assertEquals("已购买", text(book(main, "人教版语文【三年级上册】", 4)));
        assertEquals("试用", text(book(main, ENGLISH, 4)));
        assertEquals("免费", text(book(main, CHINESE, 4)));
    }

    /** The feedback service with two unread replies, told on the calling thread, as the stand-in tells its 0. */
    @Implements(FeedbackAPI.class)
    public static class TwoUnreadFeedback {
        /**
         * Robolectric calls this in place of the library's static method, and the callback answers
         * at once on the calling thread, so the dialog exists as soon as start() returns.
         */
        @Implementation
        protected static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
            callback.onSuccess(2);
        }
    }

    @Test
    @Config(shadows = TwoUnreadFeedback.class, instrumentedPackages = "com.alibaba.sdk.android.feedback")
    public void unreadFeedbackIsToldInADialog() throws Exception {
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有2条未读消息，点击右上角红点查看", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anUnlicensedAppIsToldToInstallTheGenuineOneAndCloses() throws Exception {
        // With the app left out of LICENSED, the license check fails; the toast shows at once, and
        // the activity finishes only after a delay.
        ShelfEndpoints.LICENSED.remove("primaryclass");
        MainActivity main = start();
        assertEquals("请安装正版软件", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Eight seconds of looper time is enough for the delayed finish to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theToolAndAudioTilesOpenTheirScreensWithTheirExtras() throws Exception {
        MainActivity main = start();
        // The tool text switches the screen to the tool grid, whose tiles are checked in order
        // against toolScreens.
        main.findViewById(R.id.toolText).performClick();
        GridView tools = (GridView) main.findViewById(R.id.toolGridView);
        Class<?>[] toolScreens = {H5Activity.class, ChineseCidianActivity.class, TingxieEditionActivity.class,
                SelnonexListActivity.class, H5Activity.class, H5Activity.class};
        for (int i = 0; i < toolScreens.length; i++) {
            // A null view is passed, and position and id are both i, which is all the click
            // listener is given to work with.
            tools.performItemClick(null, i, i);
            Intent intent = next();
            assertOpens(intent, toolScreens[i]);
            if (toolScreens[i] == H5Activity.class) {
                // Each web-page tile's URL is fetched, and it must answer with HTTP 200.
                assertEquals(200, ((HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection()).getResponseCode());
            }
            // The fifth tool tile carries a fixed page address rather than one built from the
            // server's data.
            if (i == 4) {
                assertEquals("http://wap.shelfapp.example/phonetic_abc", intent.getStringExtra("url"));
            }
        }
        main.findViewById(R.id.audioText).performClick();
        GridView audio = (GridView) main.findViewById(R.id.audioGridView);
        assertEquals(View.VISIBLE, audio.getVisibility());
        Class<?>[] audioScreens = {HuibenCatelogActivity.class, HuibenMomoActivity.class, HuibenCatelogActivity.class,
                EBookActivity.class, VideoCatelogActivity.class, CartoonCatelogActivity.class, WeiDianActivity.class};
        for (int i = 0; i < audioScreens.length; i++) {
            audio.performItemClick(null, i, i);
            Intent intent = next();
            assertOpens(intent, audioScreens[i]);
            // The third audio tile reuses the picture-book catalog screen, but with its own
            // catalog file.
            if (i == 2) {
                assertEquals("guoxue/catelog.xml", intent.getStringExtra("fileName"));
            }
        }
    }

    @Test
    public void theHeaderOpensTheNicknameScreenOnceAndTheStoreOnlyOnline() throws Exception {
        // An empty nickname is what makes the left header open the nickname and avatar screen.
        login("66", "");
        MainActivity main = start();
        main.findViewById(R.id.head_left).performClick();
        assertOpens(next(), UserNickAvatarActivity.class);
        main.findViewById(R.id.head_right).performClick();
        assertOpens(next(), GoodsStoreActivity.class);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the store button starts nothing and shows the connect-to-network
        // toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.head_right).performClick();
        assertNull(next());
        assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onWifiTheBannersOpenGoodsAWebPageOrTheStore() throws Exception {
        // A wifi connection makes the top banner view visible.
        network(ConnectivityManager.TYPE_WIFI, 0);
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.topControlView).getVisibility());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPaper);
        assertEquals(3, pager.getAdapter().getCount());
        // Moving to the middle page without animation and idling 100 ms lets the pager lay out
        // both neighbours, so all three banner pages become children in order: goods, web page,
        // store.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, pager.getChildCount());
        pager.getChildAt(0).performClick();
        Intent goods = next();
        assertOpens(goods, GoodsDetailActivity.class);
        assertEquals("105", goods.getStringExtra("goodsID"));
        pager.getChildAt(1).performClick();
        Intent web = next();
        assertOpens(web, WebViewActivity.class);
        assertEquals("http://wap.shelfapp.example/goods/desc.html", web.getStringExtra("url"));
        pager.getChildAt(2).performClick();
        assertOpens(next(), GoodsStoreActivity.class);
        // The store banner also saves the subject and edition ids in the preferences before
        // opening the store.
        assertEquals("3", PreferenceUtil.getInstance().getString("subjectID"));
        assertEquals("1", PreferenceUtil.getInstance().getString("editionID"));
    }
}
