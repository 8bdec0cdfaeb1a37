package com.mibevel.PrimaryClassPhone.dub.download;

import database.Video;

import java.util.ArrayList;

public class DownloadQueue {
	/**
	 * Shared static state between the service and controller. The methods below lock the class,
	 * and a caller on another thread holds the same lock while it reads or iterates the list.
	 */
	private static ArrayList<Video> queue;
	private static Video currentTask; // 当前正在下载的任务

	/**
	 * 将任务放入下载队列
	 */
	public static synchronized void enqueue(Video task) {
		if (getQueue() != null) {
			getQueue().add(task);
		}
	}

	/**
	 * 清空下载队列
	 */
	public static synchronized void clearQueue() {
		// getQueue creates the list if needed, so this never sees null.
		getQueue().clear();
	}

	/**
	 * 清除当前任务和下载队列
	 */
	public static synchronized void reset() {
		currentTask = null;
		if (queue != null) {
			queue.clear();
		}
		// The next getQueue call then creates a new empty list.
		queue = null;
	}

	public static synchronized void removeTask(Video task) {
		if (queue != null) {
			queue.remove(task);
		}
	}

	public static synchronized void removeTaskById(String chapterId, String videoId) {
		ArrayList<Video> taskList = getQueue();
		for (Video video : taskList) {
			if (video.getVideoId().equals(videoId) && video.getChapterId().equals(chapterId)) {
				getQueue().remove(video);
				// The break is required; removing while iterating and then continuing would fail.
				break;
			}
		}
	}

	public static synchronized ArrayList<Video> getQueue() {
		// Lazy creation means getQueue never returns null.
		if (queue == null) {
			queue = new ArrayList<>();
		}
		return queue;
	}

	/**
	 * 获取当前正在下载的任务
	 */
	public static Video getCurrentTask() {
		return currentTask;
	}

	public static void setCurrentTask(Video book) {
		DownloadQueue.currentTask = book;
	}
}
