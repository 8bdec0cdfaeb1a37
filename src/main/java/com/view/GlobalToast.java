/*
 * Routes every public method into show, with no drawable and 2000 ms unless a duration is given.
 * The work runs on the main thread, either directly or posted there. Each call cancels the
 * previous toast, builds a new one, remembers it in the shared static field and cancels it after
 * ms.
 */
package com.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's one toast: a new message replaces the one showing, and it may come from any thread.
 * A duration in ms cuts the toast short (the system's long toast lasts 3.5 s at most).
 */
public class GlobalToast {

    /**
     * Bound to the main looper, so the show runnable and the timed cancel both run on the UI
     * thread, and only that thread touches toast.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast;

    public static void showMessage(Context context, String text) {
        showMessageWithDuration(context, text, 2000);
    }

    public static void showText(Context context, String text) {
        showMessage(context, text);
    }

    public static void showText(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showResource(Context context, int resId) {
        showText(context, resId);
    }

    public static void showTimed(Context context, String text, int ms) {
        showMessageWithDuration(context, text, ms);
    }

    public static void showMessageWithDuration(Context context, String text, int ms) {
        show(context, 0, text, ms);
    }

    /**
     * With a drawable the toast shows it above the text (TipDialogUtil).
     */
    static void show(Context context, final int drawable, final String text, final int ms) {
        // The application context is used, so the remembered toast holds no reference to the
        // caller's activity.
        final Context app = context.getApplicationContext();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (toast != null) toast.cancel();
                // For example, ms 1000 picks LENGTH_SHORT, and the delayed cancel ends the toast
                // after one second.
                final Toast shown = Toast.makeText(app, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                if (drawable != 0) {
                    TextView view = new TextView(app);
                    view.setText(text);
                    view.setTextColor(Color.WHITE);
                    view.setBackgroundColor(0xCC000000);
                    view.setGravity(Gravity.CENTER);
                    view.setPadding(40, 30, 40, 30);
                    view.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
                    shown.setView(view);
                    shown.setGravity(Gravity.CENTER, 0, 0);
                }
                toast = shown;
                shown.show();
                // The cancel is bound to this toast object, not to the field, so an older toast's
                // pending cancel cannot end a newer one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shown.cancel();
                    }
                }, ms);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else handler.post(show);
    }
}
