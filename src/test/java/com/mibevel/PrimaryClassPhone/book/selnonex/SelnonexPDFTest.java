/*
 * Opens the PDF reader activity on a three-page PDF under the directory named by the server.data
 * system property, then checks, in one pass, the page title, the top bar that hides itself and the
 * close button. The Book reaches the activity as an Intent extra under the key "book". setup()
 * takes the activity through create, start and resume before the first assertion.
 */
package com.mibevel.PrimaryClassPhone.book.selnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mibevel.PrimaryClassPhone.R;

import app.book.Book;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PDF reader on the server's three-page PDF. */
@RunWith(RobolectricTestRunner.class)
public class SelnonexPDFTest {

    @Test
    public void opensThePdfShowsItsPagesAndCloses() {
        Book book = new Book();
        book.setBookName("作文范文");
        book.setLocalPath(System.getProperty("server.data") + "/files/book/selnonex.pdf");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelnonexPDFActivity.class);
        intent.putExtra("book", book);
        SelnonexPDFActivity reader = Robolectric.buildActivity(SelnonexPDFActivity.class, intent).setup().get();
        // The title is the current page over the page count, so the first of three pages reads 1 /
        // 3.
        assertEquals("1 / 3", reader.getTitle().toString());

        View topView = reader.findViewById(R.id.topView);
        assertEquals(View.VISIBLE, topView.getVisibility());
        // Advancing the main looper's clock by five seconds runs every task due in that window,
        // after which the top bar must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, topView.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (10, 10) on the PDF view counts as a tap and must bring the top
        // bar back.
        reader.findViewById(R.id.pdfView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, topView.getVisibility());

        reader.findViewById(R.id.closeText).performClick();
        assertTrue(reader.isFinishing());
    }
}
