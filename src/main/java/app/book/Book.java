package app.book;

import java.io.Serializable;

/**
 * 描述：书籍属性
 */
public class Book implements Serializable{
	/**
	 * Changing this value makes Book objects serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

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
	private String version;
	private int unitId;
	private int sortIndex;
	//文件大小
	private int fileSize;
	//收费标识
	private String freeFlag="";
	//文件简介
	private String remark="";
	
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
		Book other = (Book) obj;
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
}
