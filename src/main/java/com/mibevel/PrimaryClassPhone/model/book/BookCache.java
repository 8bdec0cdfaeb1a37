package com.mibevel.PrimaryClassPhone.model.book;

import app.book.Book;
import app.book.BookDao;

import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The books the server listed for the shelf, by group: live lectures (a start time), textbooks of
 * the editions (edition below 9) and the other courses. The user's own books (flag "n") are kept
 * in the BOOKS and BOOK_USER tables instead (BookDataManager); every book is saved in BOOKS.
 */
public class BookCache {

    private final List<Book> userBooks = new ArrayList<Book>();
    private final List<Book> editionBooks = new ArrayList<Book>();
    private final List<Book> extraBooks = new ArrayList<Book>();

    public void add(Book book) {
        BookDao.saveBook(book);
        if (StringUtils.isNotEmpty(book.getStartTime())) {
            userBooks.add(book);
        } else if (!"n".equals(book.getFlag())) {
            (book.getEditionId() < 9 ? editionBooks : extraBooks).add(book);
        }
    }

    public void clear() {
        userBooks.clear();
        editionBooks.clear();
        extraBooks.clear();
    }

    public void close() {
        clear();
    }

    public List<Book> getUserBooks() {
        return userBooks;
    }

    public List<Book> getEditionBooks() {
        return editionBooks;
    }

    public List<Book> getExtraBooks() {
        return extraBooks;
    }
}
