/*
 * Reads the XML catalogues with a pull parser. parseItems collects the attributes of every element
 * with a given name, and the two parse methods here map those attribute maps into Book or
 * VideoInfo objects. The e-book and picture-book parsers use the same parseItems. An attribute
 * missing from an element leaves its field null, and attributes not named here are ignored.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.util.Xml;

import app.book.Book;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The video catalogues: english_video.xml lists books as {@code <book id="" name=""/>}, a book's
 * books.xml its videos as {@code <video title="" image="" file=""/>}.
 */
public class CatalogParser {

    public static List<Book> parseBookCatalog(InputStream in) throws Exception {
        List<Book> books = new ArrayList<>();
        for (Map<String, String> item : parseItems(in, "book")) {
            Book book = new Book();
            // Only id and name are taken from a catalogue entry.
            book.setBookId(item.get("id"));
            book.setBookName(item.get("name"));
            books.add(book);
        }
        return books;
    }

    public static List<VideoInfo> parseVideoList(InputStream in) throws Exception {
        List<VideoInfo> videos = new ArrayList<>();
        for (Map<String, String> item : parseItems(in, "video")) {
            VideoInfo video = new VideoInfo();
            video.setTitle(item.get("title"));
            // "image" is kept as a key and "file" as the path, both without extension.
            video.setImageKey(item.get("image"));
            video.setPath(item.get("file"));
            videos.add(video);
        }
        return videos;
    }

    /** The attributes of every element named tag, in document order. */
    public static List<Map<String, String>> parseItems(InputStream in, String tag) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // The stream is read as UTF-8 and is not closed here.
        parser.setInput(in, "UTF-8");
        List<Map<String, String>> items = new ArrayList<>();
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            // Elements are matched by name at any depth, so nested elements with the same name are
            // all collected. Text content is ignored.
            if (type == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                Map<String, String> item = new HashMap<>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Attributes are stored under their names as written; an element with no
                    // attributes still adds an empty map.
                    item.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                items.add(item);
            }
        }
        return items;
    }
}
