/*
 * Reads three kinds of book data files into memory: encrypted XML of button rectangles, plain XML
 * of item attribute maps, and encrypted CRLF-separated lyric text. The encrypted readers load the
 * whole file, Base64-encode its bytes and hand them with a password built at run time to
 * RNCryptorNative, then read the decrypted text back as UTF-8 bytes. All three methods are static
 * and keep no state; they print and swallow exceptions and return null when the file is missing.
 * The XML readers return whatever they collected before a parse error.
 */
package com.mibevel.PrimaryClassPhone.book.yuwen;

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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import model.legacy.Bounds;
import model.legacy.LyricDocument;

import tgio.rncryptor.RNCryptorNative;

public class BookXmlParser {
    /**
     * Returns one Bounds per <button> element in document order, its color taken from the id
     * attribute and its left and top from the text of later <x> and <y> elements; those child tags
     * are ignored before the first button appears.
     */
    public static List<Bounds> parseButtons(String fileName) {
        File file = new File(fileName);
        List<Bounds> buttons = null;
        if (file.exists()) {
            // The password is assembled at run time by reversing a string literal; parseLyrics
            // builds the same value.
            String passwd = new StringBuilder("YEK_TPYRCED").reverse().toString();
            byte[] buffers = FileUtils.readFileBytes(file);
            // The raw file bytes are Base64-encoded because decrypt is called with a String rather
            // than bytes.
            String cipherText = Base64.encodeToString(buffers, Base64.DEFAULT);
            String decryptText = new RNCryptorNative().decrypt(cipherText, passwd);
            InputStream inputStream = null;
            try {
                // If decryption yields null, getBytes throws, the catch leaves inputStream null
                // and the method returns null without parsing.
                inputStream = new ByteArrayInputStream(decryptText.getBytes(StandardCharsets.UTF_8));
                Log.info("BookXML", "xml解密完成");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != inputStream) {
                try {
                    //创建一个XmlPullParserFactory
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                    //设置XmlPullParser对于XML命名空间有所意识
                    factory.setNamespaceAware(true);

                    //创建一个XmlPullParser
                    XmlPullParser parser = factory.newPullParser();

                    parser.setInput(inputStream, "UTF-8");

                    //调用getEventType方法
                    int eventType = parser.getEventType();

                    Bounds button = null;

                    // 知道某个事件中的数据类型，而这个方法则是实现parser遍历整个xml文档的方法。
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            // 判断当前的事件是否为文档（document）事件
                            case XmlPullParser.START_DOCUMENT:
                                // START_DOCUMENT is the first event after setInput, so the list
                                // exists before any tag is seen; a document without buttons yields
                                // an empty list.
                                buttons = new ArrayList<>();
                                break;
                            // 判断当前的事件是否为标签元素事件
                            case XmlPullParser.START_TAG:
                                String xmlTagName = parser.getName();
                                if (xmlTagName.equalsIgnoreCase("button")) {
                                    // Each new button replaces the current one, so later x and y
                                    // tags fill only the latest button.
                                    button = new Bounds();
                                    if (null != buttons) {
                                        buttons.add(button);
                                    }

                                    // 获取当前标签的属性数目
                                    int attributeCount = parser.getAttributeCount();

                                    // 遍历属性
                                    for (int i = 0; i < attributeCount; i++) {
                                        String attrName  = parser.getAttributeName(i);
                                        // Every attribute value is parsed as an int, not only id;
                                        // a non-numeric value throws, parsing stops in the outer
                                        // catch and the buttons gathered so far are returned.
                                        int attrValue = Integer.parseInt(parser.getAttributeValue(i));

                                        if (attrName.equalsIgnoreCase("id")) {
                                            button.setColor(attrValue);
                                        }
                                    }
                                } else if (xmlTagName.equalsIgnoreCase("x")) {
                                    // 读取纯文本数据
                                    if (null != button) {
                                        // nextText reads the element's text and moves to its end
                                        // tag, so the loop's next() continues after this element;
                                        // text such as "12.5" sets left to 12.5F.
                                        float left = Float.parseFloat(parser.nextText());
                                        button.setLeft(left);
                                    }
                                } else if (xmlTagName.equalsIgnoreCase("y")) {
                                    if (null != button) {
                                        float top = Float.parseFloat(parser.nextText());
                                        button.setTop(top);
                                    }
                                } else if (xmlTagName.equalsIgnoreCase("width")) {
                                    if (null != button) {
                                        float height = Float.parseFloat(parser.nextText());
                                        button.setHeight(height);
                                    }
                                } else if (xmlTagName.equalsIgnoreCase("height")) {
                                    if (null != button) {
                                        float width = Float.parseFloat(parser.nextText());
                                        button.setWidth(width);
                                    }
                                }
                                break;
                        }
                        // 读取下一个事件类型
                        eventType = parser.next();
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
     * Reads a plain, unencrypted XML file into one map per <item> element, keeping only the text,
     * page and unit attributes under lower-case keys whatever the case of their names; these are
     * the keys EnglishPageAdapter reads.
     */
    public static List<HashMap<String, String>> parseItems(String fileName) {
        List<HashMap<String, String>> items = null;
        File file = new File(fileName);
        if (file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(fileName);

                //创建一个XmlPullParserFactory
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                //设置XmlPullParser对于XML命名空间有所意识
                factory.setNamespaceAware(true);

                //创建一个XmlPullParser
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(inputStream, "UTF-8");

                //调用getEventType方法
                int eventType = parser.getEventType();

                // 知道某个事件中的数据类型，而这个方法则是实现parser遍历整个xml文档的方法。
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        // 判断当前的事件是否为文档（document）事件
                        case XmlPullParser.START_DOCUMENT:
                            items = new ArrayList<>();
                            break;
                        // 判断当前的事件是否为标签元素事件
                        case XmlPullParser.START_TAG:

                            String xmlTagName = parser.getName();
                            if (xmlTagName.equalsIgnoreCase("item")) {
                                // 获取当前标签的属性数目
                                int attributeCount = parser.getAttributeCount();
                                // An item with none of the three attributes still adds an empty
                                // map, so the list length equals the number of <item> tags read.
                                HashMap<String, String> item = new HashMap<>();

                                // 遍历属性
                                for (int i = 0; i < attributeCount; i++) {
                                    String attrName  = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);

                                    if (attrName.equalsIgnoreCase("text")) {
                                        item.put("text", attrValue);
                                    }
                                    if (attrName.equalsIgnoreCase("page")) {
                                        item.put("page", attrValue);
                                    }
                                    if (attrName.equalsIgnoreCase("unit")) {
                                        item.put("unit", attrValue);
                                    }
                                }
                                if (null != items) {
                                    items.add(item);
                                }
                            }
                            break;
                    }
                    // 读取下一个事件类型
                    eventType = parser.next();
                }
                // On the exception path this close is skipped, so the finally block closes the
                // stream; a second close of a FileInputStream has no effect.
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
        }
        return items;
    }

    /**
     * Decrypts an LRC lyrics file and parses it line by line.
     *
     * @param fileName path of the encrypted .lrc file
     * @return the parsed lyrics, or null if the file does not exist or cannot be read
     */
    public static LyricDocument parseLyrics(String fileName) {

        LyricDocument lyrics = null;
        StringBuilder lrc = new StringBuilder();

        File file = new File(fileName);
        // Uses the same decryption as parseButtons; a null decryption result leads to the early
        // null return below.
        if (file.exists()) {
            String passwd = new StringBuilder("YEK_TPYRCED").reverse().toString();
            byte[] buffers = FileUtils.readFileBytes(file);
            String cipherText = Base64.encodeToString(buffers, Base64.DEFAULT);
            String decryptText = new RNCryptorNative().decrypt(cipherText, passwd);
            InputStream in = null;
            try {
                in = new ByteArrayInputStream(decryptText.getBytes(StandardCharsets.UTF_8));
                Log.info("BookXML", "lrc解密完成");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (in == null) {
                return null;
            }

            try {
                int b;
                // Each byte is appended as one char, so the builder holds the UTF-8 bytes as
                // Latin-1 chars rather than decoded text; the per-line step below turns them back
                // into real characters.
                while ((b = in.read()) != -1) {
                    lrc.append((char) b);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                // lyrics is still null here, so a read failure returns null.
                return lyrics;
            }

            // split lrc into lines
            String[] lines = lrc.toString().split("\\r\\n");

            if (lines.length > 0) {
                lyrics = new LyricDocument();
                try {
                    for (String line : lines) {
                        // Encoding the line as ISO-8859-1 recovers the original bytes one per
                        // char, and decoding them as UTF-8 rebuilds the text; for example the two
                        // chars 0xC3 0xA9 become the single char é.
                        byte[] bs = line.getBytes("8859_1");
                        String lineText = new String(bs, StandardCharsets.UTF_8);
                        lyrics.addLine(lineText);
                    }
                } catch (Exception e) {
                    // A failure here keeps the lines already added, so the returned document may
                    // hold only part of the file.
                    e.printStackTrace();
                }
            }
        }
        return lyrics;
    }
}
