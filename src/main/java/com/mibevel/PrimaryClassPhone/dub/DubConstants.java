/*
 * Holds fixed settings for the dubbing feature: recording parameters, mode and state codes, and
 * the names of files and folders inside a video's folder. The activity shown builds paths from
 * VIDEO_FILE_NAME and COVER_FILE_NAME and writes STATE_FAILED (4) into a video's download tag.
 * That tag value is what sends the next tap on the item to a retry. Changing these values moves
 * where files are looked for, or changes which download branch a tapped item takes.
 */
package com.mibevel.PrimaryClassPhone.dub;

/**
 * 配音常量
 */
public class DubConstants {
    // =======================
    // 录音编码参数
    // =======================
    /**
     * 采样率：16000Hz
     */
    public static final int SAMPLE_RATE = 16000;

    /**
     * 每个采样的位宽：16位
     */
    public static final int BITS_PER_SAMPLE = 16;

    /**
     * 音频通道数
     */
    public static final int CHANNEL_COUNT = 2;

    /**
     * 是否启用循环播放
     */
    public static final boolean ENABLE_LOOP = false;

    /**
     * 每秒字节数
     */
    public static final int BYTES_PER_SECOND = 32000;

    /**
     * 单声道
     */
    public static final int AUDIO_CHANNEL_MONO = 1;

    /**
     * 立体声
     */
    public static final int AUDIO_CHANNEL_STEREO = 2;

    /**
     * 最大重试次数
     */
    public static final int MAX_RETRY_COUNT = 7;


    // =======================
    // 模式常量
    // =======================
    /** 录音模式 */
    public static final int MODE_RECORD = 1;

    /** 播放模式 */
    public static final int MODE_PLAY = 2;


    // =======================
    // 状态常量
    // =======================
    /** 失败状态 */
    public static final int STATE_FAILED = 4;


    // =======================
    // 文件名常量
    // =======================
    /**
     * 封面图片文件名
     */
    public static final String COVER_FILE_NAME = "cover.jpg";

    // =======================
    // 文件夹名常量
    // =======================
    /**
     * 视频文件夹名称
     */
    public static final String VIDEO_DIR_NAME = "video";
    /**
     * 背景音频文件夹名称
     */
    public static final String BG_DIR_NAME = "bg";

    /**
     * 多段录音合并文件夹名称
     */
    public static final String RECORD_JOINT_DIR_NAME = "record_joint";

    /**
     * 录音合成背景音乐文件夹名称
     */
    public static final String RECORD_COMPOSE_BG_DIR_NAME = "record_compose_bg";

    /** 字幕文件名 */
    public static final String SUBTITLE_FILE_NAME = "subtitle.srt";

    /** 视频文件名 */
    public static final String VIDEO_FILE_NAME  = "video.mp4";

    /** 背景音频文件名 */
    public static final String BG_AUDIO_FILE_NAME = "bg.mp3";

    /**
     * This is a millisecond interval, so 500 means two ticks per second; the activity's
     * REFRESH_WHAT is also 500 but is its own message code, so changing this value does not change
     * it.
     */
    public static final int REFRESH_INTERVAL_MS = 500;

    /**
     * 音频合成编码的 action
     */
    public static final String AUDIO_ENCODE_ACTION = "audio_action_compose_encode";

    /**
     * 是否首次显示帮助页面的键
     */
    public static final String FIRST_SHOW_HELP_KEY = "first_show_help";


}
