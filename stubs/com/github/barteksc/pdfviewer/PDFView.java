// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc, a PDFium renderer, not served): it
// draws nothing (rendering is a device job); load() opens the file, reports its page count and the
// page shown, and a tap goes to the tap listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private OnTapListener onTap;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void recycle() {
        onTap = null;
    }

    public PdfDocument.Meta getDocumentMeta() {
        // The library fills this from the opened document's metadata, such as title and author;
        // here it is always an empty Meta.
        return new PdfDocument.Meta();
    }

    /** The stand-in reads no outline. */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return new ArrayList<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onTap != null) {
            onTap.onTap(event);
        }
        return true;
    }

    /** The page objects of the file ("/Type /Page"); 0 when it cannot be read. */
    static int countPages(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
            int count = 0;
            while (m.find()) {
                count++;
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private OnTapListener tapListener;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            tapListener = listener;
            return this;
        }

        /**
         * The password is ignored here, while the library uses it to open an encrypted file.
         */
        public Configurator password(String password) {
            return this;
        }

        public Configurator spacing(int dp) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator pageFling(boolean enable) {
            return this;
        }

        /** Opens the file: load complete with its page count, then the default page is shown. */
        public void load() {
            // The library decodes through Pdfium in the background; here pages are counted by text
            // match on the calling thread, so the listeners run before load() returns.
            int pages = countPages(file);
            if (pages < 1) {
                return;
            }
            onTap = tapListener;
            if (onLoad != null) {
                onLoad.loadComplete(pages);
            }
            if (onPageChange != null) {
                onPageChange.onPageChanged(Math.min(Math.max(defaultPage, 0), pages - 1), pages);
            }
        }
    }
}
