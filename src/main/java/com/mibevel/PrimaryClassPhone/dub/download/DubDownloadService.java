/*
 * Started service that downloads queued videos one at a time on a worker thread. The worker takes
 * the head of the static DownloadQueue, publishes it as the current task, and builds a
 * DownloadUnzipTask that reports back through DownloadHandler. The handler records completion in
 * DownloadedVideoDao and rebroadcasts progress, completion and errors on ACTION_DOWNLOAD_UPDATE
 * with cmd codes. The same action carries incoming stop commands (cmd 4), and losing the network
 * runs finishAll. When the queue is empty the worker calls stopSelf; onDestroy runs finishAll,
 * unregisters both receivers and releases every task.
 */
package com.mibevel.PrimaryClassPhone.dub.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import app.dubbing.DownloadedVideoDao;
import app.log.Log;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import database.Video;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("HandlerLeak")
public class DubDownloadService extends Service {
	private Context context;
	private String tag;
	private DownloadReceiver commandReceiver;// 广播接收器
	private NetworkReceiver networkReceiver;
	/**
	 * Copy-on-write so the worker can remove entries while receivers and the handler iterate it.
	 */
	private List<DownloadUnzipTask> downloads; // 下载任务池
	private DownloadHandler handler;

	public final static String ACTION_DOWNLOAD_UPDATE = "com.dub.downloadUpdate";
	/**
	 * Static and true only while the latest handler message was a progress message (what == 2).
	 */
	public static boolean isDownloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	/**
	 * 发送错误
	 */
	private void broadcastError(String bookID, String videoID, String chapterID, int chapterIndex, int videoIndex) {
		Log.error(tag, "downloadError");
		//终止下载
		if (downloads != null) {
			for (DownloadUnzipTask task : downloads) {
				// Stops every pooled task with the same video and chapter, not only the first
				// match.
				if (task.getVideoId().equals(videoID) && task.getChapterId().equals(chapterID)) {
					task.setStopped(true);
				}
			}
		}

		Intent intent2 = new Intent();
		intent2.setAction(ACTION_DOWNLOAD_UPDATE);
		// The error broadcast carries book and video IDs plus the two indices, but no chapter ID.
		intent2.putExtra("cmd", 6);
		intent2.putExtra("bookID", bookID);
		intent2.putExtra("videoID", videoID);
		intent2.putExtra("chapterIndex", chapterIndex);
		intent2.putExtra("videoIndex", videoIndex);
		this.sendBroadcast(intent2, "primaryclass.permission.privatepermission");
	}
	/**
	 * 终止并完成所有下载队列
	 */
	private void finishAll() {
		// Does nothing, including no broadcast, when the queue is already empty.
		List<Video> queue = DownloadQueue.getQueue();
		if (queue != null && queue.size() > 0) {
			synchronized (DownloadQueue.class) {
				for (Video book : queue) {
					DownloadedVideoDao.updateDownloadTag(book.getBookId(), book.getChapterId(), book.getVideoId(), 4);
				}
			}
			// 停止当前下载
			if (DownloadQueue.getCurrentTask()!= null) {
				// Every pooled download is stopped, not only the one matching the current task.
				if (downloads != null) {
					for (DownloadUnzipTask download : downloads) {
						download.setStopped(true);
					}
				}
			}
			DownloadQueue.clearQueue();
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_UPDATE);
			// cmd 7 tells listeners the whole queue was ended; DownloadReceiver ignores it.
			intent.putExtra("cmd", 7);
			this.sendBroadcast(intent, "primaryclass.permission.privatepermission");
		}
	}

	/**
	 * 注册广播接收器
	 */
	private void registerReceivers() {
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction(ACTION_DOWNLOAD_UPDATE);
		// Only senders holding this permission can deliver commands, matching the permission
		// DownloadController broadcasts with.
		this.registerReceiver(commandReceiver, localFilter, "primaryclass.permission.privatepermission", null);

		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(networkReceiver, netFilter);
	}

	/**
	 * 启动下一个任务下载
	 */
	private void startNextDownload() {
		Video task = DownloadQueue.getCurrentTask();
		DownloadUnzipTask download = null;
		if (task != null) {
			// Either URL empty means no task is created and an error broadcast goes out instead.
			if (StringUtils.isEmpty(task.getDownloadUrl())
					|| StringUtils.isEmpty(task.getCoverUrl())) {
				broadcastError(task.getBookId(), task.getVideoId(), task.getChapterId(), task.getProgress(), task.getFileSize());
			}else{
				try {
					Log.info(tag, "download:" + task.getVideoId());
					download = new DownloadUnzipTask(handler, context, task.getBookId(), task.getChapterId(), task.getVideoId(),
													 task.getCoverUrl(), task.getDownloadUrl(), task.getProgress(), task.getFileSize(), 2);
					// Added to the pool before download() so a stop command or finishAll can reach
					// it.
					downloads.add(download);
					download.download();
				} catch (Exception e) {
					e.printStackTrace();
					// download is null if the constructor threw, in which case nothing was added
					// to the pool.
					if (download != null && downloads != null) {
						download.setStopped(true);
						downloads.remove(download);
					}
					broadcastError(task.getBookId(), task.getVideoId(), task.getChapterId(), task.getProgress(), task.getFileSize());
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.context = this;
		this.tag = this.getClass().getName();
		commandReceiver = new DownloadReceiver();
		networkReceiver = new NetworkReceiver();
		// Created on the thread running onCreate, so its messages are handled there, not on the
		// worker.
		handler = new DownloadHandler();
		downloads = new CopyOnWriteArrayList<>();

		registerReceivers();

		// Worker that drains the queue; it ends the service once the queue is empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this thread a Looper; Looper.loop is never called, so nothing is
				// dispatched on it.
				Looper.prepare();
				List<Video> queue = DownloadQueue.getQueue();
				while (queue.size() > 0) {
					Video task;
					// A cancel or a lost network on the main thread can empty the queue between the
					// size check and the read, so the head is checked again and taken under its lock.
					synchronized (DownloadQueue.class) {
						if (queue.isEmpty()) {
							break;
						}
						task = queue.get(0);
					}
					// Set before startNextDownload, which reads the task back through
					// getCurrentTask.
					DownloadQueue.setCurrentTask(task);
					startNextDownload();
					// Removed by identity after its attempt, whether it succeeded or failed.
					DownloadQueue.removeTask(task);
					// 移除已结束的下载任务
					if (downloads != null) {
						try {
							for (DownloadUnzipTask w : downloads) {
								if (w.getVideoId().equals(task.getVideoId()) && w.getChapterId().equals(task.getChapterId())) {
									// The pool entry is dropped so finishAll and stop commands no
									// longer see it.
									downloads.remove(w);
									break;
								}
							}
							// One-second pause between tasks; an InterruptedException is only
							// printed and the loop continues.
							Thread.sleep(1000L);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Re-read each pass because DownloadQueue.reset discards the list and getQueue
					// then creates a new one.
					queue = DownloadQueue.getQueue();
				}

				// 没有未下载的，关闭服务
				stopSelf();
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		// Run before the receivers and pool are cleared, because it stops tasks in the pool and
		// broadcasts.
		finishAll();

		unregisterReceiver(commandReceiver);
		unregisterReceiver(networkReceiver);
		commandReceiver = null;
		networkReceiver = null;
		handler = null;

		// Iterating here is only valid if downloads is still non-null, which holds until the line
		// below.
		for (DownloadUnzipTask downloadTask : downloads) {
			if (downloadTask != null) {
				downloadTask.release();
			}
		}
		downloads = null;
		context = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 下载消息处理
	 *
	 */
	private class DownloadHandler extends Handler {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			// msg.obj must be a Map with these keys; chapterIndex and videoIndex are unboxed, so a
			// missing key throws.
			Map<String, Object> temp = (Map<String, Object>) msg.obj;
			String bookID = (String) temp.get("bookID");
			String chapterID = (String) temp.get("chapterID");
			String videoID = (String) temp.get("videoID");

			int chapterIndex = (Integer) temp.get("chapterIndex");
			int videoIndex = (Integer) temp.get("videoIndex");

			isDownloading = msg.what == 2;
			switch (msg.what) {
			case 2: // 下载中
				int downloadSize = (Integer) temp.get("downloadSize");
				int size = (Integer) temp.get("size");
				int percent = (Integer) temp.get("percent");
				Log.info(tag, "下载进度：：" + percent);

				// Reaching the full size marks the video downloaded without a progress broadcast.
				if (downloadSize >= size)/*下载完成*/ {
					DownloadedVideoDao.markDownloaded(bookID, chapterID, videoID);
				}else {
					Video book = DownloadQueue.getCurrentTask();
					// Uses the shared current task, so a progress message assumes that task is
					// still set.
					book.setState(downloadSize);// 设置正在下载数量
					// 发送广播通知更新进度条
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
			case 1: // 完成
				Log.info(tag, "下载完成");
				//标记下载完成
				DownloadedVideoDao.markDownloaded(bookID, chapterID, videoID);
				intent.setAction(ACTION_DOWNLOAD_UPDATE);
				intent.putExtra("cmd", 1);
				intent.putExtra("bookID", bookID);
				intent.putExtra("videoID", videoID);
				intent.putExtra("chapterIndex", chapterIndex);
				intent.putExtra("videoIndex", videoIndex);
				sendBroadcast(intent, "primaryclass.permission.privatepermission");
				break;
			// Unzip failure and download error both end in the same cmd 6 broadcast via
			// broadcastError.
			case 9: // 解压失败
			case 6: // 下载出错
				Log.error(tag, "下载出错");
				broadcastError(bookID, videoID, chapterID, chapterIndex, videoIndex);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 命令接收器
	 */
	final class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd defaults to 6, which is not acted on, so only an explicit 4 stops
			// anything.
			int cmd = intent.getIntExtra("cmd", 6);
			if (cmd == 4) {
				String bookId = intent.getStringExtra("bookID");
				String chapterId = intent.getStringExtra("chapterID");
				String videoId = intent.getStringExtra("videoID");

				if (downloads != null) {
					for (DownloadUnzipTask download : downloads) {
						// All three IDs must match, and only the first matching task is stopped.
						if (download.getBookId().equals(bookId) && download.getChapterId().equals(chapterId)
								&& download.getVideoId().equals(videoId)) {
							download.setStopped(true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 网络状态广播接收器，当网络状态改变时会收到此广播
	 *
	 */
	final class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				Log.debug(tag, "网络状态已经改变");
				// Only losing connectivity acts; regaining it does not restart downloads.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					finishAll();
				}
			}
		}
	}
}
