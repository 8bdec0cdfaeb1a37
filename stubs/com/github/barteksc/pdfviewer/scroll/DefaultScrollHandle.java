// Stand-in for AndroidPdfViewer's scroll handle (not served): nothing is drawn here.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {

    public DefaultScrollHandle(Context context) {
    }
}
