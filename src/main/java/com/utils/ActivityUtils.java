/*
 * Reports a null activity as destroyed; otherwise it returns Activity.isDestroyed.
 */
package com.utils;

import android.app.Activity;

public class ActivityUtils {
	/**
	 * 判断activity是否已销毁
	 */
	public static boolean isActivityDestroyed(Activity activity) {
		return activity == null ? true : activity.isDestroyed();
	}
}
