/*
 * Creates a CursorWindow with the constructor the running Android API offers: name and size from
 * API 28, name only from 15, else the boolean form.
 */
package cursor;

import android.database.CursorWindow;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CursorWindows {
    private CursorWindows() {
    }


    @NonNull
    public static CursorWindow create(@Nullable String name, long windowSize) {
        if (Build.VERSION.SDK_INT >= 28) {
            return new CursorWindow(name, windowSize);
        } else if (Build.VERSION.SDK_INT >= 15) {
            return new CursorWindow(name);
        }
        return new CursorWindow(false);
    }
}
