/*
 * Reads an e-book's books.xml into Book objects, one per book element, keeping their order. It
 * goes through CatalogParser's shared attribute reader.
 */
package com.mibevel.PrimaryClassPhone.tool.ebook;

import com.mibevel.PrimaryClassPhone.tool.video.CatalogParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** An e-book's books.xml: its chapters as {@code <book title="" file="" status=""/>}, in order. */
public class BookXmlParser {

    public static List<Book> parse(InputStream in) throws Exception {
        // Plain e-book chapters use Book itself as the type.
        return parse(in, Book::new);
    }

    /**
     * The factory lets EbookParser get EbookTrack objects from the same reading. An attribute
     * missing from an element leaves the matching field null.
     */
    static <T extends Book> List<T> parse(InputStream in, Supplier<T> factory) throws Exception {
        List<T> books = new ArrayList<>();
        for (Map<String, String> item : CatalogParser.parseItems(in, "book")) {
            T book = factory.get();
            book.setTitle(item.get("title"));
            book.setFileName(item.get("file"));
            book.setStatus(item.get("status"));
            books.add(book);
        }
        return books;
    }
}
