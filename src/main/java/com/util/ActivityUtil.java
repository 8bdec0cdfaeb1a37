/*
 * Reports whether the activity is destroyed, as ActivityUtils judges it.
 */
package com.util;

import android.app.Activity;

import com.utils.ActivityUtils;

public class ActivityUtil {

    public static boolean isFinished(Activity activity) {
        return ActivityUtils.isActivityDestroyed(activity);
    }
}
