/*
 * Helpers for local files: chunk counting, copying, creating, renaming, recursive deletion,
 * reading and writing bytes and text, a write probe, and media-scanner broadcasts for files and
 * directories. Methods that catch exceptions log them and report failure as false, null or 0;
 * createFile, readFileToString, readFileInto and readFile let IOException reach the caller.
 * Streams are closed in finally blocks, with closeQuietly absorbing errors from a repeated close.
 * The short methods at the end only forward to the ones above or to StringUtils.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Map;

public class FileUtils {

    private static final int BlockDataLen = 650;

    /**
     * Returns 0 for a missing file. Otherwise the result is length / 650 rounded up, clamped to
     * 1..60 (0x3c). For example, 1300 bytes gives 2, 1301 gives 3, and over 38,350 bytes gives 60.
     */
    public static int getChunkCount(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return 0;
        }

        // Dividing by a double keeps the fraction for ceil to round up; long division would
        // already have dropped it.
        int nCount = (int) Math.ceil((file.length() / (double) BlockDataLen));
        if (nCount > 0x3c) {
            nCount = 0x3C;
        } else if (nCount < 1) {
            nCount = 1;
        }
        return nCount;
    }

    public static void changeFileMode(String strPermission, String path) {
        try {
            // The command and its arguments go as a string array, so no shell parses the path;
            // waitFor blocks until chmod ends, and a non-zero exit is only logged.
            String[] command = {"chmod", strPermission, path};
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                System.err.println("chmod exited with code " + exitCode + " for " + path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared by throwing, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[7 * 1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; the destination is truncated
            // when opened, any exception yields false, and finally closes both streams again,
            // which has no effect after a successful close.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return true;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * True only when a new file was created; an empty path or an existing file gives false, and an
     * IOException from createNewFile reaches the caller.
     */
    public static boolean createFile(String path) throws IOException {
        if (StringUtils.isNotEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                return file.createNewFile();
            }
        }
        return false;
    }

    /**
     * 创建目录
     */
    public static boolean createDirectory(String path) {
        // Refuses paths whose last segment is the literal text null, such as a/b/null; unlike
        // ensureDirectory, an existing directory gives false.
        if (StringUtils.isNotEmpty(path) && !"null".equals(path.substring(path.lastIndexOf("/") + 1)) ) {
            File file = new File(path);
            if (!file.exists()) {
                return file.mkdirs();
            }
        }
        return false;
    }

    /**
     * 递归删除文件目录
     */
    public static void deleteRecursively(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }

        if (dir.isFile()) {
            // A file is first renamed to its path plus the current millis, and the file under that
            // new name is deleted.
            File _tmp = new File(dir.getAbsolutePath() + System.currentTimeMillis());
            dir.renameTo(_tmp);
            _tmp.delete();
        } else if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error or when the directory cannot be listed;
            // treating that as empty lets the directory itself still be tried.
            if (files == null) {
                files = new File[0];
            }
            for (File outFile : files) {
                deleteRecursively(outFile.getAbsolutePath());
            }
            // Children go first because File.delete removes only an empty directory.
            dir.delete();
        }
    }

    /**
     * 清空文件目录里的文件
     */
    public static void clearDirectoryContents(String path) {
        // Deletes everything inside the directory but keeps the directory itself.
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            for (File outFile : dir.listFiles()) {
                deleteRecursively(outFile.getAbsolutePath());
            }
        }
    }

    public static String getFileExtension(String filePath) {
        String extension = "";
        if (filePath != null && filePath.length() > 0) {
            // Text after the last dot; no dot or a trailing dot gives an empty string, and
            // archive.tar.gz gives gz.
            int lastIndex = filePath.lastIndexOf('.');
            if (lastIndex > -1 && lastIndex < filePath.length() - 1) {
                extension = filePath.substring(lastIndex + 1);
            }
        }

        return extension;
    }

    /**
     * 将file中的数据以字节数组的方式返回
     */
    public static byte[] readFileBytes(File file) {
        byte[] readBuffer = null;
        if (file.exists() && file.isFile()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // The buffer is sized by available() and filled by one read; an empty file gives
                // an empty array, while a missing path, a directory or an exception gives null.
                byte[] buff = new byte[inputStream.available()];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(buff, 0, inputStream.read(buff));
                readBuffer = baos.toByteArray();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(inputStream);
            }
        }
        return readBuffer;
    }

    public static FilenameFilter createSuffixFilter(final String suffix) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Plain case-sensitive suffix test on the name, so .jpg does not match A.JPG.
                return filename.endsWith(suffix);
            }
        };
    }

    /**
     * 确保输入的文件路径是存在的。 <br/>
     * Ensures that the incoming directory exist. (creates if necessary)
     *
     * @param directory the directory
     * @return <code>true</code> if valid directory, <code>false</code> if not
     */
    public static boolean ensureDirectory(String directory) {
        if (StringUtils.isNotEmpty(directory)) {
            File dir = new File(directory);
            boolean valid = dir.exists();
            if (!valid) {
                valid = dir.mkdirs();
            }
            return valid;
        }
        return false;
    }

    public static String readFileToString(String filePath) throws IOException {
        StringBuffer xmlString = new StringBuffer();
        readFileInto(xmlString, filePath);
        return xmlString.toString();
    }

    /**
     * 读取文件内容
     *
     * @param xmlString
     * @param filePath
     * @throws IOException
     */
    public static void readFileInto(StringBuffer xmlString, String filePath)
            throws IOException {
        InputStream dataIn = new FileInputStream(filePath);
        try {
            BufferedReader bufferReader = new BufferedReader(
                    new InputStreamReader(dataIn));
            // Each line is appended with \n, so CR LF endings become \n and non-empty text always
            // ends with a newline; bytes are decoded with the platform default charset.
            String inputLine = bufferReader.readLine();
            while (inputLine != null) {
                xmlString.append(inputLine);
                xmlString.append("\n");
                inputLine = bufferReader.readLine();
            }
            bufferReader.close();
        } finally {
            dataIn.close();
        }
    }

    /**
     * 重命名文件
     *
     * @param srcPath
     * @param destPath
     */
    public static boolean renameFile(String srcPath, String destPath) {
        if (!StringUtils.isNotEmpty(srcPath) || !StringUtils.isNotEmpty(destPath)) {
            return false;
        }

        File src = new File(srcPath);
        File dest = new File(destPath);
        // Result of File.renameTo; also false when either path is empty.
        return src.renameTo(dest);
    }

    /**
     * 文件是否可写（会以零字节覆盖文件开头的1024个字节）
     *
     * @param filePath
     * @return
     */
    public static boolean canWriteFile(String filePath) {
        if (filePath == null || "".equals(filePath)) {
            return false;
        }

        try {
            File file = new File(filePath);
            if (file.exists() && file.canWrite() && file.isFile()) {
                // Files shorter than 1024 bytes grow to 1024 because RandomAccessFile extends a
                // file written past its end; true is returned only after the write and close
                // succeed.
                RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
                try {
                    randomFile.seek(0);
                    byte[] b = new byte[1024];// 写入1024个零字节
                    randomFile.write(b);
                } finally {
                    randomFile.close();
                }
            } else {
                return false;
            }
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void scanMediaFile(Context ctx, String filePath) {
        if (ctx != null && StringUtils.isNotEmpty(filePath)) {
            try {
                Uri localUri = Uri.parse("file://" + filePath);
                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                ctx.sendBroadcast(localIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 扫描媒体目录
     *
     * @param context
     * @param path
     */
    public static void scanMediaDirectory(Context context, String path) {
        if (!StringUtils.isNotEmpty(path)) {
            return;
        }
        File dir = new File(path);
        // listFiles gives null when path is not a directory, which the check below covers; only
        // direct children are visited.
        File[] files = dir.listFiles();
        if (dir.isDirectory() && files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    // Names are matched with contains, so x.jpg.bak also qualifies; subdirectories
                    // are broadcast as entries without descending into them.
                    if (fileName.contains(".mp4") || fileName.contains(".jpg") || fileName.contains(".png")) {
                        FileUtils.scanMediaFile(context, file.getAbsolutePath());
                    }
                } else {
                    FileUtils.scanMediaFile(context, file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 写内容写入文件
     *
     * @param filePath
     * @param content
     * @return true：写入成功，false：写入失败
     */
    public static boolean writeStringToFile(String filePath,String content){
        // Empty content is refused and returns false; otherwise the file is overwritten from the
        // start with the platform-default encoding of content.
        if (StringUtils.isNotEmpty(filePath) && StringUtils.isNotEmpty(content)){
            File file = new File(filePath);
            try {
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    byte[] bytes = content.getBytes();
                    fileOut.write(bytes);
                    fileOut.flush();
                } finally {
                    fileOut.close();
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The remaining methods forward their arguments unchanged to StringUtils or to the methods
     * above.
     */
    public static boolean isEmpty(String s) { return StringUtils.isEmpty(s); }

    public static boolean isNotEmpty(String s) { return StringUtils.isNotEmpty(s); }

    public static String request(String url, Map<String, String> params) { return StringUtils.request(url, params); }

    public static void deleteFile(String path) { deleteRecursively(path); }

    public static String readFile(String filePath) throws IOException { return readFileToString(filePath); }

    public static boolean writeFile(String filePath, String content) { return writeStringToFile(filePath, content); }
}
