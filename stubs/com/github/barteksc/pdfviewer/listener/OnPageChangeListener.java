// Stand-in for AndroidPdfViewer's listener (not served): the page shown (from 0) and the count.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
