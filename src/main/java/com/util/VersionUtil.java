/*
 * Checks the running platform version against an API level.
 */
package com.util;

import android.os.Build;

public class VersionUtil {

    /** Android 4.2 (API 17) or later. */
    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
