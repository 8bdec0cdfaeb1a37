/*
 * Whether a network is available, as answered by com.utils.NetworkUtils.
 */
package common.util;

import android.content.Context;

import com.utils.NetworkUtils;

public class NetworkUtil {

    public static boolean isConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
