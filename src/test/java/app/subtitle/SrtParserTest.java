/*
 * Writes a small SRT file to a temporary folder and checks that SrtParser.parseFile turns each
 * block into a Subtitle with millisecond times and up to two text lines. A missing file gives
 * null.
 */
package app.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SrtParserTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void blocksGiveTimesInMsAndTheLastBlockNeedsNoBlankLine() throws Exception {
        File srt = dir.newFile("subtitle.srt");
        // Three blocks go in but two come out: block 2 has no text and is dropped. Block 3 ends at
        // end of file without a blank line.
        Files.write(srt.toPath(), ("1\n00:00:01,500 --> 00:00:04,000\nHello\n你好\n\n"
                + "2\n00:00:05,000 --> 00:00:06,000\n\n"
                + "3\n01:02:03,456 --> 01:02:05,000\nBye\n").getBytes(StandardCharsets.UTF_8));
        List<Subtitle> list = SrtParser.parseFile(srt.getPath());
        assertEquals(2, list.size());
        // Times are h:m:s,ms in milliseconds. 00:00:01,500 is 1500, duration is end minus begin
        // (4000 − 1500 = 2500), and 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456.
        assertEquals(1500, list.get(0).beginTime);
        assertEquals(4000, list.get(0).endTime);
        assertEquals(2500, list.get(0).duration);
        assertEquals("Hello", list.get(0).firstLine);
        assertEquals("你好", list.get(0).secondLine);
        assertEquals(3723456, list.get(1).beginTime);
        assertEquals("Bye", list.get(1).firstLine);
        assertNull(list.get(1).secondLine);
        assertNull(SrtParser.parseFile(new File(dir.getRoot(), "missing.srt").getPath()));
    }
}
