package com.mibevel.PrimaryClassPhone.book.download;

import com.utils.StringUtils;

import java.io.File;

/**
 * Validates that a book unit's extracted directory contains all
 * required asset folders and structure files.
 */
public class BookUnitValidator {

    /**
     * Returns true if the directory of the given ZIP file path contains:
     * <ul>
     *   <li>a {@code page} directory with more than one file,</li>
     *   <li>a {@code SndLesson} directory with more than two files,</li>
     *   <li>an {@code xml/unit.xml} file</li>
     * </ul>
     */
    public static boolean isUnitComplete(String zipPath) {
        // A blank path fails. The check uses the zip's parent directory, the same one
        // BookDownloadTask extracts into.
        if (StringUtils.isBlank(zipPath)) {
            return false;
        }
        String bookPath = new File(zipPath).getParentFile().getAbsolutePath();

        String pagePath = bookPath + File.separator + "page";
        String soundPath = bookPath + File.separator + "SndLesson";
        String filePath = bookPath + File.separator + "xml" + File.separator + "unit.xml";

        boolean siteStatus = false;
        boolean lessonStatus = false;
        boolean unitFileStatus = false;

        File siteFile = new File(pagePath);
        // Thresholds are strict: page needs at least two entries and SndLesson at least three,
        // with subdirectories counted as entries.
        if (siteFile.exists() && siteFile.isDirectory() && siteFile.listFiles().length > 1) {
            siteStatus = true;
        }

        File lessonFile = new File(soundPath);
        if (lessonFile.exists() && lessonFile.isDirectory() && lessonFile.listFiles().length > 2) {
            lessonStatus = true;
        }

        File unitFile = new File(filePath);
        if (unitFile.exists()) {
            unitFileStatus = true;
        }

        // All three must hold; a directory that merely exists is not enough.
        return lessonStatus && siteStatus && unitFileStatus;
    }
}
