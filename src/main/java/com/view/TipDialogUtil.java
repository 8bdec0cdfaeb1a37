package com.view;

import android.content.Context;

/**
 * A tip: an icon above a short text, shown as the app's one toast.
 */
public class TipDialogUtil {

    public static void show(Context context, int drawable, String text) {
        showForDuration(context, drawable, text, 2000);
    }

    public static void show(Context context, int drawable, String text, int ms) {
        showForDuration(context, drawable, text, ms);
    }

    public static void showForDuration(Context context, int drawable, String text, int ms) {
        GlobalToast.show(context, drawable, text, ms);
    }
}
