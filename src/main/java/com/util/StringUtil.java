/*
 * Delegates both emptiness checks to StringUtils, so callers get its rules.
 */
package com.util;

import com.utils.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
