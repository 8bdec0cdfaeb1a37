/*
 * Feeds tagged lines into ChapterList and checks that it builds chapters with a millisecond start
 * time, a title and subtitle split at ＠, and a length read through getEndTime.
 */
package chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class ChapterListTest {

    @Test
    public void chaptersKeepTitleAndSubtitleAndTheLengthToTheNextStart() {
        ChapterList list = new ChapterList();
        // 00:32.40 is 32 × 1000 + 40 × 10 = 32400 ms. The next start is 62000, so getEndTime gives
        // the length 62000 − 32400 = 29600, not an end position.
        list.addLine("[00:32.40]Unit 1＠第一单元");
        // A tag that is not a time adds no chapter.
        list.addLine("[a]");
        // With no ＠, the whole text becomes the subtitle and the title stays null. As the last
        // chapter, its length is 0.
        list.addLine("[01:02.00]只有副标题");
        List<Chapter> chapters = list.getChapters();
        assertEquals(2, chapters.size());
        assertEquals(32400, chapters.get(0).getStartTime());
        assertEquals("Unit 1", chapters.get(0).getTitle());
        assertEquals("第一单元", chapters.get(0).getSubtitle());
        assertEquals(29600, chapters.get(0).getEndTime());
        assertNull(chapters.get(1).getTitle());
        assertEquals("只有副标题", chapters.get(1).getSubtitle());
        assertEquals(0, chapters.get(1).getEndTime());
    }
}
