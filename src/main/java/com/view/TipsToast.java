package com.view;

import android.content.Context;

/**
 * TipDialogUtil.show under the name HomeEductionActivity uses.
 */
public class TipsToast {

    public static void show(Context context, int drawable, String text) {
        TipDialogUtil.show(context, drawable, text);
    }
}
