/*
 * Runs queued book downloads one after another and turns task results into ACTION_DOWNLOAD_UPDATE
 * broadcasts. onCreate registers three receivers, builds a DownloadHandler on the main thread and
 * starts a worker thread. That thread takes the head of DownloadQueue, marks it current and starts
 * a BookDownloadTask for it, then removes both and moves on until the queue is empty. Tasks post
 * coded Messages to the handler, which relays them with a cmd extra under the private permission.
 * A pause command, the pause action and network loss stop tasks; onDestroy stops everything and
 * detaches the handler from every task.
 */
package com.mibevel.PrimaryClassPhone.listen.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import app.book.Book;
import app.downloads.DownloadDao;
import app.log.Log;
import com.utils.NetworkUtils;
import com.utils.StringUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 下载具体实现类。
 * </p>
 */
public class ListenBookDownloadService extends Service {

    /**
     * 此广播为下载信息变化时的
     * 信息标识。
     */
    public static final String ACTION_DOWNLOAD_UPDATE = "listen.downloadUpdate";
    /**
     * Set to true whenever the handler processes a task message.
     */
    public static boolean downloading = false;

    private String logTag;
    private Context context;
    private NetworkChangeReceiver networkReceiver;
    private PauseDownloadReceiver pauseReceiver;
    private DownloadCommandReceiver downloadCommandReceiver;

    private DownloadHandler handler;
    /**
     * Tasks started by the worker thread. The CopyOnWriteArrayList lets the handler, receivers and
     * worker iterate while another thread removes entries. onDestroy sets it to null, which stops
     * new tasks from starting.
     */
    private List<BookDownloadTask> downloadTasks;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //处理下载任务发来的消息
    @SuppressLint("HandlerLeak")
    private class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();

            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            //发送的消息中肯定含有bookID
            String bookID = (String) map.get("bookID");
            int sortIndex = (Integer) map.get("position");
            downloading = true;
            switch (msg.what) {
                case 1: //下载并解压完成
                    Log.info(logTag, "下载并解压完成");
                    DownloadDao.resetDownloadTag(bookID);
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 1);
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("position", sortIndex);
                    sendBroadcast(intent,
                            "primaryclass.permission.privatepermission");
                    break;
                case 2:// 下载进度变化
                    int downloadSize = (Integer) map.get("downloadSize");
                    int size = (Integer) map.get("size");
                    int percent = (Integer) map.get("percent");
                    Log.info(logTag, "下载进度：：" + percent);
                    // A progress message at or past the full size is not relayed; BookDownloadTask
                    // reports completion with code 1 after extraction instead.
                    if (downloadSize >= size) return;
                    Book current1 = DownloadQueue.getCurrent();
                    if (current1 != null) {// 及时记录下载字节总数
                        // Stores the bytes downloaded so far on the current Book through
                        // setFileSize.
                        current1.setFileSize(downloadSize);
                    }
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 2);
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("downloadSize", downloadSize);
                    intent.putExtra("size", size);
                    intent.putExtra("percent", percent);
                    intent.putExtra("position", sortIndex);
                    sendBroadcast(intent,
                            "primaryclass.permission.privatepermission");
                    break;
                case 5:// 正在解压中
                    Log.info(logTag, "解压中");
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 5);
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("position", sortIndex);
                    sendBroadcast(intent,
                            "primaryclass.permission.privatepermission");
                    break;
                case 6:// 出错了
                    Log.error(logTag, "下载出错");
                    sendDownloadError(bookID, sortIndex);
                    break;
                case 9:// 解压失败
                    Log.error(logTag, "文件解压失败");
                    // Removing from the CopyOnWriteArrayList inside the for-each is allowed
                    // because the loop walks a snapshot; every task with this id is removed.
                    if (downloadTasks != null) {
                        for (BookDownloadTask bookDownloadTask : downloadTasks) {
                            if (bookDownloadTask.getBookId().equals(bookID)) {
                                downloadTasks.remove(bookDownloadTask);
                            }
                        }
                    }
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 9);
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("position", sortIndex);
                    sendBroadcast(intent,
                            "primaryclass.permission.privatepermission");
                    break;
            }
        }
    }

    /**
     * Used by handler code 6 and by startNextDownload on bad book data or a failed start: it stops
     * each task with the id, then broadcasts cmd 6.
     */
    private void sendDownloadError(String bookID, int position) {
        Log.debug(logTag, "downloadError bookId = " + bookID);
        List<BookDownloadTask> tasks = downloadTasks;
        if (tasks != null) {
            for (BookDownloadTask bookDownloadTask : tasks) {
                if (bookDownloadTask.getBookId().equals(bookID)) {
                    bookDownloadTask.setStopped(true);
                }
            }
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_UPDATE);
        intent.putExtra("cmd", 6);
        intent.putExtra("bookID", bookID);
        intent.putExtra("position", position);
        sendBroadcast(intent,
                "primaryclass.permission.privatepermission");
    }

    /**
     * 停止当前下载并清空下载队列。
     */
    private void stopAllDownloads() {
        List<Book> queue = DownloadQueue.getQueue();
        // The book being downloaded stays at the head of the queue until the worker finishes it,
        // so this check also covers an active download.
        if (queue != null && queue.size() > 0) {
            // A failing DAO write skips the remaining tags, but the tasks are still stopped and
            // the queue cleared.
            try {
                for (Book book : queue) {
                    DownloadDao.setDownloadTag(book.getBookId(), 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (DownloadQueue.getCurrent() != null) {
                //取消正在下载的任务
                if (downloadTasks != null) {
                    // Every task in the list is stopped, not only the current book's.
                    for (BookDownloadTask t : downloadTasks) {
                        t.setStopped(true);
                    }
                }
            }
            DownloadQueue.clearQueue();//清空下载队列
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOAD_UPDATE);
            intent.putExtra("cmd", 7);
            sendBroadcast(intent,
                    "primaryclass.permission.privatepermission");
        }
    }

    final class PauseDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopAllDownloads();
        }

    }

    final class DownloadCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver also hears the service's own ACTION_DOWNLOAD_UPDATE broadcasts. Those
            // carry cmd 1, 2, 5, 6, 7 or 9 and match no case, and a missing cmd defaults to 6,
            // which is ignored too. Only cmd 4, as sent by DownloadController.pause, stops the
            // task with that bookID.
            int cmd = intent.getIntExtra("cmd", 6);
            switch (cmd) {
                case 4:
                    String bookID = intent.getStringExtra("bookID");
                    if (downloadTasks != null) {
                        for (BookDownloadTask t : downloadTasks) {
                            if (t.getBookId().equals(bookID)) {
                                t.setStopped(true);
                                break;
                            }
                        }
                    }
                    break;
            }

        }

    }

    final class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.debug(logTag, "网络状态已经改变");
                boolean available = NetworkUtils.isNetworkAvailable(context);
                if (available == false) {
                    stopAllDownloads();
                }
            }
        }

    }

    private void registerReceivers() {
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(ACTION_DOWNLOAD_UPDATE);
        // The command and pause receivers only accept broadcasts from senders holding the private
        // permission; the connectivity receiver below is registered without one.
        registerReceiver(downloadCommandReceiver, commandFilter,
                "primaryclass.permission.privatepermission", null);

        // 注册网络状态变化广播
        IntentFilter networkFilter = new IntentFilter();
        networkFilter
                .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkFilter);

        // 注册下载队列暂停广播
        IntentFilter pauseFilter = new IntentFilter();
        pauseFilter.addAction("pauseFileDownloader");
        registerReceiver(pauseReceiver, pauseFilter,
                "primaryclass.permission.privatepermission", null);
    }

    /**
     * 为当前下载的book启动下载任务。
     */
    private void startNextDownload() {
        Book book = DownloadQueue.getCurrent();
        if (book != null) {
            // getVersion is the zip's save path, so a book missing it or a URL cannot be
            // downloaded and is reported as error 6.
            boolean dataInvalid = StringUtils.isEmpty(book.getVersion()) || StringUtils.isEmpty(book.getDownloadUrl());
            if (dataInvalid) {
                sendDownloadError(book.getBookId(), book.getSortIndex());
                return;
            }
            BookDownloadTask dt;
            // Shares this lock with onDestroy, so no task is added after the list is nulled; a
            // null list means the service is being destroyed and nothing starts.
            synchronized (this) {
                if (downloadTasks == null) return;
                // The task captures the handler held at this moment; onDestroy later detaches it.
                dt = new BookDownloadTask(handler, context, book.getBookId(), book.getDownloadUrl(),
                        book.getVersion(), book.getSortIndex());
                downloadTasks.add(dt);
            }
            try {
                dt.download();//开始下载
            } catch (Exception e) {
                e.printStackTrace();
                sendDownloadError(book.getBookId(), book.getSortIndex());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = ListenBookDownloadService.this;
        logTag = ListenBookDownloadService.this.getClass().getName();
        downloadCommandReceiver = new DownloadCommandReceiver();
        pauseReceiver = new PauseDownloadReceiver();
        networkReceiver = new NetworkChangeReceiver();
        handler = new DownloadHandler();
        downloadTasks = new CopyOnWriteArrayList<>();
        registerReceivers();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                List<Book> queue = DownloadQueue.getQueue();
                // The queue is re-read after each book, so books enqueued meanwhile are downloaded
                // and a cleared queue ends the loop.
                while (queue.size() > 0) {
                    Book current = queue.get(0);
                    DownloadQueue.setCurrent(current);
                    startNextDownload();
                    // The book leaves the queue only after startNextDownload returns. Its task is
                    // then dropped from the list, and the loop pauses one second before taking the
                    // next head.
                    DownloadQueue.remove(current);
                    if (downloadTasks != null) {
                        try {
                            for (BookDownloadTask t : downloadTasks) {
                                if (t.getBookId().equals(
                                        current.getBookId())) {
                                    downloadTasks.remove(t);
                                    break;
                                }
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    queue = DownloadQueue.getQueue();//查询下一个
                }
                // With the queue empty the service stops itself. The looper is quit before loop(),
                // so loop() returns at once and the thread ends.
                stopSelf();
                Looper.myLooper().quitSafely();
                Looper.loop();

            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Stopping downloads first, while receivers and tasks still exist, also broadcasts cmd 7
        // if the queue was non-empty.
        stopAllDownloads();
        unregisterReceiver(downloadCommandReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(networkReceiver);
        downloadCommandReceiver = null;
        networkReceiver = null;
        // Uses the same lock as startNextDownload. Detaching makes each task's sendToHandler drop
        // later messages instead of posting to this service's handler.
        synchronized (this) {
            handler = null;
            for (BookDownloadTask t : downloadTasks) {
                if (t != null) {
                    t.detachHandler();
                }
            }
            downloadTasks = null;
        }
        context = null;
        super.onDestroy();
    }
}
