/*
 * Converts dp to pixels through a static helper of com.utils.DensityUtils.
 */
package lib.util;

import com.utils.DensityUtils;

public class DensityUtil {

    public static int dp2px(int dp) {
        return DensityUtils.dpToPxStatic(dp);
    }
}
