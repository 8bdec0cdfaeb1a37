/*
 * Describes one book by id, name, cover and author, together with its ChapterRecord entries;
 * getChapters returns the list object itself, so callers add or remove chapters in place.
 */
package app.study;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bookId; //试卷id
    private String bookName; //试卷名称
    private String coverUrl; //封面图片
    private String author; //作者
    private List<ChapterRecord> chapters;   //章节
    
    /**
     * The empty list makes getChapters non-null on a fresh book, though setChapters(null) would
     * undo that.
     */
    public Book(){
    	chapters = new ArrayList<ChapterRecord>();
    }
    
    public String getBookId() {
        return bookId;
    }
    
    public String getBookName() {
        return bookName;
    }

    public String getAuthor() {
        return author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public List<ChapterRecord> getChapters() {
		return chapters;
	}

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

	public void setChapters(List<ChapterRecord> chapters) {
		this.chapters = chapters;
	}
    
    /**
     * Returns an empty string whatever the fields hold, so printing a Book shows nothing.
     */
    @Override
    public String toString() {
        return "";
    }
}
