package com.utils;

import com.mibevel.PrimaryClassPhone.tool.huiben.LyricLine;

/**
 * Play times as the players show them and as the lyric files give them.
 */
public class TimeUtils {

    /** Seconds as "mm:ss", e.g. 75 gives "01:15". */
    public static String formatTime(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatTime(seconds);
    }

    /** A lyric time such as "01:02.50" in milliseconds, read as the picture-book lyrics read it. */
    public static int parseTime(String time) {
        return new LyricLine().parseTime(time);
    }
}
