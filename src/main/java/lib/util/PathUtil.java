/*
 * Paths of the book and free-trial book folders, both taken from com.utils.StorageUtils.
 */
package lib.util;

import com.utils.StorageUtils;

public class PathUtil {

    public static String getBookDir() {
        return StorageUtils.getBookDir();
    }

    public static String getTrialBookDir() {
        return StorageUtils.getFreeBookDir();
    }
}
