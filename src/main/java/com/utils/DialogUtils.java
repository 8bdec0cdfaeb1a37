/*
 * Styles alert dialogs once shown: whichever of the three buttons exist get the title-bar colour,
 * and the window is centred at 85% of the screen width. The five other style methods only forward
 * to applyStyle. getPackageInfo reads the app's own package record.
 */
package com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.mibevel.PrimaryClassPhone.R;

/**
 * The app's look for its alert dialogs, applied after show() (when the buttons exist).
 */
public class DialogUtils {

    /** Buttons in the title bar colour; the dialog centred, 85% of the screen wide. */
    public static void applyStyle(AlertDialog dialog) {
        Context context = dialog.getContext();
        int color = context.getResources().getColor(R.color.title_bar);
        // A dialog built without a given button returns null for it, so only the buttons it has
        // are tinted.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // For example, a 1080 px wide screen gives (int) 918.0 = 918 px; the window height is left
        // as it was.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    public static void applyDialogStyle(AlertDialog dialog) {
        applyStyle(dialog);
    }

    public static void adjustDialog(AlertDialog dialog) {
        applyStyle(dialog);
    }

    public static void centerDialog(AlertDialog dialog) {
        applyStyle(dialog);
    }

    public static void fitDialogWidth(AlertDialog dialog) {
        applyStyle(dialog);
    }

    public static void styleDialog(AlertDialog dialog) {
        applyStyle(dialog);
    }

    /** The app's own package facts. */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is wrapped as an unchecked one, so callers need no try block
            // and a failure ends in a crash.
            throw new IllegalStateException(e);
        }
    }
}
