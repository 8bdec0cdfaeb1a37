package com.mibevel.PrimaryClassPhone.tool.ebook;

/** A chapter of an e-book's books.xml: its title, the name of its .mp3/.jpg files, and its status ("0": not open yet, "1": with a cover, "2": without). */
public class Book {
    private String title;
    private String fileName;
    private String status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
