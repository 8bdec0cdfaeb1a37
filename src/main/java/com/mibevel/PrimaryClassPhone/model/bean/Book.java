package com.mibevel.PrimaryClassPhone.model.bean;

/** A book of a cartoon or picture-book catalogue: the app's book with its lock state ("0": not open yet). */
public class Book extends app.book.Book {
    private String lockState;
    private String url;

    public String getId() {
        return getBookId();
    }

    public String getName() {
        return getBookName();
    }

    public String getLockState() {
        return lockState;
    }

    public void setLockState(String lockState) {
        this.lockState = lockState;
    }

    /** The page a 陌陌童年 book opens (H5Activity). */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
