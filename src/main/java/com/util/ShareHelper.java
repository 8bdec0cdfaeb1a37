package com.util;

import android.content.Context;

import com.mibevel.PrimaryClassPhone.main.MyApplication;

public class ShareHelper {

    /** Sharing goes through WeChat, so it is possible only with the WeChat client installed. */
    public static boolean canShare(Context context) {
        return MyApplication.getWxApi() != null && MyApplication.getWxApi().isWXAppInstalled();
    }
}
