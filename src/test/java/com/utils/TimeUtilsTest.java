/*
 * Checks that lyric tags are read as milliseconds and that TimeUtils shows seconds as mm:ss.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import app.word.LyricDocument;
import app.word.LyricLine;

import java.util.List;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void lyricTimesAreReadInMillisecondsAndShownAsMinutesAndSeconds() {
        LyricDocument lyrics = new LyricDocument();
        lyrics.addLine("[00:01.50]Hello＠你好");
        lyrics.addLine("[01:02.25]Bye");
        // A tag with seconds only is also accepted.
        lyrics.addLine("[12.5]Seconds only");
        List<LyricLine> lines = lyrics.getLines();
        assertEquals(1500, lines.get(0).getStartTime());
        // Duration is the next line's start minus this one's: 62250 - 1500 = 60750.
        assertEquals(60750, lines.get(0).getDuration());
        assertEquals(62250, lines.get(1).getStartTime());
        assertEquals(12500, lines.get(2).getStartTime());

        // 75 seconds is 1 minute 15.
        assertEquals("01:15", TimeUtils.formatTime(75));
        assertEquals("00:00", TimeUtils.formatSeconds(0));
    }
}
