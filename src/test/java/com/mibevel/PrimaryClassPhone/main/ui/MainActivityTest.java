/*
 * Runs the launcher screen under Robolectric against a local app server. The tests check that the
 * book shelf appears, that Back asks before finishing, and that the header avatar slides open a
 * side menu whose user-centre item starts UserCenterActivity. One server serves the whole class.
 * "primaryclass" is added to the static ShelfEndpoints.LICENSED set before the first test and
 * removed after the last. Each test clears MyApplication.isInitialized, closes the book database
 * and fakes an LTE mobile network before starting MainActivity through the BookShelfTest helpers,
 * so no state from an earlier test carries over.
 */
package com.mibevel.PrimaryClassPhone.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.bookself.BookShelfTest;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.user.UserCenterActivity;

import app.database.BookDatabaseHelper;
import server.AppServer;
import server.ShelfEndpoints;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
        // The set is static and shared, so stopServer removes the entry again to keep it from
        // reaching later test classes in the same JVM.
        ShelfEndpoints.LICENSED.add("primaryclass");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ShelfEndpoints.LICENSED.remove("primaryclass");
    }

    @Test
    public void theLauncherShowsTheShelfAndBackAsksBeforeExiting() throws Exception {
        // Clearing the flag and closing the database make BookShelfTest.start() begin without
        // state left by an earlier test.
        MyApplication.isInitialized = false;
        BookDatabaseHelper.getInstance().closeDatabase();
        BookShelfTest.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        MainActivity main = BookShelfTest.start();
        assertNotNull(BookShelfTest.book(main, BookShelfTest.ENGLISH, 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookView).getVisibility());

        // The first Back press only shows the confirmation dialog, and its negative button must
        // leave the activity running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the click posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        // A second Back press brings up a new dialog, and its positive button must finish the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theAvatarSlidesTheMenuOpenAndItOpensTheParentCentre() throws Exception {
        MyApplication.isInitialized = false;
        BookDatabaseHelper.getInstance().closeDatabase();
        BookShelfTest.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        MainActivity main = BookShelfTest.start();
        View content = main.findViewById(R.id.content);
        View menu = main.findViewById(R.id.menu_frame);
        assertEquals(0f, content.getTranslationX(), 0);
        assertEquals(View.INVISIBLE, menu.getVisibility());

        main.findViewById(R.id.head_left).performClick();
        // Advancing 500 ms of main-looper time lets the slide animation finish before the menu and
        // offset are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // When open, the content is shifted right by its width minus the slidingmenu_offset
        // dimension; for example a width of 480 px and an offset of 120 px give 360 px, with 1 px
        // of tolerance for rounding.
        assertEquals(content.getWidth() - main.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset),
                content.getTranslationX(), 1);

        // The click only records an intent on the application shadow, so the test reads the
        // component of the next started activity instead of a running screen.
        main.findViewById(R.id.menuUserCenter).performClick();
        assertEquals(UserCenterActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // toggle closes the open menu, which must restore a zero translation and an invisible
        // menu.
        main.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, content.getTranslationX(), 0);
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }
}
