/*
 * Debug and error logging by tag, forwarded to app.log.Log.
 */
package lib.util.log;

import app.log.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.error(tag, msg);
    }
}
