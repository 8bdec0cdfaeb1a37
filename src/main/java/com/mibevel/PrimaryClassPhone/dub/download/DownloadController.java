/*
 * Front end for video downloads. It checks network and storage, records a state tag through
 * DownloadedVideoDao, appends the video to the static DownloadQueue, and starts
 * DubDownloadService, which drains that queue. Pausing broadcasts a stop command that the
 * service's receiver matches by IDs, and it drops the queued entry. After release nulls the
 * context, every public method that checks it does nothing.
 */
package com.mibevel.PrimaryClassPhone.dub.download;

import android.content.Context;
import android.content.Intent;

import app.dubbing.DownloadedVideoDao;
import app.log.Log;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import database.Video;

import java.io.File;
import java.util.List;

/**
 * 下载控制器
 */
public class DownloadController {
    private static final String TAG = "com.mibevel.PrimaryClassPhone.dub.download.b";

    /**
     * Null after release(); addTask, retryTask, pauseTask and startTask test it before doing
     * anything.
     */
    private Context context;

    public DownloadController(Context context) {
        this.context = context;
    }

    /**
     * 检查环境，是否可以下载
     */
    private boolean checkEnvironment(String destPath) {
        // 目录不存在时只提示，不阻止下载
        File dir = new File(destPath);
        if (!dir.exists()) {
            // A missing directory only shows a message; the download still proceeds if network and
            // space checks pass.
            GlobalToast.showMessage(context, "下载目录创建失败");
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalToast.showMessage(context, "请连接网络");
            return false;
        }
        if (!StorageUtils.hasEnoughSpace(destPath)) {
            GlobalToast.showMessage(context, "SD卡没有足够空间");
            return false;
        }
        return true;
    }

    /**
     * 添加任务到队列并启动下载服务
     */
    public void addTask(Video video) {
        if (video != null && context != null) {
            // 添加到下载队列
            DownloadQueue.enqueue(video);
            // 开启下载
            Intent intent = new Intent(context, DubDownloadService.class);
            // Starting the service again while it runs still works because its worker re-reads the
            // shared queue on each iteration.
            context.startService(intent);
        }
    }

    public void cancelAll() {
        // Marks every queued video with tag 4, then pauses the current task (pauseTask ignores
        // null), then empties the queue.
        List<Video> queue = DownloadQueue.getQueue();
        if (queue != null && queue.size() > 0) {

            // Same monitor as DownloadQueue's synchronized methods and the service worker's head
            // read, so the list cannot change during this iteration.
            synchronized (DownloadQueue.class) {
                for (Video book : queue) {
                    Log.info(TAG, "取消和暂停所有下载队列");
                    DownloadedVideoDao.updateDownloadTag(book.getBookId(), book.getChapterId(), book.getVideoId(), 4);
                }
            }

            // 停止当前下载
            pauseTask(DownloadQueue.getCurrentTask());

            // 清空队列
            DownloadQueue.clearQueue();
        }
    }

    public void retryTask(Video video) {
        if (video != null && context != null) {
            // The check is on the cover URL, not the download URL; when it is empty nothing is
            // re-queued or written.
            if (StringUtils.isEmpty(video.getCoverUrl())) {
                GlobalToast.showMessage(context, "下载地址是空的，请与客服联系");
                return;
            }
            // Tag 3 is written as an update here, whereas startTask creates the record with
            // saveDownloadState.
            video.setDownloadTag(3);
            DownloadedVideoDao.updateDownloadTag(video.getBookId(), video.getChapterId(), video.getVideoId(), video.getDownloadTag());
            addTask(video);
        }
    }

    /**
     * 暂停下载
     */
    public void pauseTask(Video videoBook) {
        if (videoBook != null && context != null) {
            Video task = DownloadQueue.getCurrentTask();
            // 终止现在正在下载的
            if (task != null && task.getVideoId().equals(videoBook.getVideoId())) {
                Log.info(TAG, "暂停当前下载");
                Intent stopIntent = new Intent();
                // cmd 4 is the only command the service's DownloadReceiver acts on; it stops the
                // task whose book, chapter and video IDs all match.
                stopIntent.putExtra("cmd", 4);
                stopIntent.putExtra("bookID", videoBook.getBookId());
                stopIntent.putExtra("chapterID", videoBook.getChapterId());
                stopIntent.putExtra("videoID", videoBook.getVideoId());
                stopIntent.setAction(DubDownloadService.ACTION_DOWNLOAD_UPDATE);
                context.sendBroadcast(stopIntent, "primaryclass.permission.privatepermission");
            }
            // Removes the first queued entry with the same chapter and video IDs, so the worker
            // does not start it later.
            DownloadQueue.removeTaskById(videoBook.getChapterId(), videoBook.getVideoId());//清除对应
            videoBook.setDownloadTag(4);
            DownloadedVideoDao.updateDownloadTag(videoBook.getBookId(), videoBook.getChapterId(), videoBook.getVideoId(), videoBook.getDownloadTag());
        }
    }

    /**
     * 释放下载
     */
    public void release() {
        context = null;
    }

    /**
     * 开始下载任务
     */
    public void startTask(Video video) {
        if (video != null && context != null) {
            String downloadUrl = video.getDownloadUrl();
            if (StringUtils.isEmpty(downloadUrl)) {
                return;
            }
            // The download URL is treated as a file path here; its parent directory is what
            // checkEnvironment tests.
            File file = new File(downloadUrl);
            File parentFile = file.getParentFile();
            //检查环境是否可下载
            if (!checkEnvironment(parentFile.getAbsolutePath())) {
                return;
            }
            video.setDownloadTag(3);
            DownloadedVideoDao.saveDownloadState(video.getBookId(), video.getChapterId(), video.getVideoId(), video.getDownloadTag(), video.getCoverUrl());
            addTask(video);
        }
    }
}
