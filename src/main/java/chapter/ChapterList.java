/*
 * Builds an ordered chapter list line by line; each added chapter closes the one before it by
 * storing the gap between their start times as that chapter's end time.
 */
package chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 章节列表实体
 */
public class ChapterList {
    private List<Chapter> chapters = new ArrayList<>();

    public ChapterList() {
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void addLine(String line) {
        if (line.equals("")) return;
        if (!line.contains("[")) return;
        if (line.length() < 4) return;
        int lastTime = 0;
        Chapter lastChapter = null;
        if (chapters.size() > 0) {
            lastChapter = chapters.get(chapters.size() - 1);
            if (lastChapter != null) {
                lastTime = lastChapter.getStartTime();
            }
        }

        Chapter chapter = new Chapter();
        chapter.parse(line);

        if (lastChapter != null) {
            // Example: a previous start of 30 and a new start of 95 give an end time of 65; the
            // final chapter keeps end time 0.
            lastChapter.setEndTime(chapter.getStartTime() - lastTime);
        }

        chapters.add(chapter);
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
