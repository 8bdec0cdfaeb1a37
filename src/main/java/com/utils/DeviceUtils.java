package com.utils;

import android.os.Build;

import java.io.File;

/**
 * Device facts that keep iFlytek speech off: emulators and rooted systems.
 */
public class DeviceUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/su/bin/su"};

    /** True on an emulator (the SDK's generic builds, goldfish/ranchu hardware). */
    public static boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    /** True when an su binary is on the system. */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUnsupportedModel() {
        return isSimulator();
    }

    public static boolean isUnsupportedSystem() {
        return isRooted();
    }

    public static boolean isSpeechDisabled() {
        return isSimulator();
    }

    public static boolean isSpeechUnsupported() {
        return isRooted();
    }
}
