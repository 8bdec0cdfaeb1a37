/*
 * Carries one chapter-progress row between callers and ChapterDao: save writes all six fields, and
 * listByBookId rebuilds objects from the same six columns.
 */
package app.study;

import java.io.Serializable;

/**
 * 章节进度
 *
 */
public class ChapterProgress implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bookId; //习题id
    private String editionId; //教材id
    private String chapterName; //章名
    private String sectionName; //节名
    /**
     * Stored as given with no range check, so a value outside 0 to 100 is saved as is, and an
     * object whose percent was never set saves 0.
     */
    private int percent; //学习进度
    private String catalog; //章节号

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

    public String getSectionName() {
        return sectionName;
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

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
    
    /**
     * Returns an empty string whatever the fields hold, so logging or concatenating an object
     * shows nothing.
     */
    @Override
    public String toString() {
        return "";
    }
}
