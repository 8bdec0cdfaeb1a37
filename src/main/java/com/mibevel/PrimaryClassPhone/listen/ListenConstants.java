/*
 * Holds the folder and thumbnail names and the integer codes carried in the cmd extra of intents
 * sent to ListenPlayerService and broadcast back from it.
 */
package com.mibevel.PrimaryClassPhone.listen;

public class ListenConstants {
    public static final String LISTEN_DIR="listen";
	static final String THUMBNAIL_FILE = "thumbnail.png";
	static final int CMD_TOGGLE = 2;
	static final int CMD_RESUME = 13;
	static final int CMD_LOAD = 3;
	static final int CMD_SEEK = 5;
	static final int CMD_STOP = 9;
	static final int CMD_LOOP = 10;
	/**
	 * onStartCommand reads 0 when an intent has no cmd extra, so such an intent toggles play and
	 * pause.
	 */
	static final int CMD_DEFAULT_TOGGLE = 0;
	static final int CMD_TIMING = 8;
	static final int CMD_PROGRESS = 1;//播放进度
	static final int CMD_ERROR = 6;//播放错误
	static final int CMD_STARTED = 11;//开始播放
	static final int CMD_PAUSED = 12;//暂停播放
	static final int CMD_RESUME_IF_READY = 13;
	static final int CMD_PREPARED = 14;//资源准备完毕
}
