/*
 * Parses one lyric text line into a start time, an original text and a translation. A line also
 * stores how long it shows, which is set from outside. parseLine overwrites the start time and
 * both texts each time it gets past its checks.
 */
package model.legacy;

import com.utils.TimeUtils;

/*
 *歌词行对象
 */
public class LyricLine {

    private int startTime;
    private int duration;//歌词每行显示持续时间
    private String text;//原文文本
    private String translation;//译文文本

    public String getTranslation() {
        return translation;
    }

    public int getDuration() {
        return duration;
    }

    public String getText() {
        return text;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * For "[00:12.30]Hello＠Bonjour", "00:12.30" goes to TimeUtils.parseTime, text becomes "Hello"
     * and translation "Bonjour".
     */
    public void parseLine(String strLine) {
        if(strLine.equals("")){

            return;
        }
        // Without a "[", left is -1, so the time string starts at index 0.
        int left= strLine.indexOf("[");
        int right=strLine.lastIndexOf("]");
        // A last "]" before the first "[" makes the method return with all fields unchanged.
        if(right < left){
            return;
        }
        String startTimeStr = strLine.substring(left+1, right);
        startTime = TimeUtils.parseTime(startTimeStr);
        strLine = strLine.substring(right+1);
        translation = "";
        text = "";

        // Both parts are trimmed, and parts after a second "＠" are dropped. Without "＠", text and
        // translation both get the untrimmed remainder after the last "]".
        if(strLine.contains("＠")){
            String[] arr = strLine.split("＠");
            if(arr.length > 0){
                text = arr[0].trim();
                if(arr.length > 1){
                    translation = arr[1].trim();
                }
            }
        }else {
            translation=strLine;
            text=strLine;
        }

    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

}
