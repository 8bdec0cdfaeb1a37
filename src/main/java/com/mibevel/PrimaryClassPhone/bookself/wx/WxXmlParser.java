package com.mibevel.PrimaryClassPhone.bookself.wx;

import com.mibevel.PrimaryClassPhone.tool.video.CatalogParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The article lists: catelog.xml names the lists as {@code <catelog title=""/>}, list<n>.xml
 * holds the articles as {@code <item title="" desc="" date="" image="" url="" extra=""/>}
 * (image: the cover's name, without ".jpg").
 */
public class WxXmlParser {

    public static List<WXListItem> parseCatalog(InputStream in) throws Exception {
        return parse(in, "catelog");
    }

    public static List<WXListItem> parseBookList(InputStream in) throws Exception {
        return parse(in, "item");
    }

    private static List<WXListItem> parse(InputStream in, String tag) throws Exception {
        List<WXListItem> items = new ArrayList<WXListItem>();
        for (Map<String, String> a : CatalogParser.parseItems(in, tag)) {
            WXListItem item = new WXListItem();
            item.setTitle(a.get("title"));
            item.setDesc(a.get("desc"));
            item.setDate(a.get("date"));
            item.setImageName(a.get("image"));
            item.setUrl(a.get("url"));
            item.setExtra(a.get("extra"));
            items.add(item);
        }
        return items;
    }
}
