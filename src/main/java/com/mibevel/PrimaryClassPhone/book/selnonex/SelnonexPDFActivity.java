/*
 * Displays a locally stored, password-protected PDF for the Book passed in the launching intent,
 * with a top bar that hides itself after a delay. showContent loads the file through the PDFView
 * builder and queues HIDE_MESSAGE five seconds later. ActivityHandler answers that message by
 * hiding the bar, and a tap on the page shows the bar again and restarts the delay. onPageChanged
 * updates the title and currentPage, and loadPdf opens at that page. A share dialog can send the
 * file through the WeChat SDK or through a system chooser.
 */
package com.mibevel.PrimaryClassPhone.book.selnonex;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.mibevel.PrimaryClassPhone.R;
import app.book.Book;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.shockwave.pdfium.PdfDocument;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class SelnonexPDFActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnTapListener {
    /**
     * Book read from the "book" intent extra; its local path and name are used for loading and
     * sharing, and releaseViews clears it.
     */
    private Book bookInfo;

    private View topView;

    private ImageView exportImageView;
    private TextView closeTextView;
    private PDFView pdfView;

    /**
     * Zero-based page last reported by onPageChanged and passed to defaultPage when loading;
     * starting at 0 makes the first load open at page one.
     */
    private Integer currentPage = 0;

    /**
     * Message code that only ActivityHandler handles, to hide the top bar.
     */
    public static final int HIDE_MESSAGE = 0x62;
    /**
     * The handler holds the activity through a WeakReference, so a queued delayed message does not
     * keep a strong reference to it.
     */
    private final Handler messageHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is read before super.onCreate, so bookInfo is already set for anything the
        // base onCreate triggers.
        if (getIntent() != null) {
            bookInfo = (Book) getIntent().getSerializableExtra("book");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateExtra() {

    }

    @Override
    protected void findViews() {
        exportImageView = (ImageView) findViewById(R.id.exportImage);
        closeTextView = (TextView) findViewById(R.id.closeText);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        topView = findViewById(R.id.topView);
        exportImageView.setVisibility(View.GONE);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.selnonex_pdf_activity);
    }

    @Override
    protected void bindListeners() {
        exportImageView.setOnClickListener(this);
        closeTextView.setOnClickListener(this);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The viewer reports pages from zero but the title shows them from one; page 0 of 12 is
        // shown as "1 / 12".
        setTitle(String.format("%s / %s", page + 1, pageCount));
        currentPage = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();
        // Logs the whole outline, starting with a one-dash prefix for top-level entries.
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }

    /**
     * Walks the bookmark tree depth-first, logging each title and page index and adding one dash
     * per level, so a child of a top entry is logged with "--"; an empty list logs nothing.
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark bookmark : tree) {
            Log.e(TAG, String.format("%s %s, p %d", sep, bookmark.getTitle(), bookmark.getPageIdx()));
            if (bookmark.hasChildren()) {
                printBookmarksTree(bookmark.getChildren(), sep + "-");
            }
        }
    }

    @Override
    protected void onPause() {
        if (messageHandler != null) {
            // Drops any queued hide, so after a pause the bar keeps whatever visibility it had.
            messageHandler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    private void releaseViews() {
        bookInfo = null;
        if (pdfView != null) {
            // Frees the viewer's loaded document; the field is then nulled so later code sees no
            // view.
            pdfView.recycle();
            pdfView = null;
        }
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeText:
                onBackPressed();
                break;
            default:
                break;
        }
        // The base onClick still runs after the close case.
        super.onClick(v);
    }

    @Override
    protected void showContent() {
        if (bookInfo == null) {
            onBackPressed();
        }
        pdfView.setVisibility(View.VISIBLE);
        pdfView.setBackgroundColor(getResources().getColor(R.color.pdf_bg));
        loadPdf();
        topView.setVisibility(View.VISIBLE);
        // Queues the auto-hide for 5000 ms after the bar is shown.
        messageHandler.sendEmptyMessageDelayed(HIDE_MESSAGE, 5 * 1000);
    }

    /**
     * Dialog titled with the book name: the positive button shares through WeChat and the negative
     * one through an ACTION_SEND chooser.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(bookInfo.getBookName());
        builder.setTitle("分享文件");

        builder.setPositiveButton("微信", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToWeChat();
            }
        });

        builder.setNegativeButton("QQ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToQQ();
            }
        });
        builder.create().show();
    }

    private void shareToWeChat() {
        WXFileObject fileObj = new WXFileObject();
        fileObj.setFilePath(bookInfo.getLocalPath());
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObj;
        msg.title = bookInfo.getBookName();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WXSceneSession sends the file to a chat session, not to a timeline or favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        MyApplication.getWXApi().sendReq(req);
    }

    private void shareToQQ() {
        Intent share = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        share.setComponent(comp);
        File file = new File(bookInfo.getLocalPath());
        System.out.println("file " + file.exists());
        Uri uri = Uri.fromFile(file);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("*/*");
        startActivity(Intent.createChooser(share, "发送"));
    }

    /**
     * Reads the whole file one byte at a time into memory; if opening or reading throws, the trace
     * is printed and null is returned.
     */
    private byte[] readFileBytes(String fileName) {
        byte[] buffer = null;
        try {
            FileInputStream fin = new FileInputStream(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = fin.read()) != -1) {
                bos.write(b);
            }
            buffer = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    private void loadPdf() {
        if (bookInfo != null && !StringUtils.isEmpty(bookInfo.getLocalPath())) {
            File file = new File(bookInfo.getLocalPath());
            // If the path is empty or the file is missing, nothing is loaded and the view stays
            // empty.
            if (file.exists()) {
                // the document password is kept reversed
                String pv = "<reversed-pdf-password>";
                String password = new StringBuilder(pv).reverse().toString();
                // Loads the file with this activity as its load, page-change and tap listener,
                // starting at currentPage with 10 px between pages and the reversed string as
                // password.
                pdfView.fromFile(file).defaultPage(currentPage).onLoad(this).enableSwipe(true).enableDoubletap(true).enableAnnotationRendering(true).enableAntialiasing(true).onPageChange(this).password(password).pageFling(true).scrollHandle(new DefaultScrollHandle(this)).spacing(10).onTap(this).load();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseViews();
    }

    @Override
    public boolean onTap(MotionEvent e) {
        // Acts only when the bar is hidden; any pending hide is removed first, so only one delayed
        // message is queued.
        if (topView.getVisibility() == View.GONE) {
            topView.setVisibility(View.VISIBLE);
            messageHandler.removeMessages(HIDE_MESSAGE);
            messageHandler.sendEmptyMessageDelayed(HIDE_MESSAGE, 5 * 1000);
        }
        // Returning false leaves the tap unconsumed.
        return false;
    }

    private static class ActivityHandler extends Handler {

        private final WeakReference<SelnonexPDFActivity> activityRef;

        public ActivityHandler(SelnonexPDFActivity activity) {
            this.activityRef = new WeakReference<SelnonexPDFActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            // Skips the message if the activity has already been collected.
            if (activityRef.get() != null) {
                switch (msg.what) {
                    case HIDE_MESSAGE: {
                        activityRef.get().hideControls();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hides the bar and drops any further queued hide message.
     */
    public void hideControls() {
        topView.setVisibility(View.GONE);
        messageHandler.removeMessages(HIDE_MESSAGE);
    }
}
