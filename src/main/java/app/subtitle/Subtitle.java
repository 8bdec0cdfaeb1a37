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

    /**字幕大小*/
    public float scale = 0;

    /**字幕样式*/
    public boolean bold = false; //字体加粗
    public boolean italic =  false; //字体倾斜
    public boolean underline = false; //字体下划线


    /**字幕位置*/
    public int position;

    private static final long serialVersionUID = 1L;

}
