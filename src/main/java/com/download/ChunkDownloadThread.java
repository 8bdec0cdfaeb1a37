/*
 * Downloads one byte block of a file over HTTP and writes it into place in a shared local file, as
 * one of several workers started by FileDownloader. The block is fixed by threadId and blockSize,
 * and the thread resumes from position, which is the number of bytes of this block already
 * written. After each buffer is written, the new position is reported back through saveProgress
 * and addDownloadedBytes. The finished and failed flags are polled by FileDownloader, which starts
 * a fresh thread for a failed block from its last saved position.
 */
package com.download;

import app.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件线程
 */
public class ChunkDownloadThread extends Thread {
	private final static String TAG = "DownloadThread";

	private File file;
	private URL url;
	private int blockSize;

	/**
	 * One-based block index: block n starts at byte blockSize * (n - 1), and FileDownloader passes
	 * i + 1.
	 */
	private int threadId = -1;
	/**
	 * Volatile because it is written here and read from other threads through getPosition.
	 */
	private volatile int position;
	private volatile boolean finished = false;
	private volatile boolean failed = false;
	private FileDownloader downloader;

	public ChunkDownloadThread(FileDownloader downloader, URL url, String savePath, int blockSize, int downlength, int threadId) {
		this.url = url;
		this.blockSize = blockSize;
		this.downloader = downloader;
		this.threadId = threadId;
		this.position = downlength;
		this.file = new File(savePath);
	}

	public long getPosition() {
		return position;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	public void run() {
		// A block that is already complete does nothing, and neither flag is set.
		if (position < blockSize) { // 未下载完成
			HttpURLConnection conn;
			RandomAccessFile randOut = null;
			InputStream inStream = null;
			// 开始位置
			int startPos = blockSize * (threadId - 1) + position;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Referer", url.toString());
				conn.setRequestProperty("Charset", "UTF-8");
				// 结束位置
				int endPos = blockSize * threadId - 1;
				if (endPos > downloader.getFileSize()) {
					endPos = downloader.getFileSize();
				}
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);// 设置获取实体数据的范围
				conn.setRequestProperty("Connection", "Keep-Alive");
				Log.info(TAG, "线程id" + threadId + "开始位置" + startPos + "，结束位置" + endPos);
				conn.connect();
			} catch (IOException e) {
				// A connection failure marks the thread failed so the poll loop in FileDownloader
				// restarts it.
				e.printStackTrace();
				failed = true;
				return;
			}

			try {
				int respCode = conn.getResponseCode();
				Log.info(TAG, "线程id" + threadId + "，响应码=" + respCode);
				// 响应码不是206意味着不支持断点续传
				if (respCode == HttpURLConnection.HTTP_PARTIAL) {
					inStream = conn.getInputStream();

					byte[] buffer = new byte[100 * 1024];
					// "rwd" mode writes file content synchronously to storage, and seeking to
					// startPos places this block at its offset in the preallocated file.
					randOut = new RandomAccessFile(this.file, "rwd");
					randOut.seek(startPos);
					int len = -1;
					while (((len = inStream.read(buffer, 0, buffer.length)) != -1)) {
						// The stop check runs after a read but before the write, so the bytes just
						// read are dropped and position counts only written bytes.
						if (downloader.isStopped()) {
							break;
						}
						randOut.write(buffer, 0, len);
						// Position is advanced first, then persisted, then added to the shared
						// total, so the saved progress matches what is on disk.
						position = position + len;
						downloader.saveProgress(threadId, position);
						downloader.addDownloadedBytes(len);
					}
					randOut.close();
					inStream.close();
					// This is also reached when the loop broke because of a stop request.
					finished = true;
				} else {
					Log.warn(TAG, "线程id" + threadId + "，异常状态码" + respCode);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				failed = true;
				Log.error(TAG, "线程id" + threadId + "，异常" + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				Log.error(TAG, "线程id" + threadId + "，异常" + e.toString());
			} finally {
				if (randOut != null) {
					try {
						randOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				conn.disconnect();
			}
		}
	}
}
