/*
 * Feeds raw lines into LyricDocument and checks the parsed lines. Each line has a start time, text
 * and translation split at the full-width ＠, and a duration taken from the next line's start.
 * Lines that are empty or have no time tag are skipped.
 */
package app.word;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LyricDocumentTest {

    @Test
    public void linesSplitAtTheFullWidthAtAndTakeDurationsFromTheNextStart() {
        LyricDocument doc = new LyricDocument();
        // Text before ＠ is the text and text after it is the translation. The empty line and "no
        // time" are dropped, leaving three lines.
        doc.addLine("[00:01.00]Hello ＠ 你好");
        doc.addLine("");
        doc.addLine("no time");
        doc.addLine("[00:03.50]World");
        doc.addLine("[00:02.00]Back");
        List<LyricLine> lines = doc.getLines();
        assertEquals(3, lines.size());
        assertEquals(1000, lines.get(0).getStartTime());
        assertEquals("Hello", lines.get(0).getText());
        assertEquals("你好", lines.get(0).getTranslation());
        // The first duration is the next start minus its own: 3500 − 1000 = 2500.
        assertEquals(2500, lines.get(0).getDuration());
        assertEquals("World", lines.get(1).getText());
        // With no ＠, the text is used as the translation too.
        assertEquals("World", lines.get(1).getTranslation());
        assertEquals(4000, lines.get(1).getDuration());
        // The last line has no next start, so its duration is 0.
        assertEquals(0, lines.get(2).getDuration());
    }

    @Test
    public void aLineWithoutClosingBracketDoesNotStopTheLinesAfterIt() {
        // This line has no ']'. Parsing must go on, and the next line must still come out as the
        // last one.
        LyricDocument doc = new LyricDocument();
        doc.addLine("[00:01.00 Hello");
        doc.addLine("[00:02.00]World");
        List<LyricLine> lines = doc.getLines();
        assertEquals("World", lines.get(lines.size() - 1).getText());
    }
}
