/*
 * Command codes and file-name constants shared by the player screen and the playback service. Each
 * code travels in an intent's "cmd" extra: service commands go to the service through
 * startService, and media states come back in its broadcasts. Each value is distinct, because both
 * sides read them in a single switch.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

class FMConstants {

    /**
     * 媒体状态：进行中
     */
    static final int CMD_PROGRESS = 1;

    /**
     * 服务：开始或暂停
     */
    static final int CMD_PLAY = 4;

    /**
     * 服务：刷新列表
     */
    static final int CMD_REFRESH_PLAYLIST = 13;

    /**
     * 服务：切换曲目
     */
    static final int CMD_SKIP = 3;

    /**
     * 服务：定时
     */
    static final int CMD_SET_SLEEP_TIMER = 8;

    /**
     * 服务：停止服务
     */
    static final int CMD_STOP_SERVICE = 9;

    /**
     * 服务：循环播放
     */
    static final int CMD_SET_LOOP = 10;
    /**
     * 服务：跳转进度
     */
    static final int CMD_SEEK = 5;

    /**
     * Directory segment placed under the storage root when the screen builds the path to a book's
     * cached cover image.
     */
    static final String FM_CHANNEL = "fm";

    /**
     * 媒体封面缩略图名称
     */
    static final String THUMBNAIL_FILE_NAME = "thumbnail.png";

    /**
     * 媒体状态：准备好了
     */
    static final int CMD_PREPARED = 14;

    /**
     * 媒体状态：暂停
     */
    static final int CMD_PAUSED = 12;

    /**
     * 媒体状态：开始
     */
    static final int CMD_STARTED = 11;

    /**
     * 服务：播放与暂停切换
     */
    static final int CMD_TOGGLE_PAUSE = 2;

    /**
     * 媒体状态：报错
     */
    static final int CMD_ERROR = 6;
}
