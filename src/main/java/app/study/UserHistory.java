/*
 * Holds one answer record: who answered which question in which book and catalog, the result and
 * when, plus a status flag and further details such as names, edition, choices and the last
 * answer. UserHistoryDao stores uid, bookId, questionId, catalog, result, createTime and status,
 * and listPending fills six of these; the remaining fields are plain values that callers set and
 * read.
 */
package app.study;

import java.io.Serializable;
import java.util.List;

/**
 * 一次答题信息
 *
 */
public class UserHistory implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid; //答题者id
    private String questionId; //习题id或知识点id
    private String bookId; //试卷书籍ID
    private String chapterName; //章名
	private String sectionName; //节名
	private String bookName ; //书名
	private String catalog; //章节号
	private int timesAnswered; //答过多少次？
    /**
     * resetPending matches on this value, so it must still hold what listPending read for the row
     * to be marked.
     */
    private int result; //本次答题的结果
    /**
     * saveAnswer writes 0, and resetPending sets the rows it is given to 1.
     */
    private int status;//处理状态 0未处理；1已处理
    /**
     * The stored value comes from DateUtils.getCurrentDateTime in saveAnswer; listPending copies
     * it here and resetPending matches on it, so altering it on a listed object keeps its row
     * pending.
     */
    private String createTime; //创建时间，即做答时间
    private int sequence; //序号
    /**
     * The list is stored and returned as the same object, and it stays null until setChoices is
     * called.
     */
    private List<Choice> choices; //选择题答案
    private String answer; //最后一次作答
	private String editionId; //教材ID
	
    public void setQuestionId(String questionId) {
		this.questionId = questionId;
}

	public void setResult(int result) {
        this.result = result;
    }

    /**
     * 序号
     * @param sequence
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBookName() {
		return bookName;
	}

	public String getChapterName() {
		return chapterName;
	}

	public String getSectionName() {
		return sectionName;
	}

	public String getBookId() {
		return bookId;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getAnswer() {
		return answer;
	}

	public String getEditionId() {
		return editionId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public int getTimesAnswered() {
        return timesAnswered;
    }

    public String getQuestionId() {
        return questionId;
    }

    /**
     * 答题结果
     * @return
     */
    public int getResult() {
        return result;
    }

    public int getSequence() {
        return sequence;
    }

    public String getUid() {
        return uid;
    }

    public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setEditionId(String editionId) {
		this.editionId = editionId;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setChoices(List<Choice> choices) {
		this.choices = choices;
	}

	public void setTimesAnswered(int timesAnswered) {
		this.timesAnswered = timesAnswered;
	}
	

}
