/*
 * Robolectric test of the practice-book shelf and its edition picker, run against an AppServer
 * shared by the class. Before each test the connectivity shadow reports a connected Wi-Fi network.
 * The test seeds a stale type-3 book in the database and leaves the edition empty. It then checks
 * that loading from the server replaces the stored rows, that tiles open the chapter screen, and
 * that picking another edition reloads the list. The shared database helper is closed after each
 * test.
 */
package com.mibevel.PrimaryClassPhone.tool.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.test.ui.TestChapterActivity;

import java.util.function.BooleanSupplier;

import app.book.Book;
import app.book.BookDao;
import app.database.BookDatabaseHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.AppServer;

/** The practice books of an edition (同步练习) from the server stand-in, and the edition picker. */
@RunWith(RobolectricTestRunner.class)
public class MathTestEditionTest {

    /**
     * Started before the first test and stopped after the last; every screen here loads its books
     * from it.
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
    public void onWifi() {
        // Sets the active network to a connected Wi-Fi network, so any connectivity check the
        // screens make finds the device online.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void close() {
        // Closes the singleton's database so no open handle carries into the next test.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows 10 s of wall-clock time, then fails with "timed out". Each round runs the
        // main-looper tasks that are due and sleeps 20 ms so background loads can finish.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void practiceBooksOfTheEditionOpenTheirChapters() throws Exception {
        // A stored type-3 book of edition 1 that the server does not list; its absence after the
        // load shows the stored rows were replaced.
        Book stale = new Book();
        stale.setBookId("3999");
        stale.setEditionId(1);
        stale.setType(3);
        BookDao.saveBook(stale);
        // An empty stored edition leaves the screen on its default edition.
        AppConfig.getInstance().putString("userEditionID", "");

        MathTestEditionActivity screen = Robolectric.buildActivity(MathTestEditionActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Edition "1" by default: the server's two books replaced the stored type-3 rows.
        assertNull(BookDao.findBook("3999"));
        ListAdapter books = list.getAdapter();
        // The two books share one row, two tiles per row. Tapping the right tile (book1) opens the
        // chapter screen for book 3101.
        assertEquals(1, books.getCount());
        View row = books.getView(0, null, list);
        row.findViewById(R.id.book1ImageView).performClick();
        Intent chapters = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TestChapterActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("3101", ((Book) chapters.getSerializableExtra("book")).getBookId());

        screen.findViewById(R.id.testTopSearchView).performClick();
        // The picker is opened by the tap and then waited for before use.
        waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup editions = popup.getContentView().findViewById(R.id.editionView);
        // Two editions are offered. Tapping child 1 picks 苏教版, and the search button closes the
        // popup and shows the choice in the tip.
        assertEquals(2, editions.getChildCount());
        editions.getChildAt(1).performClick();
        popup.getContentView().findViewById(R.id.startSearchButton).performClick();
        assertFalse(popup.isShowing());
        assertEquals("您选择了【苏教版】", ((TextView) screen.findViewById(R.id.searchTipTextView)).getText().toString());
        // The reload is detected by the list getting a new adapter object, not the one captured as
        // books. The first tile of the new list opens book 3201.
        waitFor(() -> list.getAdapter() != books);
        list.getAdapter().getView(0, null, list).findViewById(R.id.book0ImageView).performClick();
        assertEquals("3201", ((Book) Shadows.shadowOf(screen).getNextStartedActivity()
                .getSerializableExtra("book")).getBookId());
    }
}
