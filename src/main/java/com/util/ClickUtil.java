package com.util;

import android.content.Context;
import android.os.SystemClock;

public class ClickUtil {

    /** Clicks closer together than this count as one. */
    static final long MIN_INTERVAL = 1000;

    private static long lastClickTime;

    /** True when the last accepted click was less than MIN_INTERVAL ago; otherwise the click is accepted. */
    public static boolean isFastClick(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
