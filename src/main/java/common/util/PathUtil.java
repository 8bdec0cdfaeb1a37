package common.util;

import com.utils.StorageUtils;

import java.io.File;

public class PathUtil {

    /** The photos taken for a search and the recognised questions, in the app folder. */
    public static String getSearchDir() {
        File dir = new File(StorageUtils.getRootPath(), "search");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
