/*
 * Used by UI code to start, pause, cancel and delete book downloads. Starting adds the book to the
 * static DownloadQueue and calls startService for BookDownloadService, whose loop consumes the
 * queue. Pausing the current book sends the cmd 4 broadcast that the service's PauseReceiver turns
 * into a stopped task. Download tags go to DownloadDao along the way: 2 on start, 4 on pause or
 * cancel, 0 on delete. After release clears the context, startDownload and pauseDownload return at
 * once.
 */
package com.mibevel.PrimaryClassPhone.book.download;

import android.content.Context;
import android.content.Intent;

import app.book.Book;
import app.book.DownloadDao;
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

/**
 * 教材下载控制器
 */
public class DownloadController {
    private static final String TAG = "com.mibevel.PrimaryClassPhone.book.download.b";
    private Context context;

    public DownloadController(Context context) {
        this.context = context;
    }

    /**
     * Only books with free flag "n" are tagged 4, unlike the service's cancel, which tags every
     * queued book; an exception while tagging skips the remaining tags but not the pause.
     */
    public void cancelAll() {
        Log.info(TAG, "取消所有下载队列");
        List<Book> queue = DownloadQueue.getQueue();
        if (queue != null && queue.size() > 0) {
            try {
                for (Book book : queue) {
                    if (book != null) {
                        if (book.getFreeFlag().equals("n")) {
                            DownloadDao.updateDownloadTagByBook(book.getBookId(), 4);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The current book may be null, in which case pauseDownload returns at once.
            pauseDownload(DownloadQueue.getCurrentTask());
            DownloadQueue.clearQueue();
        }
    }

    /**
     * 开始下载
     */
    public void startDownload(Book b) {
        if (b == null || context == null) {
            return;
        }
        if (StringUtils.isEmpty(b.getDownloadUrl())) {
            GlobalToast.showMessage(context, "下载地址为空，请刷新重试");
            return;
        }
        // Unlike prepareDownload, no directory, network or space check runs here.
        enqueueAndStart(b);
        b.setDownloadTag(2);
        DownloadDao.updateDownloadTagByBook(b.getBookId(), b.getDownloadTag());
    }

    private void enqueueAndStart(Book b) {
        if (b == null || context == null) {
            return;
        }
        DownloadQueue.addTask(b);
        final Intent intent = new Intent(context, BookDownloadService.class);
        // If the service is already running, onCreate does not run again; its loop finds the new
        // book when it rereads the queue.
        context.startService(intent);
    }

    /**
     * 删除文件
     */
    public void deleteDownloadedFiles(final Book mBook) {
        if (mBook == null) {
            return;
        }
        // The path is storage root, separator, AppConstants separator, book id. The tag becomes 0
        // and is saved for any book, since the shelf keeps a row for each book it downloads.
        final String bookPath = StorageUtils.getStorageRoot()
                + File.separator + AppConstants.getSeparator() + mBook.getBookId();
        FileUtils.deleteRecursively(bookPath);
        mBook.setDownloadTag(0);
        DownloadDao.updateDownloadTagByBook(mBook.getBookId(), mBook.getDownloadTag());
    }

    public void pauseDownload(Book b) {
        if (b == null || context == null) {
            return;
        }
        final Book task = DownloadQueue.getCurrentTask();
        // Only the book now downloading needs the broadcast; a waiting book is just taken out of
        // the queue.
        if (task != null && task.getBookId().equals(b.getBookId())) {
            Log.info(TAG, "暂停当前下载");
            final Intent intent = new Intent();
            intent.putExtra("cmd", 4);
            intent.putExtra("bookID", b.getBookId());
            intent.setAction(BookDownloadService.ACTION_DOWNLOAD_UPDATE);
            context.sendBroadcast(intent, "primaryclass.permission.privatepermission");
        }
        DownloadQueue.removeTaskById(b.getBookId());
        b.setDownloadTag(4);
        if (b.getFreeFlag().equals("n")) {
            // The file size saved here is the value the service's progress handler writes into the
            // current queued Book as bytes arrive.
            DownloadDao.updateDownloadTagWithIndex(b.getBookId(), b.getDownloadTag(), b.getFileSize());
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        context = null;
    }

    /**
     * 准备下载
     * 1.下载信息写入数据库
     * 2.校验下载目录、网络及空间
     * 3.修改教材下载状态，开始下载
     */
    public void prepareDownload(Book b) {
        if (b == null) {
            return;
        }
        if (b.getFreeFlag().equals("n")) {
            // The record is saved before any check, so it exists even if a later check fails.
            String uid = AppConfig.getInstance().getString("uid");
            DownloadDao.saveDownloadedBook(b.getBookId(), uid, b.getDownloadUrl());
        }
        // The version field holds the file path; its parent directory is the book directory that
        // gets created and checked.
        final String url = b.getVersion();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        final File f = new File(url);
        String bookDir = f.getParentFile().getAbsolutePath();
        if (!checkDownloadPrerequisites(bookDir)) {
            return;
        }

        // Tag 3 is set on the object only and is not written to the database here.
        b.setDownloadTag(3);
        enqueueAndStart(b);
    }

    /**
     * The directory is created here if it does not exist yet. Checks run in order and
     * only the first failure is shown.
     */
    private boolean checkDownloadPrerequisites(String bookDir) {
        File dirFile = new File(bookDir);
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            GlobalToast.showMessage(context, "下载目录创建失败");
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalToast.showMessage(context, "请连接网络");
            return false;
        }
        if (!StorageUtils.hasEnoughSpace(bookDir)) {
            GlobalToast.showMessage(context, "SD卡没有足够空间");
            return false;
        }
        return true;
    }
}
