package sqlite;

import android.database.sqlite.SQLiteCursor;

import androidx.annotation.NonNull;

/**
 * @description: Cursor兼容类
 */
public final class SqliteCursors {
    private SqliteCursors() {
    }

    /**
     * Sets whether to fill the window forward only.
     */
    public static void setForwardOnly(@NonNull SQLiteCursor cursor, boolean forwardOnly) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            cursor.setFillWindowForwardOnly(forwardOnly);
        }
    }

}
