/*
 * Downloads the videos waiting in the shared DownloadQueue one at a time and reports on them
 * through broadcasts. onCreate registers receivers and starts a worker thread. The worker takes
 * the queue head, makes it the current task, starts a DownloadTask for it, drops it from the queue
 * and task list, and stops the service once the queue is empty. DownloadHandler receives task
 * messages on the main thread, updates the database and rebroadcasts completion, progress and
 * errors with a "cmd" code. A pause broadcast, lost connectivity or destruction marks queued
 * videos paused, stops tasks and clears the queue.
 */
package com.mibevel.PrimaryClassPhone.vod.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.log.Log;

import com.utils.NetworkUtils;
import com.utils.StringUtils;

import database.Video;
import database.VideoDownloadDao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("HandlerLeak")
public class VODDownloadService extends Service {

    /**
     * Used both for outgoing status broadcasts and for incoming stop commands, so the service's
     * own broadcasts also reach CancelReceiver, which ignores every cmd except 4.
     */
    public static final String ACTION_DOWNLOAD_UPDATE = "com.vod.downloadUpdate";

    private Context context;

    /**
     * Copy-on-write, so the worker thread can remove entries while receivers on the main thread
     * iterate, each iteration working on a snapshot. It is set to null in onDestroy, hence the
     * null checks.
     */
    private List<DownloadTask> tasks;
    private CancelReceiver downloadUpdateReceiver;
    private NetworkReceiver networkReceiver;
    private PauseReceiver pauseReceiver;

    private DownloadHandler downloadHandler;

    private String logTag;

    /**
     * Reset for each video in startNextDownload, so each video gets at most one retry.
     */
    protected int retryCount = 0;

    /**
     * Static and written by DownloadHandler; true only while the latest message was a progress
     * update (what 2).
     */
    public static boolean isDownloading;

    @Override
    public void onCreate() {

        super.onCreate();

        context = this;

        logTag = this.getClass().getName();

        downloadUpdateReceiver = new CancelReceiver();
        pauseReceiver = new PauseReceiver();
        networkReceiver = new NetworkReceiver();
        downloadHandler = new DownloadHandler();
        tasks = new CopyOnWriteArrayList<DownloadTask>();

        registerReceivers(); // 注册接收器
        // Because the worker starts in onCreate, extra start commands to a running service do not
        // start a second loop.
        new Thread(new Runnable() { // 开启下载线程

            @Override
            public void run() {

                // If the queue is empty at creation, the loop never runs and the service stops at
                // once.
                List<Video> dq = DownloadQueue.getQueue();
                while (dq.size() > 0) {

                    final Video curTask;
                    // A pause or a lost network on the main thread can empty the queue between the
                    // size check and the read, so the head is checked again and taken under its lock.
                    synchronized (DownloadQueue.class) {
                        if (dq.isEmpty()) {
                            break;
                        }
                        curTask = dq.get(0); // 获取下载任务
                    }

                    // startNextDownload reads the current task instead of taking a parameter, so
                    // this must be set first.
                    DownloadQueue.setCurrentTask(curTask); // 设置当前下载任务
                    startNextDownload();
                    // The head is removed only after startNextDownload returns. A pause in the
                    // meantime may already have cleared it, in which case this removal does
                    // nothing.
                    DownloadQueue.removeTask(curTask);

                    // Null once onDestroy has run.
                    if (tasks != null) {

                        try {

                            // The break stops the loop after the first matching task is
                            // removed from tasks.
                            for (DownloadTask task2 : tasks) {

                                // Matched on video and chapter id only, not on book id.
                                if (task2.getVideoId().equals(curTask.getVideoId())
                                        && task2.getChapterId().equals(curTask.getChapterId())) {

                                    tasks.remove(task2);
                                    break;
                                }
                            }

                            // Waits one second between videos before the queue is read again.
                            Thread.sleep(1000);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    // Re-fetched because reset() can replace the queue with a new list.
                    dq = DownloadQueue.getQueue();
                }

                // Leads to onDestroy, which pauses anything left and releases the tasks.
                stopSelf();
            }
        }).start();
    }

    // 暂停所有下载
    private void pauseAllDownloads() {

        // When the queue is already empty nothing happens, not even the broadcast.
        List<Video> dq = DownloadQueue.getQueue();

        if (dq != null && dq.size() > 0) {

            // Holding the class lock keeps the worker and the queue's synchronized methods from
            // changing the list mid-loop. Tag 4 is the value the download list shows as paused.
            synchronized (DownloadQueue.class) {
                for (Video downloadTask : dq) {

                    VideoDownloadDao.updateDownloadTag(downloadTask.getBookId(), downloadTask.getChapterId(), downloadTask.getVideoId(), 4);
                }
            }

            Video currentTask = DownloadQueue.getCurrentTask();
            if (currentTask != null) {

                if (tasks != null) {

                    // Every task in the list is stopped, not only the one matching the current
                    // video.
                    for (DownloadTask task2 : tasks) {

                        task2.setStopped(true);
                    }
                }
            }

            // Emptying the queue also lets the worker loop exit after the running video.
            DownloadQueue.clearQueue();

            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOAD_UPDATE);
            intent.putExtra("cmd", 7); // 暂停所有下载

            // Only receivers holding this permission get the broadcast; cmd 7 tells listeners that
            // everything was paused.
            sendBroadcast(intent, "primaryclass.permission.privatepermission");
        }
    }

    // 下载错误
    private void notifyDownloadError(String bookID, String videoID, String chapterID, int chapterIndex, int videoIndex) {

        // Stops every task with the same video and chapter id, then broadcasts cmd 6 with the book
        // id, the video id and the two indexes; no chapter id extra is sent.
        Log.error(logTag, "downloadError");
        if (tasks != null) {

            for (DownloadTask task2 : tasks) {

                if (task2.getVideoId().equals(videoID) && task2.getChapterId().equals(chapterID)) {

                    task2.setStopped(true);
                }
            }
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_UPDATE);
        intent.putExtra("cmd", 6);
        intent.putExtra("bookID", bookID);
        intent.putExtra("videoID", videoID);
        intent.putExtra("chapterIndex", chapterIndex);
        intent.putExtra("videoIndex", videoIndex);

        sendBroadcast(intent, "primaryclass.permission.privatepermission");
    }

    private void registerReceivers() {

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(ACTION_DOWNLOAD_UPDATE);
        // The command and pause receivers accept broadcasts only from senders holding the private
        // permission. The connectivity receiver takes the system broadcast with no permission. All
        // three are unregistered in onDestroy.
        registerReceiver(downloadUpdateReceiver, localIntentFilter, "primaryclass.permission.privatepermission", null); // 注册接收广播

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter); // 注册接收广播

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("VODPauseFileDownloader");
        registerReceiver(pauseReceiver, filter2, "primaryclass.permission.privatepermission", null); // 注册接收广播
    }

    private String replaceHost(String newHost, String url) {

        String ret = "";

        if (url.indexOf("//") != -1) {

            String[] temp = url.split("//");
            ret = temp[0] + "//";
            ret = ret + newHost;

            if (temp.length >= 1 && temp[1].indexOf("/") != -1) {

                String[] temp1 = temp[1].split("/");

                if (temp1.length > 1) {

                    for (int i = 1; i < temp1.length; i++) {

                        ret = ret + "/" + temp1[i];
                    }
                }
            }
        }

         return ret;
    }

    // 下载当前任务
    private void startNextDownload() {

        // Returns at once if the worker set no task.
        Video curTask = DownloadQueue.getCurrentTask();
        if (curTask == null) {

            return;
        }

        // A missing download or cover URL is reported as an error right away, and no task is
        // created.
        if(StringUtils.isEmpty(curTask.getDownloadUrl()) || StringUtils.isEmpty(curTask.getCoverUrl())) {

            notifyDownloadError(curTask.getBookId(), curTask.getVideoId(), curTask.getChapterId(), curTask.getProgress(), curTask.getFileSize());
        } else {


            retryCount = 0;
            DownloadTask task = null;
            try {
                Log.info(logTag, "download:" + curTask.getVideoId());
                task = new DownloadTask(downloadHandler, context, curTask.getBookId(), curTask.getChapterId(), curTask.getVideoId(), curTask.getCoverUrl(), curTask.getDownloadUrl(), curTask.getProgress(), curTask.getFileSize(), 2);
                // Added before download() so the receivers can stop it while it runs.
                tasks.add(task);
                task.download();

            } catch (Exception e) {
                e.printStackTrace();

                // A task that threw is stopped and dropped from the list, so stop commands and
                // cleanup no longer reach it.
                if (task != null) {

                    task.setStopped(true);
                    if (tasks != null) {

                        tasks.remove(task);
                    }
                }

                if (retryCount < 1) {
                    retryCount++;

                    // The single retry uses the same download URL but swaps the host of the cover
                    // URL.
                    String coverUrl = replaceHost("v1.media.example", curTask.getCoverUrl());
                    try {

                        task = new DownloadTask(downloadHandler, context, curTask.getBookId(), curTask.getChapterId(), curTask.getVideoId(), coverUrl, curTask.getDownloadUrl(), curTask.getProgress(), curTask.getFileSize(), 2);
                        tasks.add(task);
                        task.download();
                    } catch (Exception e2) {

                        // If the retry also throws, the error path stops matching tasks and
                        // broadcasts cmd 6.
                        notifyDownloadError(curTask.getBookId(), curTask.getVideoId(), curTask.getChapterId(), curTask.getProgress(), curTask.getFileSize());
                    }
                }
            }

        }
    }

    /**
     * Created in onCreate on the main thread, so its no-argument constructor binds it to the main
     * looper and its messages run there.
     */
    private class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Intent intent = new Intent();
            // Every message must carry a map with bookID, chapterID, videoID, chapterIndex and
            // videoIndex; the two int casts unbox and throw if either index is missing.
            Map<String, Object> data = (Map<String, Object>) msg.obj;
            String bookID = (String) data.get("bookID");
            String chapterID = (String) data.get("chapterID");
            String videoID = (String) data.get("videoID");
            int chapterIndex = (int) data.get("chapterIndex");
            int videoIndex = (int) data.get("videoIndex");

            // Set before the switch, so completion and error messages clear the flag.
            isDownloading = msg.what == 2;
            switch (msg.what) {
                case 1:
                    Log.info(logTag, "下载完成");
                    VideoDownloadDao.markDownloaded(bookID, chapterID, videoID);

                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 1);
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("videoID", videoID);
                    intent.putExtra("chapterIndex", chapterIndex);
                    intent.putExtra("videoIndex", videoIndex);

                    sendBroadcast(intent, "primaryclass.permission.privatepermission");
                    break;

                case 2:

                    int downloadSize = (int) data.get("downloadSize");
                    int size = (int) data.get("size");
                    int percent = (int) data.get("percent");

                    Log.info(logTag, "下载进度：：" + percent);

                    // A progress message that has reached the full size is stored as downloaded
                    // without a progress broadcast, as with 10,000,000 of 10,000,000. Otherwise,
                    // for example 5,000,000 of 10,000,000 with percent 50 stores 5,000,000 on the
                    // current task and broadcasts cmd 2.
                    if (downloadSize >= size) {

                        VideoDownloadDao.markDownloaded(bookID, chapterID, videoID);
                    }
                    else {

                        DownloadQueue.getCurrentTask().setState(downloadSize);

                        intent.setAction(ACTION_DOWNLOAD_UPDATE);
                        intent.putExtra("cmd", 2);
                        intent.putExtra("bookID", bookID);
                        intent.putExtra("videoID", videoID);
                        intent.putExtra("downloadSize", downloadSize);
                        intent.putExtra("size", size);
                        intent.putExtra("percent", percent);
                        intent.putExtra("chapterIndex", chapterIndex);
                        intent.putExtra("videoIndex", videoIndex);

                        sendBroadcast(intent, "primaryclass.permission.privatepermission");
                    }
                    break;

                case 6: // 下载失败

                    Log.error(logTag, "下载出错");
                    notifyDownloadError(bookID, videoID, chapterID, chapterIndex, videoIndex);
                    break;
                default:
                    break;
            }
        }
    }

    final class PauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            pauseAllDownloads();
        }
    }

    final class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing cmd defaults to 6 and is ignored, as are codes 1, 2, 6 and 7 from this
            // service's own broadcasts.
            switch (intent.getIntExtra("cmd", 6)) {

                case 4: { // 停止下载
                    String bookID = intent.getStringExtra("bookID");
                    String chapterID = intent.getStringExtra("chapterID");
                    String videoID = intent.getStringExtra("videoID");

                    if (tasks != null) {

                        for (DownloadTask task2 : tasks) {

                            // Matches all three ids and stops only the first match; the return
                            // ends onReceive.
                            if (task2.getBookId().equals(bookID) && task2.getChapterId().equals(chapterID) && task2.getVideoId().equals(videoID)) {

                                task2.setStopped(true);
                                return;
                            }
                        }
                    }
                }

                break;

                default:
                    break;
            }

        }
    }

    final class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                Log.debug(logTag, "网络状态已经改变");

                boolean bl = NetworkUtils.isNetworkAvailable(context);
                // Only a lost connection pauses downloads; regaining it starts nothing here.
                if (!bl) {

                    pauseAllDownloads();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Not bindable; clients start the service and talk to it through broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {

        // Pausing runs first, while the queue and tasks still exist, so the remaining videos are
        // stored as paused before the task list is dropped.
        pauseAllDownloads();

        unregisterReceiver(downloadUpdateReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(networkReceiver);

        downloadUpdateReceiver = null;
        networkReceiver = null;
        downloadHandler = null;

        // Each task is released whether or not the pause above stopped it, since that pause acts
        // only when the queue was not empty.
        for (DownloadTask task : tasks) {

            if (task != null) {

                task.release();
            }
        }

        tasks = null;

        context = null;
        super.onDestroy();
    }
}
