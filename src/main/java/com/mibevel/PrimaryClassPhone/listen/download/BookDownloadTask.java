/*
 * Downloads one book's zip as a FileDownloader subclass and reports to the service's Handler
 * through Message codes: 2 for progress, 6 for a stalled download, 1 when the zip was extracted
 * and deleted, and 9 when extraction failed. The overridden onPrepared and onProgress callbacks
 * build these messages. sendToHandler adds bookID and position to every map so the receiver can
 * tell tasks apart. detachHandler cuts the link, after which callbacks post nothing.
 */
package com.mibevel.PrimaryClassPhone.listen.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.log.Log;
import com.download.FileDownloader;
import com.utils.FileUtils;
import com.utils.ZipUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BookDownloadTask extends FileDownloader {
    private Handler handler;
    private String bookId;
    private String logTag;
    private int position;
    /**
     * Counts onProgress calls that reached the stall check since downloadedBytes last grew; it is
     * reset to 0 whenever the byte count advances.
     */
    private int stallCount = 0;
    private float lastPercent = 0;
    private int lastDownloadSize = 0;
    private static final int STALL_SECONDS = 50;

    BookDownloadTask(Handler handler, Context context, String bookID,
                     String url, String savePath, int position) {
        this.context = context;
        this.handler = handler;
        this.bookId = bookID;// 记录book
        this.url = url;
        this.savePath = savePath;//savePath=保存的zip绝对地址
        this.position = position;
        this.logTag = getClass().getName();
    }

    /**
     * 发送下载消息
     */
    private void sendToHandler(Map<String, Object> map, int what) {
        // Reads the field once, so a concurrent detachHandler cannot null it between the check and
        // sendMessage; with no handler the message is dropped.
        Handler h = handler;
        if (map == null || h == null) {
            return;
        }
        Message msg = Message.obtain();
        // 1：下载并解压完成，2：下载进度更新，6：下载出错，9：解压失败
        msg.what = what;
        map.put("bookID", bookId);
        map.put("position", position);
        msg.obj = map;
        h.sendMessage(msg);
    }


    @Override
    public void onProgress() {
        // 判断下载进度是否有变化，若下载停滞超过一定秒数，则报错下载失败
        if (downloadedBytes > lastDownloadSize) {
            stallCount = 0;
            lastDownloadSize = downloadedBytes;
        }
        if (stopped == false) {
            // 如果handler中已有进度更新的消息，则不再发送message
            Handler h = handler;
            // Progress is skipped while a code-2 message is still pending, so each task has at
            // most one queued update; stallCount only advances on calls that pass this check.
            if (h != null && !h.hasMessages(2) && progress <= 100) {
                stallCount++;
                // 百分比在50秒内未变化，则下载失败
                if (lastPercent == progress && stallCount > STALL_SECONDS) {
                    Log.debug(logTag, "// 百分比在50秒内未变化，则下载失败");
                    sendToHandler(new HashMap<String, Object>(), 6);
                    running = false;
                    setStopped(true);
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("downloadSize", downloadedBytes);
                    map.put("size", getFileSize());
                    map.put("percent", progress);
                    lastPercent = progress;
                    sendToHandler(map, 2);
                }
            }
        } else {
            // 如果该task已标记stopped, 则标记程序已停止
            running = false;
        }
        // Runs even when the task is stopped, so a file that finished downloading is still
        // extracted into the zip's own folder; both outcomes mark the task stopped.
        if (downloadedBytes >= getFileSize()) {
            File file = new File(savePath);//savePath=保存的zip绝对地址
            String path = file.getParentFile().getAbsolutePath();// zip所在的文件夹
            Log.info(logTag, "解压至目录：" + path);
            boolean success = ZipUtil.extractZipApache(savePath, path);
            if (success) {
                FileUtils.deleteRecursively(savePath);//删除zip压缩包
                sendToHandler(new HashMap<String, Object>(), 1);
                setStopped(true);
            } else {
                sendToHandler(new HashMap<String, Object>(), 9);
                setStopped(true);
            }
        }
    }

    @Override
    public void onPrepared() {
        try {
            // A null handler after detachHandler makes this call throw, and the catch below
            // absorbs it.
            if (!handler.hasMessages(2)) {// 如果handler中已有进度更新的消息，则不再发送message
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("downloadSize", downloadedBytes);
                map.put("size", getFileSize());
                map.put("percent", progress);
                sendToHandler(map, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回此下载任务所对应的bookID
     */
    public String getBookId() {
        return bookId;
    }

    /**
     * 将此下载任务中的handler移除。
     */
    public void detachHandler() {
        handler = null;
    }

}
