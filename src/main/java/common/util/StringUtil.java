/*
 * Non-empty string test, delegated to com.utils.StringUtils.
 */
package common.util;

import com.utils.StringUtils;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
