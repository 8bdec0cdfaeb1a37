/*
 * Checks that lyric lines split text from translation at "＠" and take duration from the next
 * line's start.
 */
package model.legacy;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LyricDocumentTest {

    @Test
    public void hotspotLinesParseTextTranslationAndDuration() {
        LyricDocument doc = new LyricDocument();
        doc.addLine("[01:02.50]床前明月光＠Moonlight");
        doc.addLine("[01:05.00]疑是地上霜");
        List<LyricLine> lines = doc.getLines();
        assertEquals(62500, lines.get(0).getStartTime());
        assertEquals("床前明月光", lines.get(0).getText());
        assertEquals("Moonlight", lines.get(0).getTranslation());
        // 65000 - 62500 = 2500 ms.
        assertEquals(2500, lines.get(0).getDuration());
        assertEquals("疑是地上霜", lines.get(1).getText());
    }
}
