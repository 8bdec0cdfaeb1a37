/*
 * Contract for each registered log sink: Log calls open() on register and close() on unregister,
 * and routes every message to one per-level method, plain or formatted.
 */
package app.log;

public interface Logger {

   void close();

    void d(String whereAmI, String text);

    void debugFormatted(String whereAmI, String format, Object...args);

    void e(String whereAmI, String text);

    void errorFormatted(String whereAmI, String format, Object...args);

    void i(String whereAmI, String text);

    void infoFormatted(String whereAmI, String format, Object...args);

    void log(int level, String whereAmI, String text);

    void open();

    void v(String whereAmI, String text);

    void verboseFormatted(String whereAmI, String format, Object...args);

    void w(String whereAmI, String text);

    void warnFormatted(String whereAmI, String format, Object...args);


}
