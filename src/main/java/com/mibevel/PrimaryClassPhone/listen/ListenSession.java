/*
 * Keeps, as a process-wide singleton, the current book, view and unit for listening. viewTag 1
 * selects the SndWord folder and any other value selects SndLesson. It builds the unit.xml, lyric
 * and audio paths under the book's storage folder, and fills the unit list through BookFileReader.
 * saveLastPlayed stores the selection in AppConfig and clears the session, and restoreLastPlayed
 * reads it back.
 */
package com.mibevel.PrimaryClassPhone.listen;

import com.base.AppConfig;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.mibevel.PrimaryClassPhone.main.AppConstants;

import java.io.File;
import java.util.List;

public class ListenSession {
	// 单例
	private static ListenSession instance;

	// 上次播放记录
	public String bookId=null;
	public int viewTag=-1;
	public int unitIndex=-1;
	/**
	 * When true, getAudioPath returns an empty path, which ListenPlayerService treats as nothing
	 * to load.
	 */
	boolean sameUnit=false;

	// 系统参数
	private boolean needsReload=true;
	private String basePath;

	public List<String> units;
	private String unitName=null;

	private ListenSession() {}

	// 单例获取
	public static ListenSession getInstance() {
		if (instance == null) {
			instance = new ListenSession();
		}
		return instance;
	}

	/**
	 * Changes the unit without touching the book or path. The unit list is not checked.
	 */
	public void setUnitByIndex(String myUnitName,int myUnitIndex){
		needsReload=false;
		sameUnit=false;

		unitIndex=myUnitIndex;
		unitName=myUnitName;
	}

	/**
	 * myBookId must not be null. If the book, view and index all match, it only marks sameUnit and
	 * returns. If only the index differs, the fields and path are updated, but the unit list is
	 * not parsed again.
	 */
	public void setBook(String myBookId,String myUnitName,int v,int index) {
		sameUnit=false;
		needsReload=true;
		if(myBookId.equals(bookId) && v == viewTag){
			needsReload=false;
			if(index==unitIndex) {
				sameUnit = true;
				return;
			}
		}

		bookId=myBookId;
		viewTag=v;//SndLesson、SndWord  区分在哪个目录
		unitIndex=index;
		unitName=myUnitName;

		basePath=StorageUtils.getStoragePath()+ File.separator +ListenConstants.LISTEN_DIR+ File.separator+ AppConstants.getSeparator()+bookId;
		loadUnitList();
	}

	private void loadUnitList() {
		if(needsReload){// 记录上次加载的bookID和viewTag  如果没有切换书，就无需更新，以加快更新 listen 页面的速度
			String unitPath=basePath+ File.separator+"SndLesson"+ File.separator+"unit.xml";
			if(viewTag==1){
				unitPath=basePath+ File.separator+"SndWord"+ File.separator+"unit.xml";
			}
			File unitXmlFile = new File(unitPath);//单词音频(SndWord) 课文音频(SndLesson)
			if(unitXmlFile.exists()){
				if(units!=null) {
					units.clear();
				}
				units=null;
				// A null result leaves units null, so nextUnit and previousUnit then return false.
				units= BookFileReader.parseItemTexts(unitPath);
			}
		}
	}

	String getLyricPath() {
		String lyricPath=basePath+ File.separator+"SndLesson"+ File.separator+unitName+".lrce";
		if(viewTag==1){
			lyricPath=basePath+ File.separator+"SndWord"+ File.separator+unitName+".lrce";
		}
		return lyricPath;
	}

	// 同一单元时返回空路径，无需重新加载
    String getAudioPath() {
		if(sameUnit){
			return "";
		}
		String audioPath=basePath+ File.separator+"SndLesson"+ File.separator+unitName+".mp3";
		if(viewTag==1){
			audioPath=basePath+ File.separator+"SndWord"+ File.separator+unitName+".mp3";
		}
		return audioPath;
    }

	String getUnitName() {
		return unitName;
	}

	void restoreLastPlayed() {
		String myBookId=getInstance().bookId;// 已有当前书本时沿用当前单元
		if(StringUtils.isNotEmpty(myBookId)) {
			getInstance().sameUnit=true;
            getInstance().needsReload = false;
		}else{
			myBookId=AppConfig.getInstance().getString("listen_last_bookid");
			if(StringUtils.isNotEmpty(myBookId)){
				String myUnitName=AppConfig.getInstance().getString("listen_last_unitname");
				int v=AppConfig.getInstance().getInt("listen_last_viewtag");
				int index = AppConfig.getInstance().getInt("listen_last_unitindex");

				getInstance().setBook(myBookId,myUnitName,v,index);
			}
		}
	}

	/**
	 * Wraps to the first unit: with 5 units, index 4 becomes 0, and index -1 also becomes 0.
	 * Expects a non-empty list.
	 */
	boolean nextUnit() {
		if(units!=null){
            if (unitIndex < units.size() - 1) {
                unitIndex += 1;
            } else {
                unitIndex = 0;
            }
			sameUnit=false;
			unitName = units.get(unitIndex);

			return true;
		}
		return false;
	}

	/**
	 * Stops at the first unit without wrapping.
	 */
	boolean previousUnit() {
		if(units!=null){
            if (unitIndex > 0) {
				sameUnit=false;
				unitIndex -= 1;
                unitName = units.get(unitIndex);
                return true;
            }
		}
		return false;
	}

	/**
	 * Also sets the singleton to null, so the next getInstance builds a new session.
	 */
	public void reset() {
		if(units!=null) {
			units.clear();
		}
		units=null;

		viewTag=-1;
		unitIndex=-1;
		sameUnit=false;
		needsReload=true;

		bookId=null;
		basePath=null;

		instance = null;
	}

	/**
	 * Writes the four values that restoreLastPlayed reads. The reset that follows empties bookId,
	 * so the next restore takes the AppConfig branch.
	 */
	void saveLastPlayed() {
		AppConfig.getInstance().putString("listen_last_bookid", bookId);
		AppConfig.getInstance().putString("listen_last_unitname", unitName);
		AppConfig.getInstance().putInt("listen_last_unitindex", unitIndex);
		AppConfig.getInstance().putInt("listen_last_viewtag", viewTag);

		reset();
	}
}
