/*
 * Reads a book's data files into model objects: loadLrc and loadButtons first decrypt the whole
 * file with RNCryptorNative, while loadLessons and loadItems parse plain XML straight from disk.
 * loadLrc turns the decrypted text into a LyricDocument one line at a time. The other three walk
 * the XML with a pull parser, matching element and attribute names case-insensitively. The methods
 * share no state and can be called in any order; each returns null when its file does not exist,
 * and the XML loaders log a parse error and return whatever they had built up to that point.
 */
package com.mibevel.PrimaryClassPhone.book.english;

import android.util.Base64;

import com.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.log.Log;

import app.word.Bounds;
import app.word.LyricDocument;
import app.word.Track;

import tgio.rncryptor.RNCryptorNative;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class EnglishBookParser {

    /**
     * Returns null if the file does not exist, or if the decrypted text cannot be turned into a
     * stream or read. Otherwise it returns a LyricDocument with one line per CRLF-separated line
     * of the decrypted text.
     */
    static LyricDocument loadLrc(String filePath) {
        LyricDocument lyricDocument = null;
        StringBuilder sbResult = new StringBuilder();
        File loadFile = new File(filePath);
        if(loadFile.exists()){
            // The key is the reverse of this constant string; loadButtons builds it the same way,
            // so the two must change together.
            String Key = new StringBuilder("DECRYPT_KEY_PLACEHOLDER").reverse().toString();
            // The whole file is read into memory and handed to decrypt as a Base64 string rather
            // than as raw bytes.
            String pwd = Base64.encodeToString(FileUtils.readFileBytes(loadFile), Base64.DEFAULT);
            RNCryptorNative cryptor = new RNCryptorNative();
            String decrypted = cryptor.decrypt(pwd, Key);
            InputStream inputStream = null;
            try {
                // If decrypted is null this throws, the catch logs it, inputStream stays null and
                // the check below returns null.
                inputStream = new  ByteArrayInputStream(decrypted.getBytes(StandardCharsets.UTF_8));
                Log.info("BookXML", "lrc解密完成");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                return null;
            }
            try {
                // Each UTF-8 byte becomes one char in the range 0 to 255, so a multi-byte
                // character is split across several chars here and rebuilt per line below.
                while (true) { // 按字节读取
                    final int i = inputStream.read();
                    if (i == -1) { // -1：数据读取结束标志
                        break;
                    }
                    final char c = (char) i;
                    sbResult.append(c);
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Only the CRLF pair splits lines, so text using bare LF stays in one entry; split
            // also drops trailing empty entries.
            String[] file = sbResult.toString().split("\\r\\n");
            if (file.length > 0) {
                lyricDocument = new LyricDocument();
                try {
                    for (String line : file) {
                        // 转码为utf-8
                        String text = new String(line.getBytes("8859_1"), StandardCharsets.UTF_8);
                        lyricDocument.addLine(text);
                    }
                } catch (Exception e) {
                    // A conversion failure stops the loop, and the document keeps only the lines
                    // added before it.
                    e.printStackTrace();
                }
            }
        }
        return lyricDocument;
    }

    /**
     * 加载按钮
     */
    static List<Bounds> loadButtons(String filePath) {
        // bounds holds the most recent button element, so the x, y, width and height elements that
        // follow fill in that button until the next button element starts.
        Bounds bounds = null;
        // Stays null when the file does not exist. Otherwise it is created at START_DOCUMENT, the
        // parser's first event, so XML without button elements yields an empty list.
        List<Bounds> buttons = null;
        File loadFile = new File(filePath);
        if (loadFile.exists()) {
            String Key = new StringBuilder("DECRYPT_KEY_PLACEHOLDER").reverse().toString();
            String pwd = Base64.encodeToString(FileUtils.readFileBytes(loadFile), Base64.DEFAULT);
            RNCryptorNative cryptor = new RNCryptorNative();
            String decrypted = cryptor.decrypt(pwd, Key);
            InputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(decrypted.getBytes(StandardCharsets.UTF_8));
                Log.info("BookXML", "xml解密完成");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
                    xmlPullParser.setInput(inputStream, "UTF-8");
                    //开始解析
                    int eventType = xmlPullParser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String nodeName = "";
                        switch (eventType) {
                            //开始文档事件
                            case XmlPullParser.START_DOCUMENT:
                                buttons = new ArrayList<>();
                                break;
                            //开始元素事件
                            case XmlPullParser.START_TAG:
                                nodeName = xmlPullParser.getName();
                                if (nodeName.equalsIgnoreCase("button")) {
                                    // Each button element adds its Bounds to the list at once; its
                                    // coordinates arrive later from child elements.
                                    bounds = new Bounds();
                                    if (buttons != null) {
                                        buttons.add(bounds);
                                    }
                                    // 获取单个结点属性
                                    int count = xmlPullParser.getAttributeCount();
                                    for (int i = 0; i < count; i++) {
                                        String key = xmlPullParser.getAttributeName(i);
                                        // Every attribute of a button goes through parseInt, not
                                        // only id, so a non-numeric value throws and the outer
                                        // catch returns the buttons gathered so far.
                                        int value = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                                        // The id value is stored with setColor, and
                                        // EnglishPageView reads getColor back as the page number
                                        // the button belongs to.
                                        if (key.equalsIgnoreCase("id")) {
                                            // 当前按钮所在页数
                                            bounds.setColor(value);
                                        }
                                    }
                                } else if (nodeName.equalsIgnoreCase("x")) {
                                    // Coordinate elements seen before any button element are
                                    // skipped, because bounds is still null.
                                    if (bounds != null) {
                                        bounds.setLeft(Float.parseFloat(xmlPullParser.nextText()));
                                    }
                                } else if (nodeName.equalsIgnoreCase("y")) {
                                    if (bounds != null) {
                                        bounds.setTop(Float.parseFloat(xmlPullParser.nextText()));
                                    }
                                } else if (nodeName.equalsIgnoreCase("width")) {
                                    // The width element is stored with setHeight and height with
                                    // setWidth. EnglishPageView.buildButtons reads them crossed
                                    // the same way, so the XML width still sizes the button
                                    // horizontally; change both sides together.
                                    if (bounds != null) {
                                        bounds.setHeight(Float.parseFloat(xmlPullParser.nextText()));
                                    }
                                } else if (nodeName.equalsIgnoreCase("height")) {
                                    if (bounds != null) {
                                        bounds.setWidth(Float.parseFloat(xmlPullParser.nextText()));
                                    }
                                }
                                break;
                            //完成元素事件
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        //进入下一个元素并触发相应事件
                        eventType = xmlPullParser.next();
                    }
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return buttons;
    }

    /**
     * 加载音频索引
     */
    static List<Track> loadLessons(String lessonFile, String bookNO) {
        // Stays null until the first element named lesson plus bookNO, so a file without such
        // elements returns null rather than an empty list.
        List<Track> tracks = null;
        File loadFile = new File(lessonFile);
        if (loadFile.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(lessonFile);
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                //开始解析
                int eventType = xmlPullParser.getEventType();
                Track track = null;
                // bookNO is appended as given: bookNO "2" matches elements named lesson2, LESSON2
                // and so on.
                String tagName = "lesson" + bookNO;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String nodeName;
                    switch (eventType) {
                        //开始元素事件
                        case XmlPullParser.START_TAG:
                            nodeName = xmlPullParser.getName();
                            if (nodeName.equalsIgnoreCase(tagName)) {
                                if (tracks == null) {
                                    tracks = new ArrayList<>();
                                }
                                // Attribute mapping: English to title, Chinese to artist, yinbiao
                                // to album, info to year, juzi1 to genre, juyi1 to path. Other
                                // attributes are ignored.
                                track = new Track();
                                // 获取单个结点属性
                                int count = xmlPullParser.getAttributeCount();
                                for (int i = 0; i < count; i++) {
                                    String key = xmlPullParser.getAttributeName(i);
                                    String value = xmlPullParser.getAttributeValue(i);
                                    if (key.equalsIgnoreCase("English")) {
                                        track.setTitle(value);
                                    } else if (key.equalsIgnoreCase("Chinese")) {
                                        track.setArtist(value);
                                    } else if (key.equalsIgnoreCase("yinbiao")) {
                                        track.setAlbum(value);
                                    } else if (key.equalsIgnoreCase("info")) {
                                        track.setYear(value);
                                    } else if (key.equalsIgnoreCase("juzi1")) {
                                        track.setGenre(value);
                                    } else if (key.equalsIgnoreCase("juyi1")) {
                                        track.setPath(value);
                                    }
                                }
                            }
                            break;
                        //完成元素事件
                        case XmlPullParser.END_TAG:
                            nodeName = xmlPullParser.getName();
                            // The Track filled at the start tag is added only at its matching end
                            // tag, so its attributes are all the data a track gets; text inside
                            // the element is not read.
                            if (nodeName.equalsIgnoreCase(tagName)) {
                                if (tracks != null) {
                                    tracks.add(track);
                                }
                            }
                            break;
                    }
                    //进入下一个元素并触发相应事件
                    eventType = xmlPullParser.next();
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream when parsing throws before the close inside the try block is
                // reached.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return tracks;
    }

    /**
     * Reads every item element into a map that holds only its text, page and unit attributes,
     * stored under lower-case keys whatever the attribute's case, so Page="3" becomes page -> 3.
     * Returns null for a file that does not exist, and the items read so far if parsing fails.
     */
    static List<HashMap<String, String>> loadItems(String filePath) {
        List<HashMap<String, String>> items = null;
        File loadFile = new File(filePath);
        if (!loadFile.exists()) {
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            //开始解析
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = "";
                HashMap<String, String> pair;
                switch (eventType) {
                    //开始文档事件
                    case XmlPullParser.START_DOCUMENT:
                        // Created at START_DOCUMENT, the first event, so XML with no item elements
                        // returns an empty list.
                        items = new ArrayList<>();
                        break;
                    //开始元素事件
                    case XmlPullParser.START_TAG:
                        nodeName = xmlPullParser.getName();
                        if (nodeName.equalsIgnoreCase("item")) {
                            // 获取单个结点属性
                            int count = xmlPullParser.getAttributeCount();
                            // A fresh map for each item; other attributes are dropped, and an item
                            // with none of the three still adds an empty map.
                            pair = new HashMap<>();
                            for (int i = 0; i < count; i++) {
                                String key = xmlPullParser.getAttributeName(i);
                                String value = xmlPullParser.getAttributeValue(i);
                                if (key.equalsIgnoreCase("text")) {
                                    pair.put("text", value);
                                }
                                if (key.equalsIgnoreCase("page")) {
                                    pair.put("page", value);
                                }
                                if (key.equalsIgnoreCase("unit")) {
                                    pair.put("unit", value);
                                }
                            }
                            if (items != null) {
                                items.add(pair);
                            }
                        }
                        break;
                    //完成元素事件
                    case XmlPullParser.END_TAG:
                        break;
                }
                //进入下一个元素并触发相应事件
                eventType = xmlPullParser.next();
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return items;
    }
}
