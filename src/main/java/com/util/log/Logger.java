/*
 * Passes messages to app.log.Log at each level; error and logError are the same error-level call.
 */
package com.util.log;

import app.log.Log;

public class Logger {

    public static void debug(String tag, String msg) {
        Log.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.info(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.error(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.error(tag, msg);
    }
}
