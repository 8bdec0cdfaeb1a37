/*
 * Drives the exercise screens under Robolectric against the AppServer that is started once for the
 * class and stopped after it. Before each test, logIn signs in as uid u1 on Wi-Fi. close then
 * undoes the shared AppConfig values, the static initialized flag and the book database, so each
 * test starts from the same state. Fetches and uploads finish off the main thread, so waitFor
 * keeps idling the main looper until a condition holds, and network switches the connection type
 * the screens see. The tests follow the chapter list, answering and scoring a chapter, the result
 * report with its pending answers, and the question picture.
 */
package com.mibevel.PrimaryClassPhone.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.cache.ApiCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.book.Book;
import app.book.BookDao;
import app.database.BookDatabaseHelper;
import app.study.ChapterDao;
import app.study.ChapterProgress;
import app.study.ChapterRecord;
import app.study.UserHistory;
import app.study.UserHistoryDao;
import data.UserStudyHistoryDao;
import exam.CatalogRequest;
import exam.ExamListRequest;
import okhttp3.OkHttpClient;
import okhttp3.Request;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.AppServer;

/** The exercise screens against the server stand-in: chapters, answering, results, picture. */
@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {

    /**
     * Static and shared by every test; startServer runs before the first test and stopServer after
     * the last.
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

    @Before
    public void logIn() {
        // u1 is the user the tests store answers and study history for. The username is the same
        // number the catalog requests pass in later.
        AppConfig.getInstance().putString("uid", "u1");
        AppConfig.getInstance().putString("username", "13800000001");
        // The flag is static, so it is set here and cleared in close to keep one test's value out
        // of the next.
        MyApplication.isInitialized = true;
        // Every test starts on Wi-Fi; resultsOpenQuestionsAndKeepUnsentAnswersPending switches to
        // mobile data to keep answers from being sent.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void close() {
        // AppConfig keeps one store across tests: log out and put back the sign changed below.
        AppConfig.getInstance().putString("uid", "");
        AppConfig.getInstance().putString("username", "");
        // Restored from the app's resources because
        // resultsOpenQuestionsAndKeepUnsentAnswersPending stores a wrong sign to have its upload
        // refused.
        AppConfig.getInstance().putString("sign", RuntimeEnvironment.getApplication().getString(R.string.request_sign));
        MyApplication.isInitialized = false;
        // Closes the shared database helper so the next test's screens open it again.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Checks done, then idles the main looper so posted callbacks and delivered results run, then
     * sleeps 20 ms to let background threads progress. The test fails with "timed out" once 10000
     * ms pass with done still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Makes the given ConnectivityManager type the active, connected network, so code checking for
     * Wi-Fi sees exactly TYPE_WIFI or TYPE_MOBILE as set here.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds the section that TestActivity and TestResultActivity receive as chapterSection: book
     * 3101, edition 1 and the given catalog number, such as 010101.
     */
    private static ChapterRecord section(String catalog) {
        ChapterRecord record = new ChapterRecord();
        record.setBookId("3101");
        record.setEditionId("1");
        record.setCatalog(catalog);
        record.setSectionName("上、下、前、后");
        return record;
    }

    @Test
    public void chaptersAreGroupedWithMarksAndOpenTheTest() throws Exception {
        // A stored row for catalog 019901 that the server's catalog must replace. The empty update
        // stamp beside it must be refreshed by the fetch, as the isStale check afterwards
        // confirms.
        ChapterProgress stale = new ChapterProgress();
        stale.setBookId("3101");
        stale.setEditionId("1");
        stale.setCatalog("019901");
        ChapterDao.save(stale);
        AppConfig.getInstance().putString("user_exam_chapter_update3101", "");
        // One saved answer in section 010101 with result 1; it makes that section show as
        // completed in the list.
        UserHistoryDao.saveAnswer("u1", "3101", "q101", "010101", 1);
        Book book = new Book();
        book.setBookId("3101");
        book.setBookName("数学同步练习 一年级上册");
        book.setEditionId(1);

        // setup takes the activity through create, start and resume, but the catalog arrives from
        // another thread, hence the wait for an adapter.
        TestChapterActivity screen = Robolectric.buildActivity(TestChapterActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.chapterListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // The server's catalog replaced the stale row and was grouped by catalog digits 3-4.
        assertEquals(3, ChapterDao.listByBookId("3101").size());
        assertFalse(ApiCache.isStale(1, "user_exam_chapter_update3101"));
        // The three rows are 010101, 010102 and 010201. Digits 3-4 put the first two in group 0
        // and 010201 in group 1, giving 2 groups with 2 children in the first.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        ChapterRecord done = (ChapterRecord) list.getExpandableListAdapter().getChild(0, 0);
        assertTrue(done.isCompleted());
        assertFalse(((ChapterRecord) list.getExpandableListAdapter().getChild(0, 1)).isCompleted());
        // No study record has been saved for this book, so there is nothing to continue and the
        // button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.continueButton).getVisibility());

        // With both groups expanded, flat position 0 is group 0's header, 1 and 2 its children, 3
        // group 1's header and 4 its only child, section 010201.
        list.performItemClick(null, 4, 4);
        Intent test = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("010201", ((ChapterRecord) test.getSerializableExtra("chapterSection")).getCatalog());

        // Opened again with a study record and a fresh cache: local rows and "继续做题".
        UserStudyHistoryDao.saveStudyHistory("u1", "3101", "010102");
        // The update stamp is fresh now, so this screen builds its groups from the stored rows
        // with no wait. The study record at 010102 makes the continue button open that section.
        screen = Robolectric.buildActivity(TestChapterActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        assertEquals(2, ((ExpandableListView) screen.findViewById(R.id.chapterListView))
                .getExpandableListAdapter().getGroupCount());
        screen.findViewById(R.id.continueButton).performClick();
        test = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("010102", ((ChapterRecord) test.getSerializableExtra("chapterSection")).getCatalog());
    }

    @Test
    public void aBookTheServerHasNoCatalogForShowsItsStoredChapters() throws Exception {
        // The server has no catalog for book 3999, but the screen must still fill its list from
        // this stored row and close its loading dialog.
        ChapterProgress stored = new ChapterProgress();
        stored.setBookId("3999");
        stored.setEditionId("1");
        stored.setCatalog("010101");
        ChapterDao.save(stored);
        Book book = new Book();
        book.setBookId("3999");
        book.setEditionId(1);
        TestChapterActivity screen = Robolectric.buildActivity(TestChapterActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.chapterListView);
        waitFor(() -> list.getExpandableListAdapter() != null); // the server answered 404 "暂未开通"
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Finds the ViewPager child whose tag is the Integer page index. Returns null while that page
     * is not built, which the waitFor calls use to wait for it.
     */
    private static View page(ViewPager pager, int index) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aChapterIsAnsweredScoredAndSent() throws Exception {
        Book book = new Book(); // as the practice list keeps it: the upload names its edition
        book.setBookId("3101");
        book.setEditionId(1);
        BookDao.saveBook(book);
        // Section 010101 holds 3 questions, the first a choice question, as the header texts show.
        TestActivity test = Robolectric.buildActivity(TestActivity.class,
                new Intent().putExtra("chapterSection", section("010101"))).setup().get();
        ViewPager pager = test.findViewById(R.id.questionContainer);
        waitFor(() -> pager.getAdapter() != null && page(pager, 0) != null);
        assertEquals("第 1 题 / 共 3 题", ((TextView) test.findViewById(R.id.questionIndexTextView)).getText().toString());
        assertEquals("选择题型", ((TextView) test.findViewById(R.id.questionTypeNameTextView)).getText().toString());

        int[] choices = {1, 0, 0}; // B right, A wrong, √ right
        for (int i = 0; i < choices.length; i++) {
            int index = i;
            // Each answer schedules an automatic advance; the 3 seconds idled at the end of the
            // round let it run. The loop then waits for page i to be current and built before
            // clicking.
            waitFor(() -> pager.getCurrentItem() == index && page(pager, index) != null);
            ListView options = page(pager, i).findViewById(R.id.optionListView);
            options.performItemClick(null, choices[i], choices[i]);
            assertEquals(View.VISIBLE, test.findViewById(R.id.resultView).getVisibility());
            // The second answer is wrong, so the feedback names the right option.
            if (i == 1) {
                assertEquals("【答案】 B", ((TextView) test.findViewById(R.id.resultTextView)).getText().toString());
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        }
        // Three rounds of idleFor(3 s) move the looper clock 9 seconds, so a timer driven by it
        // records at least 8.
        assertTrue(test.isFinishing());
        Intent result = Shadows.shadowOf(test).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getIntExtra("useTime", 0) >= 8); // the timer ran while answering

        TestResultActivity report = Robolectric.buildActivity(TestResultActivity.class, result).setup().get();
        // 2 right of 3 shows as 66.67 %, the ratio to two places; the server's catalog below gives
        // the same ratio as the whole number 66.
        assertEquals("2 题", ((TextView) report.findViewById(R.id.rightTextView)).getText().toString());
        assertEquals("1 题", ((TextView) report.findViewById(R.id.errorTextView)).getText().toString());
        assertEquals("66.67 %", ((TextView) report.findViewById(R.id.rateTextView)).getText().toString());
        // The answers are stored locally at once. The wait lasts until the Wi-Fi upload has
        // cleared every pending row and listPending returns null.
        assertTrue(UserHistoryDao.hasRecord("u1", "3101", "010101"));
        waitFor(() -> UserHistoryDao.listPending() == null);

        // The server kept the answers: its catalog now gives this user 2 of 3 right.
        String url = report.getString(R.string.PRODUCTION_DOMAIN_URL);
        // Reads the catalog straight from the server with the app's own request parameters, to
        // check what the upload stored rather than what the screen shows.
        CatalogRequest catalog = new CatalogRequest(url, MyApplication.getRequestParams("1"), "13800000001", "3101");
        assertEquals(66, catalog.parseCatalog(get(catalog.fetchCatalog())).get(0).getPercent());
        // 苏教版 3201's 数一数 has the same number but its own questions, and is not done.
        catalog = new CatalogRequest(url, MyApplication.getRequestParams("1"), "13800000001", "3201");
        assertEquals(0, catalog.parseCatalog(get(catalog.fetchCatalog())).get(0).getPercent());
        ExamListRequest list = new ExamListRequest(url, MyApplication.getRequestParams("1"), "13800000001", "010101", "2");
        assertEquals("数一数：★★★ 一共有几颗星？", list.parseExamList(get(list.fetchExamList())).get(0).getAnswer());
    }

    @Test
    public void theLastPageReachedBeforeTheAutoAdvanceStillShowsItsFeedback() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class,
                new Intent().putExtra("chapterSection", section("010101"))).setup().get();
        ViewPager pager = test.findViewById(R.id.questionContainer);
        waitFor(() -> pager.getAdapter() != null && page(pager, 0) != null);
        ((ListView) page(pager, 0).findViewById(R.id.optionListView)).performItemClick(null, 1, 1);
        // The first answer has scheduled an advance, but the pager is moved to the last page
        // before it runs. The answer given there must still show its result after that advance has
        // come.
        pager.setCurrentItem(2); // swiped on before the first answer's advance comes
        waitFor(() -> page(pager, 2) != null);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        ((ListView) page(pager, 2).findViewById(R.id.optionListView)).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, test.findViewById(R.id.resultView).getVisibility());
    }

    @Test
    public void theQuestionsSurviveARotation() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class,
                new Intent().putExtra("chapterSection", section("010101"))).setup();
        ViewPager pager = controller.get().findViewById(R.id.questionContainer);
        waitFor(() -> pager.getAdapter() != null && page(pager, 0) != null);
        // recreate destroys and rebuilds the activity as a rotation does. The rebuilt screen shows
        // question 1 of 3 with no new wait, so the questions carry over.
        controller.recreate();
        assertEquals("第 1 题 / 共 3 题", ((TextView) controller.get().findViewById(R.id.questionIndexTextView)).getText().toString());
    }

    /**
     * Fetches a URL synchronously on the test thread with a new OkHttpClient and returns the body
     * as text.
     */
    private static String get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /**
     * Builds one UserHistory per result, all in catalog 010101, with ids q101, q102 and so on and
     * no chosen options. answered(1, 0, 1, 1, 0) gives five questions, three of them right.
     */
    private static ArrayList<UserHistory> answered(int... results) {
        ArrayList<UserHistory> list = new ArrayList<>();
        for (int i = 0; i < results.length; i++) {
            UserHistory q = new UserHistory();
            q.setQuestionId("q10" + (i + 1));
            q.setCatalog("010101");
            q.setChoices(new ArrayList<>());
            q.setResult(results[i]);
            list.add(q);
        }
        return list;
    }

    @Test
    public void resultsOpenQuestionsAndKeepUnsentAnswersPending() throws Exception {
        // 75 seconds shows as 01:15, and 3 right of 5 as 60 %.
        Intent intent = new Intent().putExtra("chapterSection", section("010101"))
                .putExtra("questions", answered(1, 0, 1, 1, 0)).putExtra("useTime", 75);
        // Not on Wi-Fi: saved but not sent.
        network(ConnectivityManager.TYPE_MOBILE);
        TestResultActivity report = Robolectric.buildActivity(TestResultActivity.class, intent).setup().get();
        assertEquals("01:15", ((TextView) report.findViewById(R.id.usedTimeTextView)).getText().toString());
        assertEquals("60 %", ((TextView) report.findViewById(R.id.rateTextView)).getText().toString());
        // Lets the report's save run. On mobile data all 5 answers stay pending.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, UserHistoryDao.listPending().size());

        // A refused upload (bad signature) leaves them pending too.
        network(ConnectivityManager.TYPE_WIFI);
        AppConfig.getInstance().putString("sign", "wrong");
        // A second report for the same answers, now on Wi-Fi. The loop gives the refused upload
        // about one second (50 rounds of 20 ms), after which all 5 are still pending.
        Robolectric.buildActivity(TestResultActivity.class, intent).setup();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, UserHistoryDao.listPending().size());

        // Questions sit four to a row, so 5 fill 2 rows. The second row shows question 5 in slot 0
        // and hides slot 1, and tapping slot 0 opens index 4 (row 1 × 4 + slot 0) with a one-item
        // list.
        ListView grid = report.findViewById(R.id.questionListView);
        assertEquals(2, grid.getAdapter().getCount());
        ViewGroup row = (ViewGroup) grid.getAdapter().getView(1, null, grid);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.questionIndexView1).getVisibility());
        row.findViewById(R.id.questionIndexView0).performClick();
        Intent one = Shadows.shadowOf(report).getNextStartedActivity();
        assertEquals(4, one.getIntExtra("index", -1));
        assertEquals(1, ((List<?>) one.getSerializableExtra("questions")).size());

        // Analysis passes all 5 questions. Redo passes only the section, so the chapter is
        // answered afresh, and it closes the report.
        report.findViewById(R.id.questionAnalysisButton).performClick();
        assertEquals(5, ((List<?>) Shadows.shadowOf(report).getNextStartedActivity()
                .getSerializableExtra("questions")).size());
        report.findViewById(R.id.questionRedoButton).performClick();
        Intent redo = Shadows.shadowOf(report).getNextStartedActivity();
        assertNull(redo.getSerializableExtra("questions"));
        assertNotNull(redo.getSerializableExtra("chapterSection"));
        assertTrue(report.isFinishing());
    }

    @Test
    public void questionPictureOpensOnlyForAWebAddress() {
        // A full address under the IMAGE_URL resource keeps the picture open until its top view is
        // tapped; a relative path makes the screen finish at once.
        String url = RuntimeEnvironment.getApplication().getString(R.string.IMAGE_URL) + "/exam/pic.png";
        TestQuestionImageActivity picture = Robolectric.buildActivity(TestQuestionImageActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        assertFalse(picture.isFinishing());
        picture.findViewById(R.id.topView).performClick();
        assertTrue(picture.isFinishing());
        assertTrue(Robolectric.buildActivity(TestQuestionImageActivity.class,
                new Intent().putExtra("url", "exam/pic.png")).setup().get().isFinishing());
    }
}
