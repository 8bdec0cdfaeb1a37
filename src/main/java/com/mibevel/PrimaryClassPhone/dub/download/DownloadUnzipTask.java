/*
 * Downloads one zip file through the inherited FileDownloader machinery. Once the downloaded byte
 * count reaches the file size, it unpacks the zip into the folder that holds it, deletes the zip
 * and reports completion. Each state goes to a Handler as a Message whose what code is the status
 * (2 downloading, 6 failed, 9 unzip failed, 1 done) and whose obj is a map tagged with the book,
 * chapter and video identifiers. onProgress also watches for a percentage that stops changing and
 * gives up after repeated unchanged reports.
 */
package com.mibevel.PrimaryClassPhone.dub.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.download.FileDownloader;
import com.utils.FileUtils;
import com.utils.ZipUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.log.Log;

/**
 * 下载zip文件并解压到目录。
 */
public class DownloadUnzipTask extends FileDownloader {

    /**
     * Number of counted progress reports after which an unchanged percentage is declared a
     * failure; the count resets only when downloaded bytes grow past their previous maximum.
     */
    private static final int MAX_STALL_COUNT = 50;

    private Handler handler;
    private String bookId, chapterId, videoId;
    private int chapterIndex, videoIndex;

    private Map<String, Object> payload = null;
    private int stallCount = 0;
    /**
     * Percent sent in the last status-2 report, compared with the current percent to detect a
     * stall.
     */
    private float lastPercent = 0;
    /**
     * Highest downloaded byte count seen so far; only growth past it resets stallCount.
     */
    private int maxSize = 0;

    private String logTag;

    /**
     * 初始化
     *
     * @param handler      发送状态的消息通道
     * @param url          文件的URL地址
     * @param savePath     文件的保存路径
     * @param chapterIndex 大章索引
     * @param videoIndex   小章索引
     * @param threadCount  线程数
     */
    DownloadUnzipTask(
            Handler handler,
            Context context,
            String bookId,
            String chapterId,
            String videoId,
            String url,
            String savePath,
            int chapterIndex,
            int videoIndex,
            int threadCount
    ) {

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

        // Uses the runtime class name, so a subclass logs under its own name.
        this.logTag = getClass().getName();
    }


    /**
     * 发送状态信息
     */
    private void sendStatus(Map<String, Object> payload, int downloadStatus) {
        // A null map sends nothing; otherwise the identifiers are written into the caller's own
        // map, which is then handed to the receiver as the message object.
        if (payload == null) {
            return;
        }
        Message m = Message.obtain();
        m.what = downloadStatus;
        payload.put("bookID", bookId);
        payload.put("chapterID", chapterId);
        payload.put("videoID", videoId);
        payload.put("chapterIndex", chapterIndex);
        payload.put("videoIndex", videoIndex);
        m.obj = payload;
        handler.sendMessage(m);
    }

    /**
     * 延迟发送状态信息
     */
    private void sendStatusDelayed(Map<String, Object> payload, int downloadStatus, long delay) {
        // Same tagging as sendStatus, but the message is delivered after delay milliseconds.
        if (payload == null) {
            return;
        }
        Message m = Message.obtain();
        m.what = downloadStatus;
        payload.put("bookID", bookId);
        payload.put("chapterID", chapterId);
        payload.put("videoID", videoId);
        payload.put("chapterIndex", chapterIndex);
        payload.put("videoIndex", videoIndex);
        m.obj = payload;
        handler.sendMessageDelayed(m, delay);
    }


    @Override
    public void onProgress() throws Exception {
        // 下载量增长时，记录最大值并重置停滞计数
        if (this.downloadedBytes > this.maxSize) {
            this.stallCount = 0;
            this.maxSize = this.downloadedBytes;
        }

        // 如果结束，修改状态
        if (this.stopped == true) {
            this.running = false;
        } else {
            // 发送下载中的状态消息（2：下载中）
            if (!handler.hasMessages(2) && this.progress <= 100) {
                stallCount++;
                this.payload = new HashMap<String, Object>();
                if (lastPercent == progress && stallCount > MAX_STALL_COUNT) {
                    Log.debug(logTag, "// 百分比在50秒内未变化，则下载失败");
                    // 6：下载失败
                    sendStatus(payload, 6);
                    this.running = false;
                    setStopped(true);
                } else {
                    this.payload.put("downloadSize", this.downloadedBytes);
                    this.payload.put("size", this.getFileSize());
                    this.payload.put("percent", this.progress);
                    this.lastPercent = this.progress;
                    sendStatus(payload, 2);
                }
            }
        }

        // 判断文件是否已完成下载, 成功后发送完成状态
        if (this.downloadedBytes >= this.getFileSize()) {
            // 解压后，删除原文件，发送完成状态消息
            File f = new File(savePath);
            String path = f.getParentFile().getAbsolutePath();

            String logMsg = "解压至目录：" + path;
            Log.info(logTag, logMsg);

            // A failed extraction reports status 9, stops the task and throws, so the zip is kept
            // and no completion is sent.
            if (ZipUtil.extractZipApache(savePath, path) == false) {
                // 通知导入失败（9）
                this.payload = new HashMap<String, Object>();
                sendStatus(payload, 9);
                setStopped(true);
                throw new Exception("file import fail");
            } else {
                // 删除ZIP文件
                FileUtils.deleteRecursively(this.savePath);
            }

            // 通知下载完成（1）
            this.payload = new HashMap<String, Object>();
            // Completion is sent one second late, after the zip has been deleted.
            sendStatusDelayed(payload, 1, 1000);
            setStopped(true);
        }
    }

    @Override
    public void onPrepared() {
        try {
            // Reports the starting size and percent once the download is prepared, unless a
            // status-2 message is already queued.
            if (!handler.hasMessages(2)) {
                this.payload = new HashMap<String, Object>();
                this.payload.put("downloadSize", this.downloadedBytes);
                this.payload.put("size", this.getFileSize());
                this.payload.put("percent", this.progress);
                sendStatus(payload, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Drops the references to the handler and the last payload.
     */
    public void release() {
        this.handler = null;
        this.payload = null;
    }
}
