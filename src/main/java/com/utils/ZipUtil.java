/*
 * Unpacks a zip into a folder, entry by entry in archive order, copying each file through one 8 KB
 * buffer. Any I/O failure is printed and returned as false.
 */
package com.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip extraction for downloaded books and videos.
 */
public class ZipUtil {

    /** Extracts every entry of the zip into dir, folders included; false when that fails. */
    public static boolean extractZipApache(String zip, String dir) {
        byte[] buffer = new byte[8192];
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Canonical paths resolve ".." and links, so an entry such as "../x" lands above dir
            // and throws.
            String dirPath = new File(dir).getCanonicalPath();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                String filePath = file.getCanonicalPath();
                // The separator suffix stops a sibling such as "/data/books2" from passing as
                // inside "/data/books". Files written before a rejected entry stay on disk.
                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                    throw new IOException("Zip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file with no entry for its folder, so the parent folders
                // are made here too.
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
