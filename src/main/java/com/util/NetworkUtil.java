/*
 * Network checks. Plain connectivity is delegated to NetworkUtils, under three names that are one
 * call. The 2G and 3G checks read the active network's subtype through mobileType and sort it by
 * the platform's TelephonyManager network-type constants.
 */
package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.utils.NetworkUtils;

public class NetworkUtil {

    public static boolean isConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }

    /** A connected mobile network of the second generation (GPRS, EDGE, CDMA, 1xRTT, iDEN, GSM). */
    public static boolean is2G(Context context) {
        // mobileType gives -1 when the active network is not a connected mobile one, and -1
        // matches no case, so the answer is false.
        switch (mobileType(context)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    /** A connected mobile network of the third generation (UMTS, EVDO, HSPA, eHRPD, TD-SCDMA). */
    public static boolean is3G(Context context) {
        // The same -1 rule applies: with no connected mobile network the answer is false.
        switch (mobileType(context)) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /** The subtype of the active network when it is a connected mobile one, else -1. */
    private static int mobileType(Context context) {
        // The connectivity service reports the network in use at this moment.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which the check below turns into -1.
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected mobile network counts; when Wi-Fi is the active network, this gives -1
        // even if mobile data is also on.
        if (info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The subtype is one of the TelephonyManager network-type values that is2G and is3G
            // test against.
            return info.getSubtype();
        }
        return -1;
    }
}
