package com.mibevel.PrimaryClassPhone.tool.video;

import java.io.Serializable;

/**
 * One video of a book's list (books.xml) or of the dictionary: its title, its cover's key
 * (base URL + imageKey + ".jpg") and its path under the base URL, without extension (the player
 * plays path + ".mp4" and shows the subtitles of path + ".srt").
 */
public class VideoInfo implements Serializable {
    private String title;
    private String imageKey;
    private String path;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getFileName() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
