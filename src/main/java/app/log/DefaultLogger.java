package app.log;

/**
 * Writes to the system log (android.util.Log), whose priorities the Log levels match; the
 * level methods are FileLogger's, which hand on to log.
 */
public class DefaultLogger extends FileLogger {

    public DefaultLogger() {
        super(null);
    }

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
}
