/*
 * Serializable record of one FM_LISTEN_AUDIO row, as filled in by ListenAudioDao's queries.
 */
package app.listen.db;

import java.io.Serializable;

public class ListenAudio implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String bookId;
	public String audioId;
	public String audioName;
	public String audioUrl;
	 
	
	@Override
    public String toString() {
        return "";
    }
}
