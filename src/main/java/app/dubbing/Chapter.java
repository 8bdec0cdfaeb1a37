/*
 * Serializable holder for one book chapter: book id, chapter id, name and its videos.
 * ChapterDao.findByBook fills the ids and name but leaves the video list as created.
 */
package app.dubbing;

import database.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bookId;

	private String chapterId;

	private String chapterName;

	/**
	 * Starts empty, so getVideos is non-null until setVideos passes null; callers get the live
	 * list, not a copy.
	 */
	private List<Video> videos = new ArrayList<>();

	public String getBookId() {
		return bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public List<Video> getVideos() {
		return videos;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setVideos(List<Video> videos) {
		this.videos = videos;
	}

	@Override
	public String toString() {
		return "";
	}

}
