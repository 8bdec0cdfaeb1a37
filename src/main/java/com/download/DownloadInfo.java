/*
 * A serializable holder of a download's URL, file name and integer progress, with plain getters
 * and setters; progress starts at 0.
 */
package com.download;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String fileName;
	private int progress = 0;

	public int getProgress() {
		return progress;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
