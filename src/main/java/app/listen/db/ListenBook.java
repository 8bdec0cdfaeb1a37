/*
 * Serializable record of one listen book; the DAOs in this package fill every field except
 * position.
 */
package app.listen.db;

import java.io.Serializable;

public class ListenBook implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String bookId;
	public String bookName;
	public String coverPicPath; 
	public String classId;
	public int position;
	 
	
	@Override
    public String toString() {
        return "";
    }
}
