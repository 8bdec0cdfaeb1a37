// Stand-in for AndroidPdfViewer's listener (not served): a tap on the document.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
