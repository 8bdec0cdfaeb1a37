/*
 * Static pass-throughs to com.utils.FileUtils that read, write and delete a file by path; read can
 * throw IOException.
 */
package common.util;

import com.utils.FileUtils;

import java.io.IOException;

public class FileUtil {

    public static String read(String path) throws IOException {
        return FileUtils.readFile(path);
    }

    public static boolean write(String path, String text) {
        return FileUtils.writeFile(path, text);
    }

    public static void delete(String path) {
        FileUtils.deleteFile(path);
    }
}
