/*
 * Screen that lists the videos of one book and starts VideoPlayer for the chosen one. The address
 * and book come from the intent, or from saved state after a restart. A background thread
 * downloads books.xml from the book's folder, parses it with CatalogParser and posts a message to
 * a main-thread Handler. On success, showBooks installs a VideoInfoAdapter and may offer to
 * continue with the last video played for this book; on failure, the screen closes through
 * onBackPressed. playVideo stores the chosen index for each book in AppConfig, and the resume
 * prompt reads it back later.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.video.player.VideoPlayer;
import com.utils.DialogUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class VideoListActivity extends BaseActivity {
    /**
     * Message codes for sendMessage and ListHandler; MSG_SHOW_BOOKS and MSG_REFRESH both call
     * showBooks.
     */
    private static final int MSG_REFRESH = 500;
    private static final int MSG_LOAD_FAILED = 101;
    private static final int MSG_SHOW_BOOKS = 109;

    private ImageView headLeft;
    private ImageView headRight;
    private ListView listView;
    /**
     * The loading thread writes this before posting MSG_SHOW_BOOKS, and the main thread reads it
     * afterwards; the adapter shares this list.
     */
    private List<VideoInfo> books;
    private final Handler handler = new ListHandler(this);
    private String videoUrl;
    private String bookName;
    private String bookId;

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent, and onSaveInstanceState writes the same
        // three keys.
        if (savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("videoURL");
            bookName = savedInstanceState.getString("bookName");
            bookId = savedInstanceState.getString("bookid");
        } else {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                videoUrl = bundle.getString("videoURL");
                bookName = bundle.getString("bookName");
                bookId = bundle.getString("bookid");
            }
        }
    }
    @Override
    protected void initViews() {
        headLeft = (ImageView) findViewById(R.id.head_left);
        headRight = (ImageView) findViewById(R.id.head_right);
        TextView title = (TextView) findViewById(R.id.head_title);
        listView = (ListView) findViewById(R.id.listView);
        title.setText(bookName);
    }

    @Override
    protected void loadPreferences() {

    }

    @Override
    protected void initData() {
        headRight.setVisibility(View.GONE);
        startLoading();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.huiben_activity);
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
        clearBooks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones readArguments reads back after a restart.
        outState.putString("videoURL", videoUrl);
        outState.putString("bookName", bookName);
        outState.putString("bookid", bookId);
    }
    private void loadBooks() {
        try {
            // The list file sits in a folder named after the book id: base "V/" and id "7" give
            // "V/7/books.xml", and no separator is added between base and id.
            String url = videoUrl + bookId + File.separator + "books.xml";
            URL url2 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
            try {
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == 200) {
                    InputStream inStream = conn.getInputStream();
                    try {
                        // The stream is closed even when parsing throws.
                        books = CatalogParser.parseVideoList(inStream);
                    } finally {
                        inStream.close();
                    }
                    // A parse that yields no entries counts as a failure.
                    if (books.size() > 0) {
                        sendMessage(MSG_SHOW_BOOKS);
                        // Returning runs the outer finally block, so the connection is
                        // disconnected first.
                        return;
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, a non-200 reply or an empty list; the handler turns it into
        // onBackPressed.
        sendMessage(MSG_LOAD_FAILED);
    }

    private void startLoading() {
        VideoListActivity activity = this;
        // Network access is kept off the main thread.
        new Thread(() -> activity.loadBooks()).start();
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

    /**
     * Positive-button action: closes the prompt, then plays the remembered entry, which saves its
     * position again.
     */
    private void onResumeConfirmed(VideoInfo info, int position, DialogInterface dialog, int id){
        dialog.dismiss();
        playVideo(info, position);
    }

    private static void onResumeCancelled(DialogInterface dialog, int id){
        dialog.dismiss();
    }

    // Offers to continue with the video that was played last for this book
    private void promptResume() {
        // This is the index that playVideo saved most recently for this book.
        int position = AppConfig.getInstance().getPlayPosition(bookId);
        // Index 0 never brings up the prompt, and an index at or past the list size is ignored,
        // for example when the list has shrunk.
        if (position > 0 && position < books.size()) {
            VideoInfo info = books.get(position);
            if (info != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("上次播放【" + info.getTitle() + "】，是否继续播放？");
                builder.setTitle("温馨提示");
                VideoListActivity activity = this;
                builder.setPositiveButton("确定", (dialog, id) -> activity.onResumeConfirmed(info, position, dialog, id));
                builder.setNegativeButton("取消", (dialog, id) -> onResumeCancelled(dialog, id));
                // No dialog is shown once the activity is finishing.
                if (isFinishing())
                    return;
                AlertDialog dialog = builder.create();
                dialog.show();
                DialogUtils.adjustDialog(dialog);
            }
        }
    }

    private void showBooks() {
        // This also covers clearBooks having run before the message arrived.
        if (books == null || isFinishing())
            return;
        VideoInfoAdapter adapter = new VideoInfoAdapter(videoUrl, books, this);
        listView.setAdapter(adapter);
        if (books != null && books.size() > 0) {
            // The prompt comes after the adapter is set, so the list is already on screen behind
            // it.
            promptResume();
        }
    }


    public void playVideo(VideoInfo info, int position) {
        if (info != null) {
            // The index is saved before the player starts, so a later visit to this book can offer
            // it again when it is above 0.
            AppConfig.getInstance().savePlayPosition(bookId, position);
            Intent intent = new Intent(context, VideoPlayer.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("video", info);
            bundle.putString("videoURL", videoUrl);
            // tagName joins the book id and the index as text, so book "7" and index 3 give "73".
            bundle.putString("tagName", bookId + position);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    // Holds the activity weakly so queued messages don't keep it alive
    private static class ListHandler extends Handler {
        private final WeakReference<VideoListActivity> activityRef;

        ListHandler(VideoListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages for an activity that has been collected are ignored.
            if (activityRef.get() == null)
                return;
            int statusFlag = msg.what;
            switch (statusFlag) {
                case MSG_LOAD_FAILED:
                    activityRef.get().onBackPressed();
                    break;
                case MSG_SHOW_BOOKS:
                case MSG_REFRESH:
                    activityRef.get().showBooks();
                    break;
            }
        }
    }
}
