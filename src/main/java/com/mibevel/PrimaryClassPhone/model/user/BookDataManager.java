package com.mibevel.PrimaryClassPhone.model.user;

import app.book.Book;

import data.BookUserDao;

import java.util.HashMap;
import java.util.List;

/**
 * The user's own books (BOOK_USER joined with BOOKS, kept by BookUserDao).
 */
public class BookDataManager {

    public void clearBooks(String uid) {
        BookUserDao.deleteUserBooks(uid);
    }

    public void addBook(String uid, String bookId) {
        BookUserDao.replaceUserBook(uid, bookId);
    }

    public Book getBook(String uid, String bookId) {
        return typed(BookUserDao.findUserBook(uid, bookId));
    }

    /**
     * The user's books but the one opened last: "list", and "grade", the grade of the first of
     * them (-1 when the user has none).
     */
    public HashMap<String, Object> getGradeBooks(String uid, String lastOpen) {
        List<Book> books = BookUserDao.findUserBooks(uid, lastOpen);
        if (books != null) {
            for (Book book : books) {
                typed(book);
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("grade", books == null || books.isEmpty() ? -1 : books.get(0).getGradeId());
        result.put("list", books);
        return result;
    }

    /** The tables keep no file type: the readers' books (English 3, Chinese 8) are read from zips. */
    private static Book typed(Book book) {
        if (book != null) {
            book.setFileType(book.getSubjectId() == 3 || book.getSubjectId() == 8 ? ".zip" : "");
        }
        return book;
    }

    public void close() {
    }
}
