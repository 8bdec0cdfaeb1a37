package com.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device id the requests send (as key, and as the Youdao salt).
 */
public class DeviceIdUtils {

    /** ANDROID_ID, or the serial number where the system has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return StringUtils.isEmpty(id) ? Build.SERIAL : id;
    }

    public static String getDeviceKey(Context context) {
        return getDeviceId(context);
    }

    public static String getSalt(Context context) {
        return getDeviceId(context);
    }
}
