/*
 * Forwards the SD-card availability and path calls to com.util.StorageUtil unchanged.
 */
package com.f;

public class StorageUtil {

    public static boolean isSdcardAvailable() {
        return com.util.StorageUtil.hasSdCard();
    }

    public static String getSdcardPath() {
        return com.util.StorageUtil.getSdCardPath();
    }
}
