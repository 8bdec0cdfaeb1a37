/*
 * Holds static state shared by DownloadController and the service's worker thread: a list of
 * waiting books and the book being downloaded. Every method is synchronized on the class. getQueue
 * lazily creates the list, so it never returns null. reset drops both the list and the current
 * book.
 */
package com.mibevel.PrimaryClassPhone.listen.download;

import app.book.Book;

import java.util.ArrayList;

public class DownloadQueue {
    private static Book currentBook = null;// 当前正在下载的book
    private static ArrayList<Book> queue = null;// 下载队列

    static synchronized void enqueue(Book book) {
        getQueue();
        if (queue != null) {
            queue.add(book);
        }
    }

    public static synchronized void clearQueue() {
        getQueue().clear();
    }

    /**
     * @return 获取当前正在下载的book。
     */
    public static synchronized Book getCurrent() {
        return currentBook;
    }

    public static synchronized ArrayList<Book> getQueue() {
        if (queue == null) {
            queue = new ArrayList<>();
        }
        return queue;
    }

    public static synchronized void reset() {
        currentBook = null;
        if (queue != null) {
            queue.clear();
        }
        queue = null;
    }

    public static synchronized void removeById(String bookID) {
        // The break is needed because removing from an ArrayList inside its for-each would throw
        // ConcurrentModificationException on the next step; only the first book with that id is
        // removed.
        for (Book book : getQueue()) {
            if (book.getBookId().equals(bookID)) {
                getQueue().remove(book);
                break;
            }
        }
    }

    /**
     * 移除下载任务
     */
    public static synchronized void remove(Book book) {
        if (queue != null) {
            queue.remove(book);
        }
    }

    /**
     * 设置当前下载的book
     */
    static synchronized void setCurrent(Book book) {
        currentBook = book;
    }

}
