package app.subtitle;

import java.io.Serializable;
import java.util.List;

/**
 * SrtParser fills the times in milliseconds and sets duration to endTime minus beginTime; it
 * leaves lines unset.
 */
public class Subtitle implements Serializable {

    /**字幕开始时间*/
    public int beginTime;
    /**字幕结束时间*/
    public int endTime;
    /**字幕出现时间*/
    public int duration ;
    public String firstLine;

    public String secondLine;

    public List<String> lines;

    /** The line's evaluation score (0 to 5; -1 when the evaluation failed). */
    public float score = 0;

    /** The dubbing screen's state of the line. */
    public boolean recorded = false; // a recording of the line exists
    public boolean selected =  false; // the current line
    public boolean recording = false; // being recorded now


    /**字幕位置*/
    public int position;

    private static final long serialVersionUID = 1L;

}
