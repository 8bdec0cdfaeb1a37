/*
 * Returns the activity's display width or height in pixels, from its resources' display metrics.
 */
package com.utils;

import android.app.Activity;

/**
 * Screen size in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
