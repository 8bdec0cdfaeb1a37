/*
 * Passes debug and info messages, with their tag, straight to app.log.Log.
 */
package com.f.c;

import app.log.Log;

public class Logger {

    public static void debug(String tag, String msg) {
        Log.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.info(tag, msg);
    }
}
