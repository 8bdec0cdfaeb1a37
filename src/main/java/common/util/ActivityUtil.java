package common.util;

import android.app.Activity;

import com.utils.ActivityUtils;

public class ActivityUtil {

    /** True when the activity is gone, so no dialog may be shown on it. */
    public static boolean isInvalid(Activity activity) {
        return ActivityUtils.isActivityDestroyed(activity);
    }
}
