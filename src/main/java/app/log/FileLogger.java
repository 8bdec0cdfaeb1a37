/*
 * Appends timestamped log lines to a text file named after the app's package at the root of
 * external storage. open() checks the storage, takes the package name as the tag and opens an
 * appending FileWriter. Before that, it archives the file under a timestamped name once the file
 * reaches MAX_FILE_SIZE. Every per-level call, plain or formatted, funnels into log(), which
 * builds "[X]|whereAmI|tag|text" for writeLine(); formatted calls first expand their arguments
 * through Log.formatMessage. Until open() succeeds the writer is null and nothing is written.
 */
package app.log;

import android.content.Context;
import android.os.Environment;

import com.utils.DialogUtils;
import com.utils.StorageUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger implements Logger {
    /**
     * Size limit for the live file: 10*1024*1024 = 10,485,760 bytes; open() archives the file once
     * its length is at or above this.
     */
    private static final int MAX_FILE_SIZE = 10*1024*1024;

    public static final int LEVEL_VERBOSE = 2;

    public static final int LEVEL_DEBUG = 3;

    public static final int LEVEL_INFO = 4;

    public static final int LEVEL_WARN = 5;

    public static final int LEVEL_ERROR = 6;

    public static final int LEVEL_ASSERT = 7;
    /**
     * Shared by every instance and thread; SimpleDateFormat is not thread-safe, so writeLine()
     * locks on it while formatting. The pattern ends in a space so the stamp runs straight into
     * the line text.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
    private FileWriter writer = null;

    private String tag,filePath;

    private Context context;
    public FileLogger(Context context){
        this.context  = context;
    }

    @Override
    public void log(int level, String whereAmI, String text) {
        String logText;
        // Each level gets a one-letter prefix; the cases use Log's level values, which equal this
        // class's constants. Any other level, LEVEL_ASSERT included, gives an empty string, and
        // writeLine() still writes a line holding only the timestamp.
        switch (level) {
            case Log.LEVEL_VERBOSE:
                logText = "[V]|" + whereAmI + "|" + this.tag + "|" + text;
                break;
            case Log.LEVEL_DEBUG:
                logText = "[D]|" + whereAmI + "|" + this.tag + "|" + text;
                break;
            case Log.LEVEL_INFO:
                logText = "[I]|" + whereAmI + "|" + this.tag + "|" + text;
                break;
            case Log.LEVEL_WARN:
                logText = "[W]|" + whereAmI + "|" + this.tag + "|" + text;
                break;
            case Log.LEVEL_ERROR:
                logText = "[E]|" + whereAmI + "|" + this.tag + "|" + text;
                break;
            default:
                logText = "";
        }
        writeLine(logText);
    }

    @Override
    public void close() {
        if (this.writer != null) {
            try {
                this.writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private String currentTimestamp() {
        Date now = new Date();
        // A fresh formatter per call, so no lock is needed; the pattern has no spaces or colons,
        // which keeps the result usable inside the archive file name built in open().
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

        return formatter.format(now);
    }
    @Override
    public void open() {
        // Returns silently when external storage is not in the mounted state or its root is not
        // writable; the writer then stays null.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            return;
        }
        if (!Environment.getExternalStorageDirectory().canWrite()) {
            return;
        }
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        tag = DialogUtils.getPackageInfo(context).packageName;
        if (StorageUtils.isPathAvailable(sdcardPath)){
            try {
                // The live file is <storage root>/<package name>.txt; packageName holds that path
                // without the extension so the archive name can reuse it.
                String packageName = sdcardPath + File.separator + this.tag;
                File file = new File(packageName+".txt");
                if (!file.exists()) {
                    file.createNewFile();
                }
                if (file.length() < MAX_FILE_SIZE) {
                    this.filePath = (file.getAbsolutePath());
                    this.writer = new FileWriter(this.filePath, true);
                } else {
                    // archive the full log file and start a new one
                    String newFileName = packageName+currentTimestamp()+".txt";
                    File newFile = new File(newFileName);
                    // A successful rename moves the full file to <storage root>/<package
                    // name><timestamp>.txt, and the recursive open() then finds no live file,
                    // creates an empty one and opens it. If the rename fails, no writer is opened
                    // and logging stays off.
                    if (file.renameTo(newFile)) {
                        open();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
    public void d(String whereAmI, String text) {
        log(Log.LEVEL_DEBUG, whereAmI, text);
    }

    @Override
    public void debugFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_DEBUG, whereAmI, Log.formatMessage(format, args));
    }

    @Override
    public void e(String whereAmI, String text) {
        log(Log.LEVEL_ERROR, whereAmI, text);
    }

    @Override
    public void errorFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_ERROR, whereAmI, Log.formatMessage(format, args));
    }

    @Override
    public void i(String whereAmI, String text) {
        log(Log.LEVEL_INFO, whereAmI, text);
    }

    @Override
    public void infoFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_INFO, whereAmI, Log.formatMessage(format, args));
    }

    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public void v(String whereAmI, String text) {
        log(Log.LEVEL_VERBOSE, whereAmI, text);
    }

    @Override
    public void verboseFormatted(String whereAmI, String format, Object... args) {
        log(Log.LEVEL_VERBOSE, whereAmI, Log.formatMessage(format, args));
    }

    /**
     * Writes the "[yyyy-MM-dd HH:mm:ss] " stamp, the line and a newline, then flushes so each line
     * reaches the file at once instead of waiting for close(). Write errors are printed and
     * dropped.
     */
    public void writeLine(String line) {
        if (this.writer != null) {
            try {
                String stamp;
                synchronized (DATE_FORMAT) {
                    stamp = DATE_FORMAT.format(new Date());
                }
                this.writer.write(stamp);
                this.writer.write(line);
                this.writer.write('\n');
                this.writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
