/*
 * Drives book downloads end to end against the AppServer started once for the class.
 * DownloadController queues a book and starts BookDownloadService. The test builds that service
 * from the started intent, collects its ACTION_DOWNLOAD_UPDATE broadcasts in order, and checks the
 * tags DownloadDao stores for each book at each step. DownloadQueue is reset after each test so
 * queued books do not carry over.
 */
package com.mibevel.PrimaryClassPhone.book.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.FileUtils;
import com.utils.StorageUtils;

import app.book.Book;
import app.book.DownloadDao;
import server.AppServer;

import java.io.File;
import java.util.ArrayList;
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
public class BookDownloadTest {

    /**
     * Static so one server serves every test in the class.
     */
    private static AppServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> updates = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void clearQueue() {
        DownloadQueue.reset();
    }

    /** A paid book with its zip path set the way the goods screen sets it, its folder made. */
    private static Book book(String bookId, String url) {
        Book book = new Book();
        book.setBookId(bookId);
        book.setFreeFlag("n");
        book.setDownloadUrl(url);
        // The book folder is created here. setVersion receives the zip file's path inside it, and
        // later steps read book.getVersion() as that path.
        String dir = StorageUtils.getRootPath() + File.separator + AppConstants.getSeparator() + bookId;
        FileUtils.createDirectory(dir);
        book.setVersion(dir + File.separator + bookId + ".zip");
        return book;
    }

    /** Starts the service the controller asked for and runs the main looper until done holds. */
    private void runService(BooleanSupplier done) throws InterruptedException {
        // Registered before the service is built so the first broadcast is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(BookDownloadService.ACTION_DOWNLOAD_UPDATE));
        // getNextStartedService returns the intent the controller started. The service is built
        // from it and created.
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create();
        // Polls for at most 400 × 50 ms = 20 s, idling the main looper each round so broadcasts
        // are delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int lastCmd() {
        // The cmd of the latest broadcast, or 0 before any has arrived.
        return updates.isEmpty() ? 0 : updates.get(updates.size() - 1).getIntExtra("cmd", 0);
    }

    private static boolean workerAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // The worker counts as alive while any thread's stack has a frame whose class name
                // starts with the service's first anonymous inner class.
                if (frame.getClassName().startsWith(BookDownloadService.class.getName() + "$1")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void downloadsUnzipsTracksAndDeletesABook() throws Exception {
        AppConfig.getInstance().putString("uid", "u1");
        Book book = book("3309", "http://d.shelfapp.example/book/3309.zip");
        new DownloadController(app).prepareDownload(book);
        // prepareDownload stores tag 3 before the service has run.
        assertEquals(3, DownloadDao.findDownloadedBook("3309").getDownloadTag());

        // Waits for both the final cmd 1 and the worker's exit, so the checks below do not race
        // it.
        runService(() -> lastCmd() == 1 && !workerAlive());
        assertEquals(1, lastCmd());
        assertEquals("3309", updates.get(updates.size() - 1).getStringExtra("bookID"));
        // The first broadcast has cmd 2 and the last has cmd 1. Once done, the unit validates and
        // the stored tag is 1.
        assertEquals(2, updates.get(0).getIntExtra("cmd", 0));
        assertTrue(BookUnitValidator.isUnitComplete(book.getVersion()));
        assertEquals(1, DownloadDao.findDownloadedBook("3309").getDownloadTag());
        // The worker thread ends with the queue (it used to loop for ever).
        assertFalse(workerAlive());

        // Deleting removes the book's folder and sets the tag to 0.
        new DownloadController(app).deleteDownloadedFiles(book);
        assertFalse(new File(book.getVersion()).getParentFile().exists());
        assertEquals(0, DownloadDao.findDownloadedBook("3309").getDownloadTag());
    }

    @Test
    public void aMissingZipIsReportedAsAnError() throws Exception {
        new DownloadController(app).prepareDownload(book("4040", "http://d.shelfapp.example/book/4040.zip"));
        // The server has no 4040.zip, so the last broadcast must be cmd 6.
        runService(() -> lastCmd() == 6);
        assertEquals(6, lastCmd());
        assertEquals("4040", updates.get(0).getStringExtra("bookID"));
    }

    @Test
    public void pauseAndCancelTakeQueuedBooksOutAndTagThemPaused() {
        DownloadController controller = new DownloadController(app);
        Book first = book("3305", "http://d.shelfapp.example/book/3305.zip");
        Book second = book("3309", "http://d.shelfapp.example/book/3309.zip");
        controller.prepareDownload(first);
        controller.prepareDownload(second);
        assertEquals(2, DownloadQueue.getQueue().size());

        // Pausing takes the first book out of the queue and tags it 4. cancelAll empties the queue
        // and tags the rest 4. No service runs in this test.
        controller.pauseDownload(first);
        assertEquals(1, DownloadQueue.getQueue().size());
        assertEquals(4, DownloadDao.findDownloadedBook("3305").getDownloadTag());

        controller.cancelAll();
        assertTrue(DownloadQueue.getQueue().isEmpty());
        assertEquals(4, DownloadDao.findDownloadedBook("3309").getDownloadTag());
    }
}
