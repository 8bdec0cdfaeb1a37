/*
 * Holds one option of a question: its text and an int kind that defaults to 2 until setType runs;
 * UserHistory keeps a list of these.
 */
package app.study;

import java.io.Serializable;

/**
 * 选项实体类
 *
 */
public class Choice implements Serializable {
    private static final long serialVersionUID = 1L;

   //选项内容的类型
    private int type = 2;
    // 选项内容
    private String text;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

}
