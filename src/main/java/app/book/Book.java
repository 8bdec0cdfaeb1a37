/*
 * Holds one book's catalogue and download data as a serializable bean. BookDao fills and stores
 * its catalogue fields, and DownloadDao fills its download tag, URL and id. Identity rests on
 * bookId alone, so equals and hashCode treat two instances with the same bookId as one book
 * whatever their other fields hold. The second-name accessors further down read and write the same
 * fields as the first ones, so a change made through either name shows through both.
 */
package app.book;

import java.io.Serializable;

/**
 * 描述：书籍属性
 */
public class Book implements Serializable{
	/**
	 * Fixed at 1; changing it makes Book data serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sole key for equals and hashCode; BookDao and DownloadDao also look rows up by it.
	 */
	private String bookId;
	private String uid;
	//书名
	private String bookName;
	//书籍类型
	private int type;
	private int subjectId;
	private int gradeId;
	private int editionId;
	//下载状态
	private int downloadTag;
	private String downloadUrl;
	private boolean downloaded;
	private String coverPicPath;
	/**
	 * Also serves as the local zip path through getLocalPath and setLocalPath, so writing one
	 * overwrites the other.
	 */
	private String version;
	private int unitId;
	private int sortIndex;
	//文件大小
	private int fileSize;
	//收费标识
	private String freeFlag="";
	//文件简介
	private String remark="";
	//需购买标识（"y"：只可试听第一节）
	private String needPurchase="";
	
	public String getCoverPicPath() {
		return coverPicPath;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public String getBookId() {
		return bookId;
	}
	public String getBookName() {
		return bookName;
	}
	public int getFileSize() {
		return fileSize;
	}
	public String getVersion() {
		return version;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The getClass test above guarantees this cast succeeds and keeps subclass instances
		// unequal to plain Book instances.
		Book other = (Book) obj;
		// Two null bookIds count as equal; otherwise String.equals decides, and no other field is
		// compared.
		if (bookId == null) {
			if (other.bookId != null)
				return false;
		} else if (!bookId.equals(other.bookId))
			return false;
		return true;
	}
	public String toString(){
		return "";
	}
	public int getDownloadTag() {
		return downloadTag;
	}
	public int getEditionId() {
		return editionId;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only bookId to stay consistent with equals: a null id gives 31*1+0 = 31, and "a"
		// gives 31+97 = 128.
		result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
		return result;
	}
	public boolean isDownloaded() {
		return downloaded;
	}
	public int getGradeId() {
		return gradeId;
	}
	public String getFreeFlag() {
		return freeFlag;
	}
	/** The math reader's name for freeFlag ("y": a trial book, unit one only). */
	public String getIsTrial() {
		return freeFlag;
	}
	public String getNeedPurchase() {
		return needPurchase;
	}
	public void setNeedPurchase(String needPurchase) {
		this.needPurchase = needPurchase;
	}
	public String getRemark() {
		return remark;
	}
	public String getUid() {
		return uid;
	}
	public int getUnitId() {
		return unitId;
	}
	public int getSortIndex() {
		return sortIndex;
	}
	public int getSubjectId() {
		return subjectId;
	}
	public int getType() {
		return type;
	}
	public void setCoverPicPath(String coverPicPath) {
		this.coverPicPath = coverPicPath;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setDownloadTag(int downloadTag) {
		this.downloadTag = downloadTag;
	}
	public void setEditionId(int editionId) {
		this.editionId = editionId;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}
	public void setFreeFlag(String freeFlag) {
		this.freeFlag = freeFlag;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}
	public void setType(int type) {
		this.type = type;
	}

	// The shelf's names: flag = freeFlag, downloadState = downloadTag, position = sortIndex (the
	// row in the shelf's list), localPath = version (the zip's save path).
	private String fileType;
	private String startTime;
	private int status;
	/**
	 * Not bounded here; any int is stored as given.
	 */
	private int percent;
	private String readInfo;

	public String getName() {
		return bookName;
	}
	public String getFlag() {
		return freeFlag;
	}
	public int getDownloadState() {
		return downloadTag;
	}
	public void setDownloadState(int downloadState) {
		// Writes downloadTag, the same field that setDownloadTag sets.
		this.downloadTag = downloadState;
	}
	public int getPosition() {
		return sortIndex;
	}
	public String getLocalPath() {
		return version;
	}
	public void setLocalPath(String localPath) {
		// Overwrites version; there is no separate path field.
		this.version = localPath;
	}
	/** ".zip" for a book read from its downloaded zip. */
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	/** The start of a live lecture ("yyyy-MM-dd HH:mm:ss"), else empty. */
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public int getStatus() {
		return status;
	}
	/** The download's progress in percent. */
	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	/** When the book was last studied ("3天前"), else empty. */
	public String getReadInfo() {
		return readInfo;
	}
	public void setReadInfo(String readInfo) {
		this.readInfo = readInfo;
	}
}
