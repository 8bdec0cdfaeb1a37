/*
 * Serializable value holder of a title, a URL and an integer count, each set and read through
 * plain accessors with no checks.
 */
package app.book;

import java.io.Serializable;

public class Resource implements Serializable{
	/**
	 * Fixed at 1 so that serialized Resources stay readable.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String url;
	private int count;
	
	public int getCount() {
		return count;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String toString(){
		return "";
	}
}
