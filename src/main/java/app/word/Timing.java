/*
 * Holds one timed text entry: a start time, an end time, an original text and its translation.
 * Each is a plain field with a getter and setter. Nothing ties the end time to the start time.
 */
package app.word;

public class Timing {
    private int startTime;
    /**
     * The end is kept as an absolute time, not as a length from startTime.
     */
    private int endTime;
    private String text;
    private String translation;

    public int getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }

    public String getTranslation() {
        return translation;
    }

    public int getStartTime() {
        return startTime;
    }


    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }



    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }
}
