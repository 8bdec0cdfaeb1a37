/*
 * Looks up Android displays, using DisplayManager on API 17 and later and falling back to the
 * single default display from WindowManager on older devices. getInstance caches one instance per
 * Context passed in, under a lock on the shared WeakHashMap. Each instance keeps the application
 * context when one exists, so it does not hold the caller's context. Every lookup fetches the
 * system service again, and the class holds no display state of its own.
 */
package app.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.WeakHashMap;

public final class DisplayManagerCompat {
    public static final String CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";

    /**
     * Keys are weak, so an entry can go once its Context is no longer reachable elsewhere; all
     * reads and writes happen inside getInstance's synchronized block.
     */
    private static final WeakHashMap<Context, DisplayManagerCompat> INSTANCES = new WeakHashMap<>();
    private final Context context;

    @NonNull
    public static DisplayManagerCompat getInstance(@NonNull Context context) {
        // Locking makes the check and the insert one step, so two threads asking for the same
        // context get the same instance.
        synchronized (INSTANCES) {
            DisplayManagerCompat instance = INSTANCES.get(context);
            if (instance == null) {
                instance = new DisplayManagerCompat(context);
                INSTANCES.put(context, instance);
            }
            return instance;
        }
    }

    private DisplayManagerCompat(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        this.context = appContext != null ? appContext : context;
    }

    @Nullable
    public Display getDisplay(int displayId) {
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayManager dm =
                    (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            return dm.getDisplay(displayId);
        }
        Display display =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        // Before API 17 only the default display is known, so asking for any other id returns null
        // instead of a wrong display.
        return display.getDisplayId() == displayId ? display : null;
    }

    @NonNull
    public Display[] getDisplays() {
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayManager dm =
                    (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            return dm.getDisplays();
        }
        Display display =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        // Pre-17 devices report exactly one display: the default one.
        return new Display[] {display};
    }

    @NonNull
    public Display[] getDisplaysByCategory(@Nullable String category) {
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayManager dm =
                    (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // On API 17 and later a null category returns every display.
            return dm.getDisplays(category);
        }
        // Before API 17 the presentation category gives no displays, and any other category
        // (including null) gives the default display.
        if (CATEGORY_PRESENTATION.equals(category)) {
            return new Display[0];
        }

        Display display =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        return new Display[] {display};
    }
}
