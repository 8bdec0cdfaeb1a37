/*
 * Plain holder of ten strings describing a book entry and one chapter and section inside it, with
 * a getter and setter for each field and no checks, copies or derived values.
 */
package app.model;

/**
 * With only the implicit constructor, every field starts null, and a getter called before its
 * setter returns null.
 */
public class BookDetails {
    private static final long serialVersionUID = 1L;
    /**
     * bookId, editionId and catalog are named like the three values ChapterDao keys its progress
     * rows on, but the DAO methods take ChapterProgress, not this class, so nothing here is
     * written to that table directly.
     */
    private String bookId; //试卷书籍id
    private String editionId; //教材id
    private String chapterName; //章名
    private String sectionName; //节名
    private String title; //标题
    private String category; //类别
    private String description; //描述
    private String catalog; //章节号
    private String coverUrl; //封面图片
    private String bookName; //书籍名称

    public String getTitle() {
        return title;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getBookName() {
        return bookName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getBookId() {
        return bookId;
    }

    public String getEditionId() {
        return editionId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setEditionId(String editionId) {
        this.editionId = editionId;
    }
}
