// Stand-in for AndroidPdfViewer's listener (not served): called with the page count once loaded.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
