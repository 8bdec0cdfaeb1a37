package com.utils.cache;

import com.base.AppConfig;
import com.utils.DateUtils;
import com.utils.StringUtils;

/**
 * Refresh timers over the app's preference store: the time a list was last fetched is kept under
 * the caller's key, and a fetch is due when it is older than the given number of hours.
 */
public class ApiCache {

    /** True when the list under key was never fetched or was fetched more than hours ago. */
    public static boolean isStale(int hours, String key) {
        String fetched = AppConfig.getInstance().getString(key);
        return StringUtils.isEmpty(fetched)
                || DateUtils.getMinutesBetween(fetched, DateUtils.getCurrentDateTime()) >= hours * 60;
    }

    public static boolean isExpired(int hours, String key) {
        return isStale(hours, key);
    }

    /** Notes that the list under key was fetched now. */
    public static void refreshTime(String key) {
        AppConfig.getInstance().putString(key, DateUtils.getCurrentDateTime());
    }

    public static void saveTime(String key) {
        refreshTime(key);
    }
}
