/*
 * Subclass of FileDownloader that reports one video's download to a Handler as Message objects
 * whose what field is a status code (2 in progress, 1 downloaded, 6 interrupted) and whose obj is
 * a map stamped with the book, chapter and video ids plus their indices. onPrepared sends a first
 * code-2 report. onProgress sends further code-2 reports, counts unthrottled calls without byte
 * growth, and stops the download with code 6 once the percent has stayed the same past
 * STALL_LIMIT. It sends code 1 once downloadedBytes reaches the file size. release drops the
 * Handler, after which sendProgress discards every report.
 */
package com.mibevel.PrimaryClassPhone.vod.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.log.Log;
import com.download.FileDownloader;

import java.util.HashMap;
import java.util.Map;

/**
 * -----------------------------
 * 继承自FileDownloader类
 * 功能描述：下载类
 * -----------------------------
 *
 */
public class DownloadTask extends FileDownloader {
    /**
     * Counted in onProgress calls that pass the throttle check, not in time.
     */
    private static final int STALL_LIMIT = 50;  // 卡住的极限，超过该次数就说明是停在了该处，没有很好的方法知道是否下载错误

    private String bookId;
    private String chapterId;
    private String videoId;

    private Handler handler = null;
    private Map<String, Object> progressData = null;    // 传递进度数据

    private int chapterIndex;
    private int videoIndex;

    private String className = null;
    /**
     * Reset to 0 whenever downloadedBytes exceeds lastDownloadSize, so only calls without new
     * bytes build toward STALL_LIMIT.
     */
    private int stallCount = 0;
    private float lastPercent = 0;
    private int lastDownloadSize = 0;

    /**
     * context, url, savePath and threadCount are fields inherited from FileDownloader and are set
     * here after super().
     */
    public DownloadTask(Handler handler, Context context, String bookId, String chapterId, String videoId, String url,
                        String savePath, int chapterIndex, int videoIndex, int threadCount) throws Exception {
        super();
        this.context = context;
        this.handler = handler;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.videoId = videoId;
        this.url = url;
        this.savePath = savePath;

        this.chapterIndex = chapterIndex;
        this.videoIndex = videoIndex;
        this.threadCount = threadCount;

        className = getClass().getName();
    }

    private void sendProgress(Map<String, Object> data, int cmd) {
        // The handler is read once into a local, so a release() between the null check and
        // sendMessage cannot null it mid-call.
        Handler h = handler;
        if (data == null || h == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = cmd;
        // The identifying keys are added last and overwrite any same-named entries the caller put
        // in the map.
        data.put("bookID", bookId);
        data.put("chapterID", chapterId);
        data.put("videoID", videoId);
        data.put("chapterIndex", chapterIndex);
        data.put("videoIndex", videoIndex);

        msg.obj = data;
        h.sendMessage(msg);
    }

    @Override
    public void onProgress() throws Exception {
        if (downloadedBytes > lastDownloadSize) {
            stallCount = 0;
            lastDownloadSize = downloadedBytes;
        }

        // 通知下载进度
        if (!this.stopped) {
            // Skips the report while a previous code-2 message is still pending, so stallCount
            // advances only on unthrottled calls. Example: bytes stuck and percent held at 40 give
            // stallCount 1, 2, and so on; on the call where it reaches 51 the task sends code 6
            // and stops.
            if (handler != null && !handler.hasMessages(2) && this.progress <= 100) {
                stallCount++;
                progressData = new HashMap<String, Object>();
                if (lastPercent == this.progress && stallCount > DownloadTask.STALL_LIMIT) {
                    Log.debug(className, "// 百分比在50秒内未变化，则下载失败");
                    // 百分比50秒内没有变化，则说明下载失败；6：下载中断
                    this.sendProgress(progressData, 6);

                    // 跳出下载
                    this.running = false;
                    this.setStopped(true);
                } else {
                    progressData.put("downloadSize", downloadedBytes);
                    progressData.put("size", getFileSize());
                    progressData.put("percent", this.progress);
                    lastPercent = this.progress;
                    // 2：正在加载
                    this.sendProgress(progressData, 2);
                }
            }
        } else {
            // Once stopped, each further call only clears running.
            this.running = false;
        }

        // 下载完成
        if (downloadedBytes >= getFileSize()) {
            // The completion check runs even when the task is stopped, so code 1 can follow a code
            // 6 if the sizes match.
            progressData = new HashMap<String, Object>();
            // 1：已下载
            this.sendProgress(progressData, 1);

            this.setStopped(true);
        }
    }

    @Override
    public void onPrepared() {
        try {
            // Any exception, including one from getFileSize, is caught and printed, so preparation
            // never fails from this report.
            if (!handler.hasMessages(2)) {
                progressData = new HashMap<String, Object>();
                progressData.put("downloadSize", downloadedBytes);
                progressData.put("size", getFileSize());
                progressData.put("percent", this.progress);
                // 2：正在加载
                this.sendProgress(progressData, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getChapterId() {
        return this.chapterId;
    }

    public String getVideoId() {
        return this.videoId;
    }

    /**
     * After this, sendProgress returns at its null check and no more messages are sent.
     */
    public void release() {
        handler = null;
        progressData = null;
    }
}
