package com.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading spinner, set up as BaseActivity's: back cancels it, a touch outside does not.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
