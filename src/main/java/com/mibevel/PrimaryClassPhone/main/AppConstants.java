package com.mibevel.PrimaryClassPhone.main;

/**
 * Path conventions shared by the screens that store content.
 */
public class AppConstants {

    /** What stands before a book or video id in its folder name: the folder is hidden. */
    public static String getSeparator() {
        return ".";
    }

    public static String getFolderPrefix() {
        return getSeparator();
    }
}
