/*
 * Robolectric test of the dictation (tingxie) screens against an AppServer started for the class.
 * It follows a book from the edition shelf, through the edition picker, to the lesson list. It
 * then follows a lesson to the H5 page, whose URL is fetched from the server to check the served
 * content. It ends with the error toast for a book the server has no lessons for. waitFor here
 * does not fail on its own, so the assertions that follow the waits do the checking.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;

import app.book.Book;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TingxieTest {

    /**
     * Started before the first test and stopped after the last.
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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds, about 5 s, each advancing the main-looper clock by 20 ms and sleeping
        // 20 ms of real time.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Taps the cover of the book at index (two books a row). */
    private static void tapBook(ListView books, int index) {
        // Book index / 2 gives the row and index % 2 picks the tile. Index 1, for example, is row
        // 0's right tile (book1ImageView).
        View row = books.getAdapter().getView(index / 2, null, books);
        row.findViewById(index % 2 == 0 ? R.id.book0ImageView : R.id.book1ImageView).performClick();
    }

    @Test
    public void booksOfTheEditionOpenTheirLessonsAndALessonOpensTheDictationPage() throws Exception {
        TingxieEditionActivity shelf = Robolectric.buildActivity(TingxieEditionActivity.class).setup().get();
        final ListView books = shelf.findViewById(R.id.listView);
        waitFor(() -> books.getAdapter() != null);
        // One row holds the edition's books.
        assertEquals(1, books.getAdapter().getCount());

        // Book 1 is not open yet: the tap shows a toast and starts nothing.
        tapBook(books, 1);
        assertEquals("暂未开通", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shelf).getNextStartedActivity());
        tapBook(books, 0);
        Intent open = shadowOf(shelf).getNextStartedActivity();
        // The lesson screen receives the edition id as a string along with the Book.
        assertEquals("1", open.getStringExtra("editionId"));
        assertEquals("yw3a", ((Book) open.getSerializableExtra("book")).getBookId());

        // The edition picker loads the other edition's books.
        shelf.findViewById(R.id.tingxieTopSearchView).performClick();
        waitFor(() -> shadowOf(shelf.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(shelf.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.editionView)).findViewWithTag(101).performClick();
        popup.getContentView().findViewById(R.id.startSearchButton).performClick();
        assertEquals("您选择了【苏教版】", ((TextView) shelf.findViewById(R.id.searchTipTextView)).getText().toString());
        waitFor(() -> "sj4a".equals(((Book) books.getAdapter().getItem(0)).getBookId()));
        assertEquals("sj4a", ((Book) books.getAdapter().getItem(0)).getBookId());

        TingxieContentsActivity lessons = Robolectric.buildActivity(TingxieContentsActivity.class, open).setup().get();
        // The title joins the book's name and year.
        assertEquals("三年级上册 2019", ((TextView) lessons.findViewById(R.id.head_title)).getText().toString());
        final ListView units = lessons.findViewById(R.id.listView);
        waitFor(() -> units.getAdapter() != null);
        // Three lessons are listed. Row 1 shows its number and name, and its page, 6.
        assertEquals(3, units.getAdapter().getCount());
        View row = units.getAdapter().getView(1, null, units);
        assertEquals("2 花的学校", ((TextView) row.findViewById(R.id.unitNameText)).getText().toString());
        assertEquals("第6页", ((TextView) row.findViewById(R.id.unitPageText)).getText().toString());

        // Tapping a lesson opens H5Activity. Its URL points at /tingxie and carries the lesson
        // title, edition id, grade name, grade id and year as query parameters.
        units.performItemClick(row, 1, 1);
        Intent page = shadowOf(lessons).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("听写助手", page.getStringExtra("title"));
        Uri url = Uri.parse(page.getStringExtra("url"));
        assertEquals("/tingxie", url.getPath());
        assertEquals("2 花的学校", url.getQueryParameter("title"));
        assertEquals("1", url.getQueryParameter("eid"));
        assertEquals("3a", url.getQueryParameter("gname"));
        assertEquals("2019", url.getQueryParameter("year"));
        assertEquals("3", url.getQueryParameter("gid"));
        // Fetches that URL from the server and checks the returned page holds the lesson's word
        // list.
        assertTrue(new String(new URL(url.toString()).openStream().readAllBytes(), "UTF-8").contains("<p>荷叶</p>"));

        // A book the server has no lessons for.
        Book other = new Book();
        other.setBookName("三年级下册");
        other.setGradeId(3);
        Intent none = new Intent(shelf, TingxieContentsActivity.class).putExtra("editionId", "1").putExtra("book", other);
        Robolectric.buildActivity(TingxieContentsActivity.class, none).setup();
        waitFor(() -> "出问题了，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("出问题了，请重试", ShadowToast.getTextOfLatestToast());
    }
}
