/*
 * Video subclass that adds a user's draft data: score, score detail, a note and creation time.
 * UserDraftDao.findDrafts fills the inherited ids and names plus scoreDetail and createTime, but
 * does not set score or note.
 */
package app.dubbing;

import database.Video;

public class VideoDraft extends Video {
	/** 评分 */
	private double score;

	/** 评分信息 */
	private String scoreDetail;

	private String note;

	/** 创建时间 */
	private String createTime;

	public String getCreateTime() {
		return createTime;
	}

	public String getNote() {
		return note;
	}

	public double getScore() {
		return score;
	}

	public String getScoreDetail() {
		return scoreDetail;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public void setScoreDetail(String scoreDetail) {
		this.scoreDetail = scoreDetail;
	}

	@Override
	public String toString() {
		return "";
	}

}
