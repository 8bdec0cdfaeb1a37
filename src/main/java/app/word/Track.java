/*
 * Carries a list entry's metadata in plain fields. Several methods are second names for the same
 * field: title also serves as text and sound name, hidden as the played flag, and duration as the
 * score. Writing through one name changes what the other name returns.
 */
package app.word;

public class Track {
    private String title;
    private String path;
    private boolean hidden;
    private String artist;
    private String genre;
    private String year;
    private float duration;
    private String album;

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }

    public float getDuration() {
        return duration;
    }

    public String getAlbum() {
        return album;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The English word: the text read out and the name of its sound file. */
    public String getText() {
        return title;
    }

    /**
     * Returns the same title as getText, so renaming a track renames its sound file lookup too.
     */
    public String getSoundName() {
        return title;
    }

    /** A played word is the one the list marks done (hidden). */
    public boolean isPlayed() {
        return hidden;
    }

    /**
     * setPlayed and setHidden write the same flag; whichever runs last decides both isPlayed and
     * isHidden.
     */
    public void setPlayed(boolean played) {
        this.hidden = played;
    }

    /** The list shows the score as the duration. */
    public void setScore(float score) {
        this.duration = score;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * This writes the same field as setScore, so a later score overwrites the duration and the
     * reverse.
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}
