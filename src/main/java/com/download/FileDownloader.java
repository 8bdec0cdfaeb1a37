/*
 * An abstract multi-threaded HTTP downloader that can resume. A subclass supplies context, url,
 * savePath and threadCount, and implements onPrepared and onProgress. download() first runs
 * prepareDownload, which checks the URL, reads the file size, reconciles the local file with saved
 * progress and computes blockSize. It then preallocates the file, starts one ChunkDownloadThread
 * per unfinished block, stores the per-thread progress, and polls every pollIntervalMs. On each
 * poll it restarts failed threads and reports progress until no thread is left running. Workers
 * share threadProgress and downloadedBytes through the synchronized saveProgress and
 * addDownloadedBytes, and they read the stopped flag after each buffer they read.
 */
package com.download;

import android.content.Context;

import com.utils.StringUtils;

import app.log.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支持断点续传的文件下载程序<br>
 */
public abstract class FileDownloader {
	private static final String TAG = "FileDownloader";

	protected Context context;
	/**
	 * Created in prepareDownload, so close() does nothing before download() runs.
	 */
	private DownloadProgressDao dao;
	/** 下载连接 */
	protected String url;
	/** 已下载字节数 */
	protected int downloadedBytes = 0;
	/** 文件总字节数 */
	protected int fileSize = 0;
	/** 下载文件线程 */
	private ChunkDownloadThread[] threads;
	/** 下载文件保存路径 */
	protected String savePath;
	/** 进度条 */
	protected int progress;
	/** 是否停止 */
	protected boolean stopped = false;
	/** 下载文件 */
	protected File file;
	/** HttpUrlConnection */
	protected HttpURLConnection connection = null;
	/** 下载块大小 */
	protected int blockSize;
	/** 下载线程个数 */
	protected int threadCount = 1;
	/** 缓存线程进度 */
	protected Map<Integer, Integer> threadProgress = new ConcurrentHashMap<Integer, Integer>();
	/** 判断下载进程 */
	protected boolean running = true;
	/** 检验周期，默认1000ms */
	protected int pollIntervalMs = 1000;

	/**
	 * 
	 * @throws Exception
	 */
	private void prepareDownload() throws Exception {
		// The array is sized before the URL check, because the block math and getThreadCount rely
		// on its length.
		this.threads = new ChunkDownloadThread[threadCount];
		// checkUrl either returns true or throws, so this block runs whenever no exception occurs.
		if (checkUrl(this.url)) {
			// 获取文件大小
			this.fileSize = connection.getContentLength();
			connection.disconnect();
			if (this.fileSize <= 0) {
				throw new RuntimeException("Unkown file size ");
			}
			// Both branches create the same file; when savePath is null neither runs and file
			// keeps whatever value it already had.
			if (StringUtils.isNotEmpty(savePath)) {
				this.file = new File(savePath);
			} else if (this.savePath != null) {
				this.file = new File(savePath);
			}
			// 连接下载库
			this.dao = new DownloadProgressDao(this.context);
			// The file is preallocated to the full size, so a file of any other length cannot be
			// resumed: it is deleted along with its saved rows. A missing file also clears the
			// rows.
			if (this.file.exists()) {
				if (this.file.length() != fileSize) {
					this.file.delete();
					this.dao.deleteByPath(url);
				}
			} else {
				this.dao.deleteByPath(url);
			}
			// 通过下载库存储的数据取得当前各个线程下载的进度，并累计下载过的数据总量
			Map<Integer, Integer> logMap = dao.loadProgress(url);
			if (logMap.size() > 0) {
				for (Map.Entry<Integer, Integer> entry : logMap.entrySet()) {
					threadProgress.put(entry.getKey(), entry.getValue());
				}
			}
			// Saved progress counts only when there is one entry per thread; in that case thread
			// ids 1..n are summed into downloadedBytes.
			if (threadProgress.size() == this.threads.length) {
				for (int i = 0; i < this.threads.length; i++) {
					downloadedBytes += threadProgress.get(i + 1);
				}
			}
			int fileSize = this.fileSize;
			// 分几块进行下载
			this.blockSize = (fileSize % this.threads.length) == 0 ? fileSize / this.threads.length : fileSize / this.threads.length + 1;
			this.progress = (int) ((((float) downloadedBytes / getFileSize()) * 100));
			Log.info(TAG, "文件总大小" + fileSize + "，下载块大小" + blockSize);
			onPrepared();
		}
	}

	/**
	 * Synchronized because every worker thread adds its bytes here at the same time.
	 */
	synchronized protected void addDownloadedBytes(int downloadedBytes) {
		this.downloadedBytes += downloadedBytes;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		if (dao != null) {
			dao.close();
		}
	}

	/**
	 * 检查文件是否正常可以下载<br>
	 * @param urlTmp
	 * @return
	 * @throws Exception
	 */
	public boolean checkUrl(String urlTmp) throws Exception {
		try {
			URL urlInst = new URL(urlTmp);
			// Resolving the host first means an unknown host fails here and is reported as a
			// connection failure.
			String ip = InetAddress.getByName(urlInst.getHost()).getHostAddress();
			Log.info(TAG, "下载地址：" + urlTmp + " ip地址：" + ip);
			connection = (HttpURLConnection) urlInst.openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Language", "zh-CN");
			connection.setRequestProperty("Referer", urlTmp);
			connection.setRequestProperty("Charset", "UTF-8");
			// 不使用gzip压缩
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			// 能够取到准确的最新内容，而不是缓存
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("If-Modified-Since", "0");
			connection.connect();
			int stateCode = connection.getResponseCode();
			Log.info(TAG, "响应码" + stateCode);
			// Only 200 is accepted; any other code or exception disconnects the connection and
			// rethrows a generic Exception.
			if (stateCode != 200) {
				throw new Exception("responseCode not equal 200 ");
			}
			return true;
		} catch (Exception e) {
			if (connection != null) {
				connection.disconnect();
			}
			e.printStackTrace();
			Log.debug(TAG, "下载连接失败");
			throw new Exception("下载连接失败");
		}
	}

	/**
	 * 以多线程的方式下载文件<br>
	 * @throws Exception
	 */
	public int download() throws Exception {
		// 读取下载记录，分配好各线程下载的文件块
		prepareDownload();
		// Preallocating the file lets each thread seek to its own offset, and it makes the length
		// check in prepareDownload pass on a later resume.
		RandomAccessFile randOut = new RandomAccessFile(this.file, "rw");
		if (this.fileSize > 0) {
			randOut.setLength(this.fileSize);
		}
		randOut.close();
		URL url = new URL(this.url);
		// When the saved progress does not cover every thread, every block starts again from zero.
		if (threadProgress.size() != this.threads.length) {
			threadProgress.clear();
			for (int i = 0; i < this.threads.length; i++) {
				threadProgress.put(i + 1, 0);
			}
			downloadedBytes = 0;
		}
		// 开启线程进行下载
		for (int i = 0; i < this.threads.length; i++) {
			// 判断线程是否已经完成下载,否则继续下载
			if (threadProgress.get(i + 1) < this.blockSize && downloadedBytes < this.fileSize) {
				this.threads[i] = new	ChunkDownloadThread(this, url, this.savePath, this.blockSize, this.threadProgress.get(i + 1), i + 1);
				this.threads[i].setPriority(7);
				this.threads[i].start();
			} else {
				this.threads[i] = null;
			}
		}
		// The rows are replaced with the current map, so that updateThreadProgress has a row to
		// update for each thread.
		dao.deleteByPath(this.url);
		dao.saveProgress(this.url, this.threadProgress);
		while (running) {
			Thread.sleep(this.pollIntervalMs);
			// The loop assumes all work is done, and any live, unfinished thread sets running back
			// to true.
			this.running = false;
			for (int i = 0; i < this.threads.length; i++) {
				if (this.threads[i] != null && !this.threads[i].isFinished()) {
					this.running = true;
					// The restart begins from the last position that thread saved in
					// threadProgress.
					if (this.threads[i].isFailed()) {// 如果下载失败,再重新下载
						this.threads[i] = new	ChunkDownloadThread(this, url, this.savePath, this.blockSize, this.threadProgress.get(i + 1), i + 1);
						this.threads[i].setPriority(7);
						this.threads[i].start();
					}
				}
			}
			// For example, 500 of 2000 bytes gives 25.
			this.progress = (int) ((((float) downloadedBytes / this.fileSize) * 100));
			Log.info(TAG, "已下载" + this.downloadedBytes + "，百分比" + this.progress);
			onProgress();
		}
		// Rows are kept only after a stop, so that a later download() can resume from them.
		if (!stopped) {
			dao.deleteByPath(this.url);
		}
		if (progress >= 100 || stopped) {
			close();
		}
		return this.downloadedBytes;
	}

	public abstract void onPrepared();

	public abstract void onProgress() throws Exception;

	public int getFileSize() {
		return this.fileSize;
	}

	public int getThreadCount() {
		return this.threads.length;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Workers check this after each read, leave their loop, and mark themselves finished, which
	 * lets the poll loop end.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	/**
	 * Synchronized so that each call updates the map entry and its database row together, with no
	 * other worker's update in between.
	 */
	synchronized protected void saveProgress(int threadId, int downloaded) {
		this.threadProgress.put(threadId, downloaded);// 更新特定线程特定的下载长度
		this.dao.updateThreadProgress(this.url, threadId, downloaded);// 更新数据库中的特定线程下载长度
	}

}
