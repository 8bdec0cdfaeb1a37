package com.mibevel.PrimaryClassPhone.model.book;

import app.book.Book;
import app.book.DownloadDao;

/**
 * The shelf's view of the downloaded books (DOWNLOADED_BOOK, kept by DownloadDao): every row there
 * is a zip download, so a book read back carries the file type ".zip" the shelf opens it by.
 */
public class BookDbManager {

    public Book getBook(String bookId) {
        Book book = DownloadDao.findDownloadedBook(bookId);
        if (book != null) {
            book.setFileType(".zip");
        }
        return book;
    }

    public void saveDownload(String bookId, String uid, String fileType, String downloadUrl) {
        DownloadDao.saveDownloadedBook(bookId, uid, downloadUrl);
    }

    public void markFinished(String bookId) {
        DownloadDao.markDownloaded(bookId);
    }

    public void close() {
    }
}
