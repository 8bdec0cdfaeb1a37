/*
 * Serializable data holder for one chapter of a book: its book and chapter identifiers, its
 * display name and a list of the chapter's Video objects. ChapterDao fills the identifiers and
 * name from the CHAPTER table but leaves the video list as it was created.
 */
package database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chapter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bookId;
    private String chapterId;
    private String chapterName;
    private List<Video> videos = new ArrayList<Video>();

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    /**
     * Returns an empty string for every chapter, so logging a Chapter shows no field values.
     */
    @Override
    public String toString() {

        return "";
    }

}
