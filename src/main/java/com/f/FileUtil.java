/*
 * Passes directory creation on to FileUtils.createDirectory and returns its result.
 */
package com.f;

import com.utils.FileUtils;

public class FileUtil {

    public static boolean createDirectory(String path) {
        return FileUtils.createDirectory(path);
    }
}
