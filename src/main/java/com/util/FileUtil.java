/*
 * Wraps FileUtils for callers that hold path strings. createDir and makeDirs are the same call,
 * copyFile turns both paths into File objects first, and the results come back from FileUtils
 * unchanged.
 */
package com.util;

import com.utils.FileUtils;

import java.io.File;

public class FileUtil {

    public static boolean copyFile(String src, String dst) {
        return FileUtils.copyFile(new File(src), new File(dst));
    }

    public static boolean createDir(String path) {
        return FileUtils.createDirectory(path);
    }

    public static boolean makeDirs(String path) {
        return FileUtils.createDirectory(path);
    }

    public static void deleteDir(String path) {
        FileUtils.deleteRecursively(path);
    }

    public static void deleteFile(String path) {
        FileUtils.deleteFile(path);
    }

    public static String getExtension(String path) {
        return FileUtils.getFileExtension(path);
    }
}
