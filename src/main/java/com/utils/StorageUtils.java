package com.utils;

import android.os.Environment;

import java.io.File;

/**
 * The app's one folder on the device's external storage, and its named sub-folders. Books (paid
 * and free), dubbing and VOD videos, listening and FM books are kept right under it, in
 * folders named by their ids; images, dictionary and dubbing word caches and other caches in
 * their own sub-folders. Each getter makes its folder when it is missing.
 */
public class StorageUtils {

    /** The app folder's name on the external storage. */
    public static final String APP_DIR = "mibevel";

    /** Space a download needs on the storage. */
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    public static String getRootPath() {
        return dir(new File(Environment.getExternalStorageDirectory(), APP_DIR));
    }

    public static String getRootDir() {
        return getRootPath();
    }

    public static String getStorageRoot() {
        return getRootPath();
    }

    public static String getStoragePath() {
        return getRootPath();
    }

    public static String getBaseDir() {
        return getRootPath();
    }

    /** Purchased books: where the goods screen downloads them. */
    public static String getBookDir() {
        return getRootPath();
    }

    /** Free books: downloaded by the same goods screen, so the same folder. */
    public static String getFreeBookDir() {
        return getBookDir();
    }

    /** VOD videos. */
    public static String getDownloadPath() {
        return getRootPath();
    }

    public static String getImageDir() {
        return subDir("image");
    }

    public static String getDictionaryDir() {
        return subDir("dictionary");
    }

    public static String getDubDir() {
        return subDir("dub");
    }

    public static String getCachePath() {
        return subDir("cache");
    }

    public static String getCacheDirPath() {
        return getCachePath();
    }

    /** True when the folder at path (or the nearest one above it that exists) has room for a download. */
    public static boolean hasEnoughSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.getUsableSpace() >= MIN_FREE_SPACE;
    }

    /** True when path exists and can be written to. */
    public static boolean isPathAvailable(String path) {
        return new File(path).canWrite();
    }

    private static String subDir(String name) {
        return dir(new File(getRootPath(), name));
    }

    private static String dir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
