// Stand-in for the iFlytek ISE sample's result parser (not served here): reads a plain-level result
// (<FinalResult><ret value/><total_score value/></FinalResult>); null for any other XML.
package com.iflytek.ise.result.xml;

import android.util.Xml;

import com.iflytek.ise.result.FinalResult;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XmlResultParser {

    /**
     * The sample's parser returns a common result base class and builds per-category results for
     * the complete level; this stub returns FinalResult only.
     */
    public FinalResult parse(String xml) {
        FinalResult result = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("FinalResult".equals(parser.getName())) {
                    result = new FinalResult();
                } else if (result != null && "ret".equals(parser.getName())) {
                    result.ret = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } else if (result != null && "total_score".equals(parser.getName())) {
                    result.total_score_f = Float.parseFloat(parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
