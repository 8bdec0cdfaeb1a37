package app.log;

/**
 * Writes to the system log (android.util.Log), whose priorities the Log levels match.
 */
public class DefaultLogger implements Logger {

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void log(int level, String whereAmI, String text) {
        android.util.Log.println(level, whereAmI, text);
    }

    @Override
    public void v(String whereAmI, String text) {
        log(Log.LEVEL_VERBOSE, whereAmI, text);
    }

    @Override
    public void verboseFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_VERBOSE, whereAmI, Log.formatMessage(format, args));
    }

    @Override
    public void d(String whereAmI, String text) {
        log(Log.LEVEL_DEBUG, whereAmI, text);
    }

    @Override
    public void debugFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_DEBUG, whereAmI, Log.formatMessage(format, args));
    }

    @Override
    public void i(String whereAmI, String text) {
        log(Log.LEVEL_INFO, whereAmI, text);
    }

    @Override
    public void infoFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_INFO, whereAmI, Log.formatMessage(format, args));
    }

    @Override
    public void w(String whereAmI, String text) {
        log(Log.LEVEL_WARN, whereAmI, text);
    }

    @Override
    public void warnFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_WARN, whereAmI, Log.formatMessage(format, args));
    }

    @Override
    public void e(String whereAmI, String text) {
        log(Log.LEVEL_ERROR, whereAmI, text);
    }

    @Override
    public void errorFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_ERROR, whereAmI, Log.formatMessage(format, args));
    }
}
