/*
 * Shows the textbook dub books for edition 1 as a two-column shelf. It loads from the server when
 * a network is available and from stored books otherwise. initDownloader sets editionId and an
 * empty list, initLayout and initViews bind the layout, and setupData then picks the loading path.
 * A successful fetch replaces this edition's stored type-6 books and reloads them, so the
 * displayed list is read back from the database rather than taken from the response. Taps on
 * covers arrive in openBook, which opens the chapter screen.
 */
package com.mibevel.PrimaryClassPhone.tool.dub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.book.Book;
import app.book.BookDao;
import app.log.Log;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.DubChapterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.view.GlobalToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

public class EnglishDubEditionActivity extends BaseActivity {
    // all fields
    private ListView bookListView; // 书本列表
    private String editionId;
    private List<Book> books; // 书本列表
    private ImageView backButton; // 头部-返回按钮
    private ImageView headRightButton; // 头部-右侧按钮
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        bookListView = (ListView) findViewById(R.id.listView);
        backButton = (ImageView) findViewById(R.id.head_left);

        headRightButton = (ImageView) findViewById(R.id.head_right);
        // The right header button is hidden but still given a listener in bindListeners; onClick
        // has no case for it and leaves it to the base class.
        headRightButton.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.head_title)).setText("课本配音");
    }

    @Override
    protected void setupData() {

        // Offline, stored books are shown and no request is made; online, nothing is listed until
        // a request callback arrives.
        if(!NetworkUtils.isNetworkAvailable(activity)) {
            loadBooksFromLocal();
            return;
        }
        loadBooksFromNetwork();

    }
    @Override
    protected void initDownloader() {
        // This string form of 1 is used by the request and by the BookDao queries, and setupData
        // depends on it being set first.
        editionId = String.valueOf(1);
        books = new ArrayList<Book>();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.tool_dub_activity);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(activity);
        headRightButton.setOnClickListener(activity);
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left://返回按钮
                this.onBackPressed();
                break;
        }
        // The base class's onClick runs for every click, after the back case as well.
        super.onClick(v);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing empties the list for the adapter too, since both hold the same reference.
        if(books != null) {
            books.clear();
        }
        books = null;
        editionId = null;
        // 队列清空
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * A back key press schedules onBackPressed 300 ms later on a new Handler for the current
     * looper, which the activity handler's removeCallbacksAndMessages calls do not touch.
     * Returning false reports the key as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onBackPressed();
                }
            }, 300);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending handler messages are dropped when the screen is paused, and onResume does not
        // re-queue them.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    private static final int MSG_SHOW_NOT_OPEN = 101;// 显示未开通
    private static final int MSG_SHOW_BOOKS = 400;

    /**
     * A static nested class holding a WeakReference lets queued messages outlive the activity
     * without keeping it in memory.
     */
    private final Handler handler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {
        private final WeakReference<EnglishDubEditionActivity> activityRef;
        ActivityHandler(EnglishDubEditionActivity activity) {
            activityRef = new WeakReference<EnglishDubEditionActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // Stops when the activity has been collected; each case calls get() again rather than
            // holding a strong reference.
            if (activityRef.get() == null) return;

            switch (msg.what) {
                case MSG_SHOW_BOOKS: // 显示书本
                    activityRef.get().refreshBookList();
                    break;
                case MSG_SHOW_NOT_OPEN: // 暂未开通
                    activityRef.get().showNotOpenedToast();
                    break;
            }
        }
    }
    private void loadBooksFromNetwork() {
        if (!NetworkUtils.isNetworkAvailable(activity)) return;
        // Every call builds the shared request parameters with a freshly generated random long,
        // passed as a string.
        RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String domainUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        // Final so the anonymous callback can parse the reply with the fetcher that produced the
        // URL.
        final DubListFetcher fetcher = new DubListFetcher(domainUrl, params, editionId);
        HttpHelper.get(fetcher.fetchDubList(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Falls back to cached books only when call.isCanceled() is false; otherwise nothing is
                // loaded.
                if(!call.isCanceled()) {
                    Log.error(tag, "获取数据失败");
                    // 未成功，显示本地数据
                    loadBooksFromLocal();
                }
            }
            @Override
            public void onSuccess(String response, Call call) {
                // When call.isCanceled() is true, the response is dropped without touching the database.
                if(call.isCanceled()) {
                    return;
                }
                List<Book> books = fetcher.parseDubList(response);
                // A null parse leaves the stored books and the screen unchanged. A non-null list
                // first deletes this edition's type-6 books, then saves each new one before re-reading.
                if(books != null) {
                    BookDao.deleteType6Books(editionId);
                    List<Book> list = books;
                    for(int i = 0; i < list.size(); i ++) {
                        BookDao.saveBook(list.get(i));
                    }
                    // 从本地加载数据
                    loadBooksFromLocal();
                }
            }
        });
    }
    // 显示未开通提示
    private void showNotOpenedToast() {
        GlobalToast.showMessage(activity, "暂未开通");
    }
    // 重新从本地查找书本
    private void loadBooksFromLocal() {
        Log.info(tag, "从本地读取数据");
        // 查询这个合集下的所有书本
        if(books != null) books.clear();
        books = BookDao.listType6BooksByEdition(editionId);
        // 刷新书本列表
        refreshBookList();
    }

    // 刷新界面
    private void refreshBookList() {
        if(books == null) return;
        // 适配器
        EnglishDubAdapter adapter = new EnglishDubAdapter(EnglishDubEditionActivity.this, books);
        // Each refresh installs a new adapter instead of notifying the old one, so every row is
        // rebound against the current list.
        bookListView.setAdapter(adapter);
    }
    public void openBook(Book book) {
        // A null book does nothing. Otherwise the Book is sent to DubChapterActivity as a
        // Serializable extra under the key "book".
        if (book != null) {
            Intent intent = new Intent(activity, DubChapterActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", book);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }
}
