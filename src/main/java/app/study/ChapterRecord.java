/*
 * Holds where a learner is in a book, by chapter, section and catalog, plus a percentage, a
 * completed flag and a free remark. findChapter fills the six stored fields from QUESTION_CHAPTER,
 * and Book keeps a list of these records.
 */
package app.study;

import java.io.Serializable;

/**
 * 记录当前学习到哪章，哪节
 * 以及一些章节完成信息
 *
 */
public class ChapterRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bookId; //习题id
    private String editionId; //教材id
    private String chapterName; //章名
    private String sectionName; //节名
    /**
     * An int with no range check; findChapter reads it with getInt.
     */
    private int percent; //部分完成章节信息，单位百分比
    /**
     * ChapterDao never reads or writes this flag, so a record from findChapter holds false here
     * until setCompleted is called.
     */
    private boolean completed; //本章是否已完成
    private String catalog; //章节号
    /**
     * Not one of the columns ChapterDao reads, so it starts null.
     */
    private String remark;

    public String getBookId() {
        return bookId;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getEditionId() {
        return editionId;
    }

    public int getPercent() {
        return percent;
    }

    public String getRemark() {
		return remark;
	}

	public String getSectionName() {
        return sectionName;
    }

	public boolean isCompleted() {
		return completed;
	}

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setEditionId(String editionId) {
        this.editionId = editionId;
    }

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
    
    @Override
    public String toString() {
        return "";
    }
}
