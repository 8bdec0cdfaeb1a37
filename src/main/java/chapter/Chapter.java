/*
 * Holds one chapter's title, subtitle and times, filled from a marker line by parse; parse never
 * sets the end time, which ChapterList supplies.
 */
package chapter;

import com.utils.TimeUtils;

/**
 * @description: 单个章节的实体
 */
public class Chapter {
    private String title;
    private String subtitle;
    private int startTime;
    private int endTime;

    public Chapter() {

    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public int getStartTime() {
        return startTime;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    // 格式: [00:32.40]标题＠副标题
    public void parse(String standLine) {
        if (standLine.equals("")) return;

        int start = standLine.indexOf("[");
        // The last ']' ends the time text; a line with no ']' makes substring throw.
        int end = standLine.lastIndexOf("]");

        String time = standLine.substring(start + 1, end);
        startTime = TimeUtils.parseTime(time);

        String leftString = standLine.substring(end + 1);
        // Split at the full-width @ (U+FF20): "Intro＠Part 1" gives title "Intro" and subtitle
        // "Part 1"; a lone separator yields no parts, leaving both empty.
        if (leftString.contains("\uff20")) {
            String[] split = leftString.split("\uff20");
            title = "";
            subtitle = "";
            if (split.length > 0) {
                title = split[0].trim();
                if (split.length > 1) {
                    subtitle = split[1].trim();
                }
            }
        } else {
            // Without the separator the untrimmed remainder becomes the subtitle; the title is
            // left as it was.
            subtitle = leftString;
        }
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

}
