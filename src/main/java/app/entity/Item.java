/*
 * Serializable data holder for one entry: descriptive text, file location, size and format, and a
 * cover URL. Setters store the argument as given with no checks and getters return it unchanged;
 * strings default to null and size to 0.
 */
package app.entity;

import java.io.Serializable;

public class Item implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized earlier fail to read
     * back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String title;

    private String author;

    private String key;

    private String filePath;

    /**
     * Held as an int, so a size above 2,147,483,647 cannot be stored.
     */
    private int size;

    private String format;

    private String fileName;

    private String description;

    private String category;

    private String subject;

    private String coverUrl;

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getKey() {
        return key;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSize() {
        return size;
    }

    public String getFormat() {
        return format;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getSubject() {
        return subject;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setTitle(String str) {
        title = str;
    }

    public void setAuthor(String str) {
        author = str;
    }

    public void setKey(String str) {
        key = str;
    }

    public void setFilePath(String str) {
        filePath = str;
    }

    public void setSize(int val) {
        size = val;
    }

    public void setFormat(String str) {
        format = str;
    }

    public void setFileName(String str) {
        fileName = str;
    }

    public void setDescription(String str) {
        description = str;
    }

    public void setCategory(String str) {
        category = str;
    }

    public void setSubject(String str) {
        subject = str;
    }

    public void setCoverUrl(String str) {
        coverUrl = str;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
}
