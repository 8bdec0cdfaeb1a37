package com.view;

import android.content.Context;

/**
 * GlobalToast.showMessage under the name search and shuxue use.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        GlobalToast.showMessage(context, text);
    }
}
