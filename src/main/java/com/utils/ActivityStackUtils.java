package com.utils;

import android.app.Activity;

import com.base.BaseApplication;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import java.util.ArrayList;

/**
 * Clean-up of the app's activity stack when a screen is destroyed: the destroyed screens leave
 * the stack, the live ones stay. The three names are the callers' names for this one job.
 */
public class ActivityStackUtils {

    public static void release(BaseApplication app) {
        MyApplication.ActivityStack stack = ((MyApplication) app).getActivityStack();
        for (Activity activity : new ArrayList<>(stack.getActivities())) {
            if (ActivityUtils.isActivityDestroyed(activity)) {
                stack.removeActivity(activity);
            }
        }
    }

    public static void finishAllActivities(BaseApplication app) {
        release(app);
    }

    public static void removeActivity(BaseApplication app) {
        release(app);
    }
}
