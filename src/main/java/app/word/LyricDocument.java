/*
 * Builds a lyric list one raw text line at a time. Each accepted line is parsed into a LyricLine,
 * and the line before it gets a duration equal to the gap between the two start times. So display
 * times depend on lines arriving in file order.
 */
package app.word;

import java.util.ArrayList;
import java.util.List;

/**
 * 完整的歌词文件数据模型
 */
public class LyricDocument {
    private List<LyricLine> lines = new ArrayList<LyricLine>();


    /**
     * Returns the live list as a raw List, so callers can change it in place.
     */
    public List getLines() {
        return lines;
    }


    /**
     * strLine must not be null, since equals is called on it; an empty string is ignored.
     */
    public void addLine(String strLine) {

        if(strLine.equals("")){
            return;
        }
        // Lines without a "[" or shorter than four characters are dropped and change no durations.
        if(strLine.contains("[") && strLine.length() >= 4) {
            LyricLine lastLine = null;
            int lastStart = 0;
            if(lines.size() > 0){
                lastLine = lines.get(lines.size() - 1);
                if(lastLine != null){
                    lastStart = lastLine.getStartTime();
                }
            }
            LyricLine curLine = new LyricLine();
            curLine.parseLine(strLine);
            if(lastLine != null){
                // For example, previous start 1000 and current start 3500 give the previous line a
                // duration of 2500. The newest line keeps duration 0 until another line follows
                // it.
                int duration = curLine.getStartTime() - lastStart;
                if(duration < 0){
                    // A negative gap, such as a current start of 500 after 1000, falls back to a
                    // fixed 4000.
                    lastLine.setDuration(4000);
                }else{
                    lastLine.setDuration(duration);
                }
            }

            lines.add(curLine);
        }
    }

    public void setLines(List<LyricLine> lines) {
        this.lines = lines;
    }
}
