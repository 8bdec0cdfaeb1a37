/*
 * Debug-level logging through app.log.Log under a caller-given tag.
 */
package common.util.log;

import app.log.Log;

public class LogUtil {

    public static void log(String tag, String msg) {
        Log.debug(tag, msg);
    }
}
