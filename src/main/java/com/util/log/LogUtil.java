/*
 * Sends error-level messages to app.log.Log.
 */
package com.util.log;

import app.log.Log;

public class LogUtil {

    public static void e(String tag, String msg) {
        Log.error(tag, msg);
    }
}
