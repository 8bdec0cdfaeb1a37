/*
 * Static store shared by DownloadController and BookDownloadService, holding the books waiting to
 * download and the one now downloading. getQueue creates the list on first use; clearQueue keeps
 * that list, while reset drops it and the current book.
 */
package com.mibevel.PrimaryClassPhone.book.download;

import app.book.Book;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 下载队列
 */
public class DownloadQueue {
	private static Book currentTask;
	private static ArrayList<Book> queue;

	public static void addTask(Book task) {
		getQueue();
		if (queue != null) {
			queue.add(task);
		}
	}

	public static void removeTask(Book task) {
		if (queue != null) {
			queue.remove(task);
		}
	}

	public static ArrayList<Book> getQueue() {
		if (queue == null) {
			queue = new ArrayList<Book>();
		}
		return queue;
	}

	public static void setCurrentTask(Book book) {
		DownloadQueue.currentTask = book;
	}

	public static Book getCurrentTask() {
		return currentTask;
	}

	public static void clearQueue() {
		getQueue().clear();
	}

	public static void reset() {
		currentTask = null;
		if (queue != null) {
			queue.clear();
		}
		queue = null;
	}

	/**
	 * 按教材id移除教材
	 * */
	public static void removeTaskById(String bookId) {
		Iterator<Book> tasks = getQueue().iterator();
		while (tasks.hasNext()) {
			Book task = tasks.next();
			if (task.getBookId().equals(bookId)) {
				getQueue().remove(task);
				// Returning right after the removal stops the iterator from advancing over a
				// changed list, which would throw ConcurrentModificationException; only the first
				// match is removed.
				return;
			}
		}
	}
}
