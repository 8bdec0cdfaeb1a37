package com.mibevel.PrimaryClassPhone.tool.huiben;

import com.mibevel.PrimaryClassPhone.model.bean.Book;
import com.mibevel.PrimaryClassPhone.tool.video.CatalogParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A catalogue of books as {@code <book id="" name="" lock="" url=""/>} (lock "0": not open yet; url: the page it opens). */
public class BookListParser {

    public static List<Book> parse(InputStream in) throws Exception {
        List<Book> books = new ArrayList<>();
        for (Map<String, String> item : CatalogParser.parseItems(in, "book")) {
            Book book = new Book();
            book.setBookId(item.get("id"));
            book.setBookName(item.get("name"));
            book.setLockState(item.get("lock"));
            book.setUrl(item.get("url"));
            books.add(book);
        }
        return books;
    }
}
