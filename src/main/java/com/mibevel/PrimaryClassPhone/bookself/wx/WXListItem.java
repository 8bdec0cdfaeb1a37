/*
 * Plain record for one catalog entry or book, holding the values parsed from the XML lists; its
 * fields are public and also exposed through getters and setters.
 */
package com.mibevel.PrimaryClassPhone.bookself.wx;

public class WXListItem {
	/**
	 * Has no accessor; the list activity sets it directly when a book is tapped.
	 */
	public String categoryId;
	public String desc;
	public String date;
	public String imageName;
	public String title;
	public String extra;
	public String url;

	public String getDate() {
		return date;
	}

	public String getDesc() {
		return desc;
	}

	public String getImageName() {
		return imageName;
	}

	public String getTitle() {
		return title;
	}

	public String getExtra() {
		return extra;
	}

	public String getUrl() {
		return url;
	}

	public void setDate(String text) {
		this.date = text;
	}

	public void setDesc(String text) {
		this.desc = text;
	}

	public void setImageName(String text) {
		this.imageName = text;
	}

	public void setTitle(String text) {
		this.title = text;
	}

	public void setExtra(String text) {
		this.extra = text;
	}

	public void setUrl(String text) {
		this.url = text;
	}
}
