package com.util.cache;

import com.utils.cache.ApiCache;

/** Refresh timers, kept by ApiCache. */
public class ECManager {

    /** True when the data under key should be fetched again. */
    public static boolean needUpdate(int hours, String key) {
        return ApiCache.isStale(hours, key);
    }

    public static void markUpdated(String key) {
        ApiCache.refreshTime(key);
    }
}
