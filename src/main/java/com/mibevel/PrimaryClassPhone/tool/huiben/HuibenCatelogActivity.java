/*
 * Shows a list of picture books fetched from a server catalog and opens the chosen one. loadData
 * starts loadCatalog on a new thread, which downloads and parses the catalog into books and
 * reports back through CatalogHandler on the main thread. Success fills the list through
 * CatalogAdapter, while a failure, an empty list or a non-200 reply closes the screen.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import app.book.Book;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HuibenCatelogActivity extends BaseActivity {

    /**
     * Message codes for CatalogHandler; MSG_REFRESH and MSG_LOAD_SUCCESS take the same path.
     */
    private static final int MSG_REFRESH = 500;
    private static final int MSG_LOAD_FAILED = 101;
    private static final int MSG_LOAD_SUCCESS = 109;

    private ImageView backButton, rightButton;
    private ListView catalogList;
    private CatalogAdapter catalogAdapter;
    private List<Book> books;
    private String catalogPath, title;
    private final Handler handler = new CatalogHandler(this);

    /**
     * Holds the activity weakly so a download finishing after the screen is gone does not keep it
     * alive; such messages are dropped.
     */
    private static class CatalogHandler extends Handler {
        private final WeakReference<HuibenCatelogActivity> activityRef;

        CatalogHandler(HuibenCatelogActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HuibenCatelogActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_REFRESH:
                case MSG_LOAD_SUCCESS:
                    activity.refreshList();
                    break;
                case MSG_LOAD_FAILED:
                    activity.onBackPressed();
                    break;
            }
        }
    }

    /**
     * The URL is the D_URL string plus /ebook/ plus catalogPath from the intent, and connect and
     * read each time out after 5 s. books is set on this worker thread and read on the main thread
     * once the message is handled.
     */
    private void loadCatalog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String downloadUrl = getResources().getString(R.string.D_URL) +
                            "/ebook/" + catalogPath;
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        try {
                            books = BookXmlParser.parseBooks(is);
                        } finally {
                            is.close();
                            conn.disconnect();
                        }
                        // A reply with no books is treated as a failure.
                        if (books.size() > 0) {
                            sendResult(MSG_LOAD_SUCCESS);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendResult(MSG_LOAD_FAILED);
            }
        }).start();
    }

    private void clearBooks() {
        books = null;
    }

    private void sendResult(int what) {
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * The first call creates the adapter and queues one MSG_REFRESH 200 ms later, which takes the
     * notifyDataSetChanged branch because the adapter then exists.
     */
    private void refreshList() {
        if (books == null) return;
        if (catalogAdapter == null) {
            catalogAdapter = new CatalogAdapter(context, books, this);
            catalogList.setAdapter(catalogAdapter);
            handler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
        } else {
            catalogAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void readArguments(Bundle bundle) {
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) this.findViewById(R.id.head_left);
        rightButton = (ImageView) this.findViewById(R.id.head_right);
        TextView titleView = (TextView) this.findViewById(R.id.head_title);
        catalogList = (ListView) this.findViewById(R.id.listView);
        titleView.setText(title);
    }

    @Override
    protected void readExtras() {
        // The catalog path and title come from the shelf tile that opened the screen.
        catalogPath = getIntent().getStringExtra("fileName");
        title = getIntent().getStringExtra("title");
    }

    /**
     * The right header button is hidden, and onClick ignores it.
     */
    @Override
    protected void loadData() {
        rightButton.setVisibility(View.GONE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);
        loadCatalog();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.huiben_activity);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left) {
            this.onBackPressed();
        }
    }

    /**
     * Passes the book's id and name under the keys bookid and huibenName; a null book does
     * nothing.
     */
    public void openBook(Book book) {
        if (book == null) {
            return;
        }
        Intent intent = new Intent(context, HuibenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bookid", book.getBookId());
        bundle.putString("huibenName", book.getBookName());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Drops the book list when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.clearBooks();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
