/*
 * Runs queued book downloads one at a time on a background thread and passes each task's results
 * to the rest of the app as ACTION_DOWNLOAD_UPDATE broadcasts guarded by the private permission.
 * The thread takes the head of the static DownloadQueue, marks it current and starts a
 * BookDownloadTask through startNextDownload. It then drops that book and its task, and stops the
 * service once the queue is empty. Tasks post Messages to DownloadHandler, whose what code picks
 * the notify method and the cmd extra it broadcasts. Three receivers stop a single task, or cancel
 * everything on a pauseFileDownloader broadcast or when the network is lost.
 */
package com.mibevel.PrimaryClassPhone.book.download;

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

import app.book.Book;
import app.book.DownloadDao;
import app.log.Log;
import com.utils.NetworkUtils;
import com.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 教材下载服务
 * */
@SuppressLint({ "HandlerLeak"})
public class BookDownloadService extends Service {
	public static final String ACTION_DOWNLOAD_UPDATE = "com.downloadUpdate";
	// Copy-on-write, so the loop thread, the handler and the receivers can walk the list while
	// others add or remove; onDestroy sets it to null, hence the null checks below.
	private List<BookDownloadTask> tasks;
	private PauseReceiver pauseReceiver;
	private CancelAllReceiver cancelAllReceiver;
	private NetworkReceiver networkReceiver;
	private Context context;
	// The handler sets this to true on every message and this class never resets it.
	public static boolean messageHandled = false;
	private DownloadHandler handler;
	private String logTag;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		logTag = this.getClass().getName();
		pauseReceiver = new PauseReceiver();
		cancelAllReceiver = new CancelAllReceiver();
		networkReceiver = new NetworkReceiver();
		// Created in onCreate, which runs on the main thread, so task messages are handled on the
		// main thread.
		handler = new DownloadHandler();
		tasks = new CopyOnWriteArrayList<BookDownloadTask>();
		registerReceivers();

		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Book> queue = DownloadQueue.getQueue();
				// The queue is read again at the end of each pass, so books that
				// DownloadController adds while the loop runs are picked up without a new thread.
				while (queue.size() > 0) {
					Book book = queue.get(0);
					DownloadQueue.setCurrentTask(book);
					// If the version or URL is empty this only broadcasts an error; the book is
					// still removed below.
					startNextDownload();
					DownloadQueue.removeTask(book);
					if (tasks != null) {
						try {
							// Break right after remove, because only the first matching task is
							// dropped. The list is copy-on-write, so this for-each is safe while
							// other threads change it.
							for (BookDownloadTask b : tasks) {
								if (b.getBookId().equals(book.getBookId())) {
									tasks.remove(b);
									break;
								}
							}
							// Waits one second before the next book is taken.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					queue = DownloadQueue.getQueue();
				}
				// Reached only when the queue is empty; a later startService creates the service
				// again and onCreate starts a fresh loop.
				BookDownloadService.this.stopSelf();
			}
		}).start();
	}

	// finish data is {bookID, position, path}
	private void notifyDownloadFinished(Map<String, Object> data) {
		final Intent intent = new Intent();
		String bookId = (String) data.get("bookID");
		// Unboxing cannot fail on a missing key here because BookDownloadTask.sendMessage puts
		// bookID and position into every message.
		int pos = (Integer) data.get("position");
		String path = (String) data.get("path");
		Log.info(logTag, "下载并解压完成");
		intent.setAction(ACTION_DOWNLOAD_UPDATE);
		intent.putExtra("cmd", 1);
		intent.putExtra("bookID", bookId);
		intent.putExtra("position", pos);
		intent.putExtra("path", path);
		BookDownloadService.this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	// progress data is {bookID, position, downloadSize, size, percent}
	private void notifyDownloadProgressChanged(Map<String, Object> data) {
		final Intent intent = new Intent();
		final String bookId = (String) data.get("bookID");
		final int pos = (Integer) data.get("position");
		final int downloadSize = (Integer) data.get("downloadSize");
		final int size = (Integer) data.get("size");
		final int percent = (Integer) data.get("percent");
		Log.info(logTag, "下载进度：：" + percent);
		// Only partial progress is broadcast: at 500 of 1000 bytes a cmd 2 goes out, but at 1000
		// of 1000 nothing is sent, since completion arrives after extraction as cmd 1.
		if (downloadSize < size) {
			//记录已下载大小
			final Book book = DownloadQueue.getCurrentTask();
			if (book != null) {
				book.setFileSize(downloadSize);
			}
			intent.setAction(ACTION_DOWNLOAD_UPDATE);
			intent.putExtra("cmd", 2);
			intent.putExtra("bookID", bookId);
			intent.putExtra("downloadSize", downloadSize);
			intent.putExtra("size", size);
			intent.putExtra("percent", percent);
			intent.putExtra("position", pos);
			BookDownloadService.this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
		}
	}

	// decompress data is {bookID, position}
	private void notifyDecompressChanged(Map<String, Object> data) {
		final Intent intent = new Intent();
		final String bookId = (String) data.get("bookID");
		final int pos = (Integer) data.get("position");
		Log.info(logTag, "解压中");
		intent.setAction(ACTION_DOWNLOAD_UPDATE);
		intent.putExtra("cmd", 5);
		intent.putExtra("bookID", bookId);
		intent.putExtra("position", pos);
		BookDownloadService.this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	// decompress error data is {bookID, position}
	private void notifyDecompressError(Map<String, Object> data) {
		final Intent intent = new Intent();
		final String bookId = (String) data.get("bookID");
		final int pos = (Integer) data.get("position");
		Log.error(logTag, "文件解压失败");
		// Only the first task with this id is removed; the task has already stopped itself before
		// sending code 9.
		if (this.tasks != null) {
			for (BookDownloadTask task : tasks) {
				if (task.getBookId().equals(bookId)) {
					tasks.remove(task);
					break;
				}
			}
		}
		intent.setAction(ACTION_DOWNLOAD_UPDATE);
		intent.putExtra("cmd", 9);
		intent.putExtra("bookID", bookId);
		intent.putExtra("position", pos);
		BookDownloadService.this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	// download error for {bookID, position}
	private void notifyDownloadError(String bookId, int position) {
		Log.debug(logTag, "downloadError bookId = " + bookId);
		if (this.tasks != null) {
			// Unlike the decompress error, every matching task is stopped and none is removed
			// here; the loop in onCreate removes the task after startNextDownload returns.
			for (BookDownloadTask task : tasks) {
				if (task.getBookId().equals(bookId)) {
					task.setStopped(true);
				}
			}
		}
		final Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_UPDATE);
		intent.putExtra("cmd", 6);
		intent.putExtra("bookID", bookId);
		intent.putExtra("position", position);
		BookDownloadService.this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DOWNLOAD_UPDATE);
		// PauseReceiver listens on the same action the service broadcasts, so it also receives the
		// service's own updates, but it acts only on cmd 4, which DownloadController.pauseDownload
		// sends.
		registerReceiver(pauseReceiver, filter, "primaryclass.permission.privatepermission", null);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Unlike the other two receivers, this one requires no permission from the sender.
		registerReceiver(networkReceiver, filter2);
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("pauseFileDownloader");
		registerReceiver(cancelAllReceiver, filter3, "primaryclass.permission.privatepermission", null);
	}

	// The book's version is passed as the file save path, its sort index as position, its free
	// flag as type, and 2 as the thread count.
	private void startNextDownload() {
		final Book book = DownloadQueue.getCurrentTask();
		if (book == null) {
			return;
		}
		// A book with an empty version or URL gets no task, only a cmd 6 error broadcast.
		if (StringUtils.isEmpty(book.getVersion())) {
			notifyDownloadError(book.getBookId(), book.getSortIndex());
			return;
		}
		if (StringUtils.isEmpty(book.getDownloadUrl())) {
			notifyDownloadError(book.getBookId(), book.getSortIndex());
			return;
		}
		try {
			final BookDownloadTask downloader = new BookDownloadTask(handler, context, book.getBookId(), book.getDownloadUrl(),
					book.getVersion(), book.getSortIndex(), book.getFreeFlag(), 2);
			// The task is added before download() so receivers and error handlers can find it by
			// book id.
			tasks.add(downloader);
			downloader.download();
		} catch (Exception e) {
			e.printStackTrace();
			notifyDownloadError(book.getBookId(), book.getSortIndex());
		}
	}

	// Does nothing on an empty queue, so no cmd 7 goes out then. Otherwise every queued book is
	// tagged 4, every task is stopped if a book is current, and the queue is cleared, so the loop
	// in onCreate finds it empty and stops the service.
	private void cancelAllDownloads() {
		List<Book> queue = DownloadQueue.getQueue();
		if (queue != null && queue.size() > 0) {
			try {
				for(Book book : queue){
					// An exception here leaves the later books untagged, but the tasks are still
					// stopped and the queue still cleared.
					DownloadDao.updateDownloadTagByBook(book.getBookId(), 4);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (DownloadQueue.getCurrentTask() != null) {
				if (tasks != null) {
					for (BookDownloadTask task : tasks) {
						task.setStopped(true);
					}
				}
			}
			DownloadQueue.clearQueue();
			final Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_UPDATE);
			intent.putExtra("cmd", 7);
			BookDownloadService.this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling first tags the queued books and stops the tasks while the receivers and the
		// handler still exist.
		cancelAllDownloads();
		unregisterReceiver(pauseReceiver);
		unregisterReceiver(cancelAllReceiver);
		unregisterReceiver(networkReceiver);
		pauseReceiver = null;
		networkReceiver = null;
		handler = null;
		// tasks is set to null only after each task has dropped its handler reference.
		for (BookDownloadTask task : tasks) {
			if (task != null) {
				task.release();
			}
		}
		tasks = null;
		context = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 取消下载广播
	 * */
	final class PauseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd defaults to 6, which is ignored like every value except 4.
			int cmd = intent.getIntExtra("cmd", 6);
			if (cmd == 4) {
				String bookId = intent.getStringExtra("bookID");
				if (tasks != null) {
					for (BookDownloadTask task : tasks) {
						if (task.getBookId().equals(bookId)) {
							task.setStopped(true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 网络连接状态的广播
	 * */
	final class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.debug(logTag, "网络状态已经改变");
				// Only a loss of connectivity acts; getting it back restarts nothing.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					cancelAllDownloads();
				}
			}
		}
	}

	/**
	 * 取消所有的下载广播
	 * */
	final class CancelAllReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			cancelAllDownloads();
		}
	}

	private class DownloadHandler extends Handler {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Map<String, Object> data = (Map<String, Object>) msg.obj;
			String bookId = (String) data.get("bookID");
			int pos = (Integer) data.get("position");
			messageHandled = true;
			// Codes not listed here are ignored.
			switch (msg.what) {
				case 6:
					Log.error(logTag, "下载出错");
					notifyDownloadError(bookId, pos);
					break;
				case 1:
					notifyDownloadFinished(data);
					break;
				case 2:
					notifyDownloadProgressChanged(data);
					break;
				case 5:
					notifyDecompressChanged(data);
					break;
				case 9:
					notifyDecompressError(data);
					break;
			}
		}
	}
}
