/*
 * Screen that lists the video books of a catalog and opens one in VideoListActivity. A background
 * thread downloads baseUrl + "english_video.xml", parses it with CatalogParser and posts a message
 * to a main-thread Handler. That handler either builds a CatelogAdapter or, on failure or an empty
 * catalog, leaves the screen through onBackPressed. baseUrl and the title come from the intent's
 * videoURL and title extras, with a string resource and a fixed heading as fallbacks.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.book.Book;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class VideoCatelogActivity extends BaseActivity {
    /**
     * Message codes shared by sendMessage and CatelogHandler; MSG_SHOW_BOOKS and MSG_REFRESH lead
     * to the same action.
     */
    private static final int MSG_REFRESH = 500;
    private static final int MSG_LOAD_FAILED = 101;
    private static final int MSG_SHOW_BOOKS = 109;

    private ImageView headLeft;
    private ImageView headRight;
    private ListView listView;
    /**
     * The loading thread writes this before it posts MSG_SHOW_BOOKS; showCatalog then reads it on
     * the main thread and shares it with the adapter.
     */
    private List<Book> books;
    /**
     * The handler is created while the activity is constructed, so it handles messages on that
     * thread's looper, the main thread.
     */
    private final Handler handler = new CatelogHandler(this);
    public String catalogUrl;
    private String baseUrl;
    private String title;

    @Override
    protected void initViews() {
        headLeft = (ImageView) findViewById(R.id.head_left);
        headRight = (ImageView) findViewById(R.id.head_right);
        TextView title = (TextView) findViewById(R.id.head_title);
        listView = (ListView) findViewById(R.id.listView);
        // The title extra takes precedence; without it the fixed heading is shown.
        title.setText(this.title != null ? this.title : "英语动画");
    }

    @Override
    protected void loadPreferences() {
        // The shelf's videoURL extra decides; the resource is the default.
        if (baseUrl == null) {
            baseUrl = getResources().getString(R.string.ENGLISH_VIDEO_URL);
        }
        // No separator is added here, so the file name lands inside the folder only when baseUrl
        // already ends with one.
        catalogUrl = baseUrl + "english_video.xml";
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString returns null for a missing key, which lets loadPreferences fall back to
            // the resource address.
            baseUrl = bundle.getString("videoURL");
            title = bundle.getString("title");
        }
    }

    @Override
    protected void initData() {
        headRight.setVisibility(View.GONE);
        startLoading();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.english_video_activity);
    }

    @Override
    protected void bindListeners() {
        headLeft.setOnClickListener(this);
        headRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing also empties the list that the adapter holds.
        clearBooks();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs off the main thread. Only a 200 reply whose parse yields at least one book sends
     * MSG_SHOW_BOOKS; a non-200 code, an empty list or any exception falls through to
     * MSG_LOAD_FAILED.
     */
    private void loadCatalog() {
        HttpURLConnection conn = null;
        InputStream inStream = null;
        try {
            URL url = new URL(catalogUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 200) {
                inStream = conn.getInputStream();
                books = CatalogParser.parseBookCatalog(inStream);
                if (books.size() > 0) {
                    sendMessage(MSG_SHOW_BOOKS);
                    // The return still runs the finally block, so the stream and connection are
                    // closed before leaving.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        // Reached on every path that did not return above; the handler turns it into
        // onBackPressed.
        sendMessage(MSG_LOAD_FAILED);
    }

    private void startLoading() {
        VideoCatelogActivity activity = this;
        // Android rejects network calls on the main thread, so loadCatalog runs on a new thread.
        new Thread(() -> activity.loadCatalog()).start();
    }

    private void clearBooks() {
        if (books != null)
            books.clear();
        books = null;
    }

    private void sendMessage(int msgID) {
        // Results that arrive after the screen has started closing are dropped.
        if (isFinishing())
            return;
        Message message = new Message();
        message.what = msgID;
        handler.sendMessage(message);
    }

    private void showCatalog() {
        // This also covers clearBooks having run before the message was handled.
        if (books == null || isFinishing())
            return;
        CatelogAdapter adapter = new CatelogAdapter(baseUrl, books, this);
        listView.setAdapter(adapter);
    }

    public void openBook(Book book) {
        if (book == null)
            return;
        // The keys bookid, bookName and videoURL are the ones VideoListActivity reads back.
        Intent intent = new Intent(context, VideoListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bookid", book.getBookId());
        bundle.putString("bookName", book.getBookName());
        bundle.putString("videoURL", baseUrl);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Holds the activity weakly so queued messages don't keep it alive
    private static class CatelogHandler extends Handler {
        private final WeakReference<VideoCatelogActivity> activityRef;

        CatelogHandler(VideoCatelogActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is ignored.
            if (activityRef.get() == null)
                return;
            int statusFlag = msg.what;
            switch (statusFlag) {
                case MSG_LOAD_FAILED:
                    activityRef.get().onBackPressed();
                    break;
                case MSG_SHOW_BOOKS:
                case MSG_REFRESH:
                    activityRef.get().showCatalog();
                    break;
            }
        }
    }
}
