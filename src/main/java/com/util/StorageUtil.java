package com.util;

import com.utils.StorageUtils;

import java.io.File;

/**
 * The external storage that holds the app folder (DESIGN point 3): its callers append the app
 * folder's name ("mibevel/…") themselves, so they reach the same folder as StorageUtils.
 */
public class StorageUtil {

    public static String getStoragePath() {
        return new File(StorageUtils.getRootPath()).getParent();
    }

    public static String getSdCardPath() {
        return getStoragePath();
    }

    /** True when the app folder on the external storage can be written. */
    public static boolean hasSdCard() {
        return StorageUtils.isPathAvailable(StorageUtils.getStoragePath());
    }
}
