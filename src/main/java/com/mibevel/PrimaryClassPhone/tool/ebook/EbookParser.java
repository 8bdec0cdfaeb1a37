package com.mibevel.PrimaryClassPhone.tool.ebook;

import java.io.InputStream;
import java.util.List;

/** An audio book's books.xml, read as the e-book's (BookXmlParser). */
public class EbookParser {

    public static List<EbookTrack> parse(InputStream in) throws Exception {
        return BookXmlParser.parse(in, EbookTrack::new);
    }
}
