package com.util;

import android.content.Context;

import com.mibevel.PrimaryClassPhone.R;
import com.utils.AppUtils;

public class ChannelUtil {

    /** The channel the app is published on (the JPush tag). */
    public static String getChannel(Context context) {
        return context.getString(R.string.app_channel);
    }

    public static String getPackageName(Context context) {
        return AppUtils.getPackageName(context);
    }
}
