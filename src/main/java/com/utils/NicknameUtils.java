package com.utils;

/**
 * Names shown to other users.
 */
public class NicknameUtils {

    /** A mobile number with its middle four digits hidden, e.g. "13812345678" gives "138****5678". */
    public static String maskNickname(String id) {
        return id.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }
}
