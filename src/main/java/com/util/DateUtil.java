package com.util;

import com.utils.DateUtils;

public class DateUtil {

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String getNowTime() {
        return DateUtils.getCurrentDateTime();
    }

    /** Minutes from date1 to date2 (positive when date2 is later). */
    public static int minutesBetween(String date1, String date2) {
        return DateUtils.getMinutesBetween(date1, date2);
    }
}
