/*
 * Carries one media item's details as plain fields: name, id, artist, album, cover, the item's url
 * and a separate lyric url. A duration and a size are also kept. Each field has a getter and
 * setter and none is checked, so unset strings stay null and an unset duration stays 0.
 */
package app.word;

public class ItemInfo {
    /**
     * Duration is an int while size is a String, and this class gives neither a unit or format.
     */
    private int duration;
    private String name;
    private String url;
    private String id;
    private String lyricUrl;

    private String cover;
    private String size;
    private String artist;

    public String getCover() {
        return cover;
    }

    public String getArtist() {
        return artist;
    }

    public String getId() {
        return id;
    }



    public String getLyricUrl() {
        return lyricUrl;
    }

    public String getSize() {
        return size;
    }

    private String album;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setId(String id) {
        this.id = id;
    }



    public void setLyricUrl(String lyricUrl) {
        this.lyricUrl = lyricUrl;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
