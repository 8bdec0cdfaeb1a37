/*
 * Lets UI code start, pause, cancel and delete book downloads. prepare and startDownload put the
 * book into the static DownloadQueue and start ListenBookDownloadService, which drains that queue.
 * pause and cancelAll remove books from the queue and, for the book being downloaded, broadcast
 * cmd 4 so the service stops that task. Each action writes a download tag to DownloadDao: 2 from
 * startDownload, 4 from pause and cancelAll, 0 from deleteFiles, while prepare sets 3 on the book
 * only. release drops the Context, after which the context-checked methods return without effect.
 */
package com.mibevel.PrimaryClassPhone.listen.download;

import android.content.Context;
import android.content.Intent;

import app.book.Book;
import app.downloads.DownloadDao;
import app.log.Log;
import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import java.io.File;
import java.util.List;

public class DownloadController {
    private Context context;
    private static final String TAG = "com.mibevel.PrimaryClassPhone.listen.download.b";

    public DownloadController(Context context) {
        this.context = context;
    }

    /**
     * 开始下载函数,创建下载服务并且下载。
     */
    private void startDownloadService(Book book) {
        if (book == null || context == null) {
            return;
        }
        // Enqueue before startService so the worker thread finds the book. If the service is
        // already running, its loop re-reads the queue after each book and picks this one up.
        DownloadQueue.enqueue(book);
        Intent intent = new Intent(context, ListenBookDownloadService.class);
        //开始服务及下载
        context.startService(intent);
    }

    /**
     * 检查当前下载环境是否可用, 如果失败的话，则显示错误信息。
     * 检查内容包括：目录创建是否成功，网络连通是否可用，存储空间是否够用。
     *
     * @param savePath : 下载保存的存储路径
     * @return true可以下载，否不可以下载
     */
    private boolean checkDownloadEnv(String savePath) {
        //检查是否创建目录成功
        File f = new File(savePath);
        // The directory must already exist. The checks run in order (directory, network, space),
        // and the first failure shows its toast and returns false.
        if (!f.exists()) {
            GlobalToast.showMessage(context, "下载目录创建失败");
            return false;
        }
        // 检查网络是否可用
        if (NetworkUtils.isNetworkAvailable(context) == false) {
            GlobalToast.showMessage(context, "请连接网络");
            return false;
        }
        // 检查存储空间是否够用
        if (StorageUtils.hasEnoughSpace(savePath) == false) {
            GlobalToast.showMessage(context, "SD卡没有足够空间");
            return false;
        }
        return true;
    }

    /**
     * 取消所有下载，包括正在执行中的下载
     * 以及等待中的下载
     */
    public void cancelAll() {
        Log.info(TAG, "取消所有下载队列");
        List<Book> queue = DownloadQueue.getQueue();
        if (queue != null && queue.size() > 0) {
            // A failing DAO write ends the tagging loop, but the current download is still paused
            // and the queue still cleared.
            try {
                for (Book book : queue) {
                    Log.info(TAG, "for:" + book.getBookId());
                    DownloadDao.setDownloadTag(book.getBookId(), 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // pause(null) returns at once, so with no current book only the tags and the queue
            // change.
            pause(DownloadQueue.getCurrent());
            DownloadQueue.clearQueue();
        }
    }

    /**
     * 从头开始下载
     */
    public void startDownload(Book book) {
        if (book == null || context == null) {
            return;
        }
        String url = book.getDownloadUrl();//获取下载url,判断是否合法
        if (StringUtils.isEmpty(url)) {
            GlobalToast.showMessage(context, "下载地址为空，请刷新重试");
            return;
        }
        // 开始服务
        startDownloadService(book);
        // Tag 2 goes to both the in-memory book and its database row.
        book.setDownloadTag(2);
        DownloadDao.setDownloadTag(book.getBookId(), book.getDownloadTag());
    }

    /**
     * 删除本地下载文件
     */
    public void deleteFiles(Book book) {
        if (book == null) {
            return;
        }
        //删除book本地文件
        String zipFilePath = StorageUtils.getRootPath() + File.separator + "listen" + File.separator
                + AppConstants.getSeparator() + book.getBookId();
        FileUtils.deleteRecursively(zipFilePath);
        book.setDownloadTag(0);
        //更新数据库下载标记
        DownloadDao.setDownloadTag(book.getBookId(), book.getDownloadTag());
    }

    /**
     * 暂停下载
     */
    public void pause(Book book) {
        if (book == null || context == null) {
            return;
        }
        Book current = DownloadQueue.getCurrent();
        //如果正在下载中
        if (current != null) {
            // Books are compared by id rather than identity, so a different Book object with the
            // same id still stops the running task.
            if (current.getBookId().equals(book.getBookId())) {
                Log.info(TAG, "暂停当前下载");
                Intent intent = new Intent();
                intent.putExtra("cmd", 4);
                intent.putExtra("bookID", book.getBookId());
                intent.setAction(ListenBookDownloadService.ACTION_DOWNLOAD_UPDATE);
                // Only receivers holding this permission get the broadcast; the service's
                // DownloadCommandReceiver registers with it and stops the task with the matching
                // bookID.
                context.sendBroadcast(intent,
                        "primaryclass.permission.privatepermission");
            }
        }
        // Runs whether or not the book was current, so a waiting book is also dropped from the
        // queue and tagged 4.
        DownloadQueue.removeById(book.getBookId());
        book.setDownloadTag(4);
        Log.info(TAG, book.getBookId() + "-" + book.getDownloadTag());
        //更新数据库下载标记
        DownloadDao.setDownloadTag(book.getBookId(), book.getDownloadTag());
    }

    public void release() {
        context = null;
    }

    public void prepare(Book book) {
        if (book == null) {
            return;
        }
        // The record is saved before the version check, so a book with no version still gets a
        // database row but is never enqueued.
        String uid = AppConfig.getInstance().getString("uid");
        //预新建一条下载记录入数据库
        DownloadDao.saveDownload(book.getBookId(), uid, book.getDownloadUrl());
        String version = book.getVersion();
        if (StringUtils.isEmpty(version)) {
            return;
        }
        // The version string is used as the zip's file path, since the service passes it to
        // BookDownloadTask as savePath, so its parent folder is the download directory checked
        // here.
        File vf = new File(version);
        String path = vf.getParentFile().getAbsolutePath();//获取父目录
        if (!checkDownloadEnv(path)) {
            return;
        }
        book.setDownloadTag(3);
        // 开始服务
        startDownloadService(book);
    }
}
