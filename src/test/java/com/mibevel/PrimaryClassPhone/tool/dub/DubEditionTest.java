/*
 * Drives the two dub edition screens against a local AppServer that is started once for the class
 * and stopped after it. The first test loads each screen online and polls the main looper until
 * its list has one row. It then drops the active network and checks two things on a fresh textbook
 * screen: that it still lists a book, and that tapping the cover starts DubChapterActivity with
 * that book. The second test builds both adapters directly and checks that a row reused for a
 * second book keeps no visible title.
 */
package com.mibevel.PrimaryClassPhone.tool.dub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.DubChapterActivity;

import app.book.Book;
import app.database.BookDatabaseHelper;
import server.AppServer;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DubEditionTest {

    /**
     * Static so the class-level start and stop methods can reach it; every test in the class
     * shares this server.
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
    public void close() {
        // The database helper is a singleton, so it is closed after each test and no open database
        // carries into the next one.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Polls up to 200 times, sleeping 50 ms and then draining the paused main looper so callbacks
     * from background loads get to run. That caps the wait at about 10 seconds, and the final
     * assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int rows(ListView list) {
        // A list with no adapter yet counts as empty, so waitFor can poll before the screen has
        // set one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void eachEditionListsItsBooksKeepsTheOthersOfflineAndACoverOpensTheChapters() throws Exception {
        EnglishDubEditionActivity dub = Robolectric.buildActivity(EnglishDubEditionActivity.class).setup().get();
        ListView books = dub.findViewById(R.id.listView);
        // The screen fills its list asynchronously, so the row count is polled rather than read
        // once.
        waitFor(() -> rows(books) == 1);
        TextView title = books.getAdapter().getView(0, null, books).findViewById(R.id.book1TitleLabel);
        assertEquals("英语三年级上册", title.getText().toString());

        EnglishCartoonDubEditionActivity cartoon = Robolectric.buildActivity(EnglishCartoonDubEditionActivity.class).setup().get();
        ListView cartoons = cartoon.findViewById(R.id.listView);
        waitFor(() -> rows(cartoons) == 1);

        // Offline, the textbook screen shows its books from the table: the cartoon screen's load kept them.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, a connectivity check on the next screen finds no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EnglishDubEditionActivity offline = Robolectric.buildActivity(EnglishDubEditionActivity.class).setup().get();
        ListView stored = offline.findViewById(R.id.listView);
        // Read without waiting, so the offline screen must fill its list during setup from what
        // the earlier loads stored.
        assertEquals(1, rows(stored));

        // The click goes to a cover on a row the adapter builds directly; the started activity is
        // only recorded by the shadow, not launched.
        stored.getAdapter().getView(0, null, stored).findViewById(R.id.book0ImageView).performClick();
        Intent chapters = shadowOf(offline).getNextStartedActivity();
        assertEquals(DubChapterActivity.class.getName(), chapters.getComponent().getClassName());
        // The extra comes back as a serialized Book, and its id must be the stored textbook's.
        assertEquals("602", ((Book) chapters.getSerializableExtra("book")).getBookId());
    }

    private static Book book(String name, String cover) {
        Book book = new Book();
        book.setBookName(name);
        book.setCoverPicPath(cover);
        return book;
    }

    private static boolean showsTitle(View row) {
        TextView title = row.findViewById(R.id.book0TitleLabel);
        return title.getVisibility() == View.VISIBLE && title.getText().length() > 0;
    }

    @Test
    public void aRecycledRowShowsNoTitleOfThePreviousBook() {
        // Three books, the last with an empty cover path; only positions 0 and 1 are drawn below.
        List<Book> books = Arrays.asList(book("英语三年级上册", "http://img.shelfapp.example/a.png"),
                book("英语三年级下册", "http://img.shelfapp.example/b.png"), book("英语四年级上册", ""));
        // Only created, not set up, so the screen's own load never runs; the activity serves just
        // as the adapters' context.
        EnglishDubEditionActivity dub = Robolectric.buildActivity(EnglishDubEditionActivity.class).get();
        EnglishDubAdapter adapter = new EnglishDubAdapter(dub, books);
        // The view built for position 0 is passed back as convertView for position 1, the way a
        // ListView recycles rows.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        // On the reused row, book0TitleLabel must be hidden or empty; a title left over from
        // position 0 fails this.
        assertFalse(showsTitle(row));

        EnglishCartoonDubEditionActivity cartoon = Robolectric.buildActivity(EnglishCartoonDubEditionActivity.class).get();
        EnglishCartoonDubAdapter cartoons = new EnglishCartoonDubAdapter(cartoon, books);
        row = cartoons.getView(1, cartoons.getView(0, null, null), null);
        assertFalse(showsTitle(row));
    }
}
