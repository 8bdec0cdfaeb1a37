/*
 * Shows a list of picture books for one book id fetched from the server and opens a chosen book in
 * H5Activity. readExtras takes the id and title from the launching intent, findViews puts the
 * title on the header, and loadData starts loadBooks. loadBooks runs a background thread that
 * downloads and parses books.xml into the books field. That thread reports back through
 * postMessage to MomoHandler, which runs on the thread that created the activity and either fills
 * the list with a BookAdapter or leaves the screen on failure.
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
import com.mibevel.PrimaryClassPhone.model.bean.Book;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HuibenMomoActivity extends BaseActivity {

    private ImageView leftButton, rightButton;

    private ListView listView;

    /**
     * Written by the load thread and read by showBookList on the handler's thread; null until a
     * parse succeeds, and null again after onDestroy.
     */
    private List<Book> books;

    private String bookId;

    private String bookName;

    /**
     * Message codes for MomoHandler; MSG_REFRESH is handled exactly like MSG_LOAD_DONE.
     */
    private static final int MSG_REFRESH = 500;

    private static final int MSG_LOAD_FAILED = 101;

    private static final int MSG_LOAD_DONE = 109;

    @Override
    protected void readExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, bookId and bookName both stay null.
        if (null != bundle) {
            bookId = bundle.getString("bookid");
            bookName = bundle.getString("huibenName");
        }
    }

    @Override
    protected void loadData() {
        // rightButton is assigned in findViews, so findViews has to run before this method.
        rightButton.setVisibility(View.GONE);
        rightButton.setImageResource(R.drawable.title_btn_weidian);

        loadBooks();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.huiben_activity);
    }

    @Override
    protected void findViews() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        TextView titleText = (TextView) findViewById(R.id.head_title);
        listView = (ListView) findViewById(R.id.listView);
        // Uses bookName from readExtras, so readExtras has to run before this method.
        titleText.setText(bookName);
    }

    @Override
    protected void bindListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                // Opens the shop page in the same H5Activity that openBook uses, with the same
                // title and url keys.
                Intent intent = new Intent(context, H5Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "星星绘本微店");
                bundle.putString("url", "http://shop.example/picturebook");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity only weakly, so a message still queued after the activity is collected is
     * dropped instead of keeping the activity alive.
     */
    private static class MomoHandler extends Handler {

        private final WeakReference<HuibenMomoActivity> activity;

        public MomoHandler(HuibenMomoActivity activity) {

            this.activity = new WeakReference<HuibenMomoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            System.out.println(msg);
            if (null != activity.get()) {
                switch (msg.what) {
                    case MSG_LOAD_FAILED:
                        // A failed or empty load closes the screen rather than showing an empty
                        // list.
                        activity.get().onBackPressed();
                        break;
                    case MSG_LOAD_DONE:
                        activity.get().showBookList();
                        break;
                    case MSG_REFRESH:
                        activity.get().showBookList();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * activity, so handleMessage and its view updates run there, not on the load thread.
     */
    private final Handler handler = new MomoHandler(this);

    public void openBook(Book book) {
        // A null book is ignored; otherwise the book's name and url become the H5Activity title
        // and page.
        if (null != book) {
            Intent intent = new Intent(context, H5Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", book.getName());
            bundle.putString("url", book.getUrl());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * load books from server.
     */
    private void loadBooks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For bookId 42 this ends in ebook/42/books.xml, since File.separator is "/"
                    // on Android.
                    String bookListURL = "http://d.learnhub.example/ebook/" + bookId + File.separator
                            + "books.xml";
                    URL url = new URL(bookListURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        // Connect and read each give up after 5000 ms; a timeout throws, is caught
                        // below and ends in MSG_LOAD_FAILED.
                        urlConnection.setConnectTimeout(5 * 1000);
                        urlConnection.setReadTimeout(5 * 1000);
                        urlConnection.setRequestMethod("GET"); // default is GET
                        // Any status other than 200 skips parsing and falls through to the failure
                        // message.
                        if (urlConnection.getResponseCode() == 200) {
                            InputStream inStream = urlConnection.getInputStream();
                            try {
                                books = BookListParser.parse(inStream);
                            } finally {
                                inStream.close();
                            }
                            // An empty list counts as a failure: only a non-empty list returns
                            // early with MSG_LOAD_DONE.
                            if (books.size() > 0) {
                                postMessage(MSG_LOAD_DONE);
                                return;
                            }
                        }
                    } finally {
                        // Runs on every path, including the early return after a successful load.
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after an exception, a non-200 response or an empty list.
                postMessage(MSG_LOAD_FAILED);
            }
        }).start();
    }

    /**
     * send message to handler if activity not finish.
     */
    private void postMessage(int what) {
        // Once the activity is finishing, no message is sent, so a load that ends during shutdown
        // neither redraws the list nor calls onBackPressed.
        if (!isFinishing()) {
            Message message = new Message();
            message.what = what;
            handler.sendMessage(message);
        }
    }

    private void showBookList() {
        if (null != books) {
            // A new adapter is built on each call, so a refresh rebuilds the whole list.
            BookAdapter bookAdapter = new BookAdapter(context, books, this);
            listView.setAdapter(bookAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before any load has succeeded.
        if (null != books) {
            books.clear();
        }
        books = null;
    }

}
