package com.mibevel.PrimaryClassPhone.tool.huiben;

import app.book.Book;

import com.mibevel.PrimaryClassPhone.tool.video.CatalogParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The picture-book files: a catalogue and a series' books.xml list books as
 * {@code <book id="" name="" uid="" url="" remark=""/>} (uid "0": not open yet; url "0": nothing to
 * download); a book's time.lrc holds one "[mm:ss.xx]" line per page start, the last one where the
 * audio of the last page ends.
 */
public class BookXmlParser {

    public static List<Book> parse(InputStream in) throws Exception {
        List<Book> books = new ArrayList<>();
        for (Map<String, String> item : CatalogParser.parseItems(in, "book")) {
            Book book = new Book();
            book.setBookId(item.get("id"));
            book.setBookName(item.get("name"));
            book.setUid(item.get("uid"));
            book.setDownloadUrl(item.get("url"));
            book.setRemark(item.get("remark"));
            books.add(book);
        }
        return books;
    }

    /** A catalogue: its series, as books. */
    public static List<Book> parseBooks(InputStream in) throws Exception {
        return parse(in);
    }

    /** Each line runs from its start to the next line's start; null when the file can't be read. */
    public static List<LyricLine> parseLrc(String path) {
        List<LyricLine> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            for (String text; (text = reader.readLine()) != null; ) {
                if (!text.contains("[")) {
                    continue;
                }
                LyricLine line = new LyricLine();
                line.parseLine(text.trim());
                line.setEndTime(line.getStartTime());
                if (!lines.isEmpty()) {
                    lines.get(lines.size() - 1).setEndTime(line.getStartTime());
                }
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return lines;
    }
}
