/*
 * Forwards isEmpty to StringUtils.isEmpty and returns its answer unchanged.
 */
package com.f;

import com.utils.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }
}
