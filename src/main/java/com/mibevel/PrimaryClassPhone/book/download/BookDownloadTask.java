package com.mibevel.PrimaryClassPhone.book.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.book.DownloadDao;
import app.log.Log;
import com.download.FileDownloader;
import com.utils.FileUtils;
import com.utils.ZipUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Task for downloading one book.
 * Extends {@link FileDownloader} and adds book-specific logic: stall detection,
 * post-download zip extraction, and result reporting via a {@link android.os.Handler}.
 */
public class BookDownloadTask extends FileDownloader {

    /** Number of progress ticks without a percent change before the task is considered stalled. */
    private static final int STALL_LIMIT = 50;

    /** Counts progress ticks since the downloaded size last grew. */
    private int stallCount = 0;
    private float lastPercent = 0;
    private int lastDownloaded = 0;
    private String logTag;
    private String bookId;
    private String type;
    private int position;
    private Handler handler;
    /** Data of the last message sent to the handler. */
    private Map<String, Object> messageData = null;

    /**
     * type carries the book's free flag ("n" stores the size in onPrepared). fileSavePath is the
     * zip whose parent directory receives the extracted files.
     */
    BookDownloadTask(Handler handler, Context context, String bookId, String downloadUrl, String fileSavePath, int position,
                     String type, int threadNum) {
        this.context = context;
        this.handler = handler;
        this.bookId = bookId;
        this.url = downloadUrl;
        this.savePath = fileSavePath;
        this.position = position;
        this.type = type;
        this.threadCount = threadNum;
        this.logTag = this.getClass().getName();
    }

    /**
     * Adds the book id and position to the data and sends it to the download handler.
     */
    private void sendMessage(Map<String, Object> data, int what) {
        // Also adds bookID and position to data, which DownloadHandler reads on every message.
        if (data == null) {
            return;
        }
        Message m = Message.obtain();
        m.what = what;
        data.put("bookID", bookId);
        data.put("position", position);
        m.obj = data;
        handler.sendMessage(m);
    }

    // ------------------------------------------------------------------
    // Callbacks from FileDownloader
    // ------------------------------------------------------------------

    /**
     * Reports the current progress.
     * <ul>
     *   <li>If the percent has not changed for more than {@link #STALL_LIMIT}
     *       ticks, treat the download as failed.</li>
     *   <li>Report progress to the UI via the handler.</li>
     *   <li>When {@code downloadedBytes >= fileSize}, extract the zip
     *       into its parent directory.</li>
     * </ul>
     */
    @Override
    public void onProgress() {
        if (downloadedBytes > lastDownloaded) {
            stallCount = 0;
            lastDownloaded = downloadedBytes;
        }
        if (!stopped) {
            // A pending progress message (what 2) means the UI is behind, so this tick is skipped
            // and not counted toward the stall limit.
            if (!handler.hasMessages(2) && progress <= 100) {
                stallCount++;
                messageData = new HashMap<>();
                // Fails only when no new bytes arrived and the percent is unchanged for more than
                // STALL_LIMIT counted ticks. For example, stuck at 37% with no new bytes, the 51st
                // counted tick sends what 6 and stops.
                if (lastPercent == progress && stallCount > STALL_LIMIT) {
                    Log.debug(logTag, "// 百分比在50秒内未变化，则下载失败");
                    sendMessage(messageData, 6);
                    running = false;
                    setStopped(true);
                } else {
                    messageData.put("downloadSize", downloadedBytes);
                    messageData.put("size", getFileSize());
                    messageData.put("percent", progress);
                    lastPercent = progress;
                    sendMessage(messageData, 2);
                }
            }
        } else {
            running = false;
        }
        // Checked even when stopped, so reaching full size is still extracted and reported.
        if (downloadedBytes >= getFileSize()) {
            final String bookPath = new File(savePath).getParentFile().getAbsolutePath();
            Log.info(logTag, "解压至目录：" + bookPath);
            boolean suc = ZipUtil.extractZipApache(savePath, bookPath);
            if (suc) {
                messageData = new HashMap<>();
                messageData.put("path", savePath);
                DownloadDao.markDownloaded(bookId);
                sendMessage(messageData, 1);
                setStopped(true);
            } else {
                // On a failed extraction the whole book directory is deleted so no partial unit
                // remains.
                messageData = new HashMap<String, Object>();
                sendMessage(messageData, 9);
                setStopped(true);
                FileUtils.deleteRecursively(bookPath);
                DownloadDao.updateDownloadTagByBook(bookId, 0);
            }
        }
    }

    /**
     * Stores the file size for non-free books and sends an initial
     * progress message so the UI can show the expected total size.
     */
    @Override
    public void onPrepared() {
        // Sent once the size is known so the UI can show the total before any bytes arrive;
        // skipped if a progress message is already queued.
        try {
            if (type.equals("n")) {
                DownloadDao.markDownloadFinished(bookId, fileSize);
            }
            if (!handler.hasMessages(2)) {
                messageData = new HashMap<>();
                messageData.put("downloadSize", downloadedBytes);
                messageData.put("size", getFileSize());
                messageData.put("percent", progress);
                sendMessage(messageData, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public String getBookId() {
        return bookId;
    }

    // ------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------

    public void release() {
        handler = null;
        messageData = null;
    }
}
