/*
 * Serializable in-memory record of one video within a book chapter. It combines the identity and
 * name columns used by VideoDao with the download tag, duration and saved position that
 * VideoDownloadDao reads from its own table. Fields such as cover URL, file size, state, sequence,
 * progress, selected and downloading are not filled by VideoDao or VideoDownloadDao.
 */
package database;

import java.io.Serializable;

public class Video implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bookId;
    private String chapterId;
    private String videoId;
    private String videoName;
    private String chapterName;
    private String downloadUrl;
    /**
     * Set by VideoDownloadDao.fillDownloadInfo from the downloadTag column; markDownloaded stores
     * 1 there, and other values come from callers of updateDownloadTag or saveDownloadedVideo.
     */
    private int downloadTag;
    private String coverUrl;
    private int fileSize;
    private int state;
    /**
     * Duration and position are both filled by fillDownloadInfo and stored together by
     * updatePositionAndDuration; they stay 0 when no download row matches.
     */
    private int duration;
    private int sequence;
    private int position;
    /**
     * Selected and downloading are kept in memory only; no DAO in this package stores them.
     */
    private boolean selected;
    private boolean downloading;

    private int progress;// 下载的进度

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public int getProgress() {
        return progress;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getState() {
        return state;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDownloadTag() {
        return downloadTag;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getSequence() {
        return sequence;
    }

    public int getPosition() {
        return position;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getVideoName() {
        return videoName;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDownloadTag(int downloadTag) {
        this.downloadTag = downloadTag;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }




    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Returns an empty string for every video, so logging a Video shows no field values.
     */
    @Override
    public String toString() {
        return "";
    }
}
