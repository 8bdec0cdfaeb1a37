/*
 * Duration formatting, delegated to DateUtils and TimeUtils.
 */
package com.util;

import com.utils.DateUtils;
import com.utils.TimeUtils;

public class TimeUtil {

    /** For example 125 gives 2时5分0秒. */
    public static String formatMinutes(int minutes) {
        // The 1000L makes the product a long, so large minute counts do not overflow an int.
        return DateUtils.formatDuration(minutes * 60 * 1000L);
    }

    public static String formatSeconds(int seconds) {
        return TimeUtils.formatSeconds(seconds);
    }
}
