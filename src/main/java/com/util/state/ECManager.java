package com.util.state;

import com.utils.cache.ApiCache;

/** Shown-once-in-a-while flags, kept by ApiCache as refresh timers. */
public class ECManager {

    /** True when the thing under key is due to be shown again. */
    public static boolean getFlag(int hours, String key) {
        return ApiCache.isStale(hours, key);
    }

    public static void markShown(String key) {
        ApiCache.refreshTime(key);
    }
}
