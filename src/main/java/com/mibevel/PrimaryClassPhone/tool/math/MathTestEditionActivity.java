/*
 * Shows the math practice books for one textbook edition and lets the user switch editions from a
 * bottom popup. The edition ID starts from stored config, falling back to 1. When the network is
 * up, books are fetched from the server, written to the local BookDao store, then reread from that
 * store; offline, the store is read directly. The edition list is downloaded as XML on a
 * background thread and parsed into editionList. Its results reach the UI through a weakly
 * referenced Handler whose queued messages are cleared in onPause and onDestroy. Choosing an
 * edition and pressing the popup's search button reloads books for it, and tapping a cover opens
 * TestChapterActivity.
 */
package com.mibevel.PrimaryClassPhone.tool.math;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.test.ui.TestChapterActivity;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.book.Book;
import app.book.BookDao;
import app.book.Resource;
import app.log.Log;
import okhttp3.Call;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 数学同步练习界面
 */
public class MathTestEditionActivity extends BaseActivity {
    /**
     * Created lazily by the search click and filled by parseEditionXml. Each entry's count holds
     * the edition ID, its title the display name and its url the open attribute.
     */
    private List<Resource> editionList; // 版本列表
    private List<Book> bookList;
    private ListView bookListView;
    private View searchView; // 搜索按钮
    /**
     * Set in initData, replaced by edition item clicks, and read by both the server request and
     * the local DAO query.
     */
    private String editionId; // 版本ID
    // 标题
    private ImageView backButton;
    private ImageView rightHeadImage;
    // 版本弹窗
    private View popupView;
    private ViewGroup editionContainer; // 版本View 挂载点
    // 提示文本
    private TextView searchTipView; // 搜索版本提示

    private PopupWindow editionPopup;
    private float displayScale;
    private String editionName;
    /**
     * Volatile because the worker thread in fetchEditionList clears it while the search click
     * reads it on the main thread. It stops a second tap from starting a duplicate download.
     */
    private volatile boolean editionFetching;

    public static final int MSG_SHOW_LIST = 400;
    private static final int MSG_NOT_OPEN = 101;
    private static final int MSG_SHOW_POPUP = 104;

    /**
     * The handler keeps only a weak reference, so queued messages do not hold the activity.
     * Messages that arrive after it is collected are dropped.
     */
    private final Handler handler = new ActivityHandler(this);
    private static class ActivityHandler extends Handler {
        private final WeakReference<MathTestEditionActivity> activityRef;
        ActivityHandler(MathTestEditionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case MSG_NOT_OPEN:
                    activityRef.get().showNotOpenToast();
                    break;
                case MSG_SHOW_POPUP:
                    activityRef.get().showEditionPopup();
                    break;
                case MSG_SHOW_LIST:
                    activityRef.get().showBookList();
                    break;
            }
        }
    }

    @Override
    protected void initView() {
        bookListView = findViewById(R.id.listView);

        backButton = findViewById(R.id.head_left);
        rightHeadImage = findViewById(R.id.head_right);
        rightHeadImage.setVisibility(View.GONE);
        TextView titleView = findViewById(R.id.head_title);
        titleView.setText("同步练习");

        searchView = findViewById(R.id.testTopSearchView);
        searchTipView = findViewById(R.id.searchTipTextView);
    }

    @Override
    protected void initData() {
        // A missing or empty stored edition falls back to "1".
        editionId = AppConfig.getInstance().getString("userEditionID");
        if (StringUtils.isEmpty(editionId)) {
            editionId = String.valueOf(1);
        }
        bookList = new ArrayList<>();
    }

    @Override
    protected void loadData() {
        // The server path also ends in loadLocalBooks, so both branches display what is in the
        // local store.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            fetchBooksFromServer();
        } else {
            loadLocalBooks();
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.tool_test_activity);
    }

    @Override
    protected void initListener() {
        searchView.setOnClickListener(searchClickListener);
        backButton.setOnClickListener(activity);
        rightHeadImage.setOnClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
        }
        // The back button is handled here first, then the click still goes on to the base class.
        super.onClick(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookList != null) {
            bookList.clear();
        }
        bookList = null;
        if (editionList != null) {
            editionList.clear();
        }
        editionList = null;
        editionId = null;
        // Clearing queued messages stops a late edition download from showing a popup or toast on
        // a destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is acted on after a 300 ms delay, and returning false reports every key, back
        // included, as not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 延时返回
            new Handler().postDelayed(new Runnable() {
                @Override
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
        // Pending popup or toast messages are dropped, not deferred, so a download that finishes
        // while paused shows nothing.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editionList == null) {
                editionList = new ArrayList<>();
            }
            // While a download is running, taps are ignored. Once editionList has entries it is
            // reused, so the XML is fetched again only while the list is empty.
            if (editionFetching) {
                return;
            }
            if (editionList.size() > 0) {
                showEditionPopup();
            } else {
                editionFetching = true;
                fetchEditionList();
            }
        }
    };

    /**
     * 解析版本XML
     */
    private void parseEditionXml(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // START_DOCUMENT clears editionList, so a second parse replaces entries rather than
            // appending to them.
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        // 文档开始 清空列表
                        if (editionList != null) {
                            editionList.clear();
                        }
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        if (parser.getName().equalsIgnoreCase("item")) {
                            // The Resource is added before its attributes are read, so an item
                            // whose attributes fail to parse stays in the list partly filled.
                            Resource edition = new Resource();
                            editionList.add(edition);

                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String name = parser.getAttributeName(i);
                                if (name.equalsIgnoreCase("eid")) {
                                    // A non-numeric eid throws NumberFormatException. The catch
                                    // below ends the whole parse, and items read before it are
                                    // kept.
                                    int id = Integer.parseInt(parser.getAttributeValue(i));
                                    edition.setCount(id);
                                } else if (name.equalsIgnoreCase("ename")) {
                                    String title = parser.getAttributeValue(i);
                                    edition.setTitle(title);
                                } else if (name.equalsIgnoreCase("open")) {
                                    String url = parser.getAttributeValue(i);
                                    edition.setUrl(url);
                                }
                            }
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载本地书籍
     */
    private void loadLocalBooks() {
        // Old entries are cleared before the list is replaced with the DAO result for the current
        // editionId.
        Log.info(tag, "从本地读取数据");
        if (bookList != null) {
            bookList.clear();
        }
        bookList = BookDao.listType3BooksByEdition(editionId);
        // When the store returns null or nothing, the list view keeps whatever adapter it already
        // had.
        if (bookList != null && bookList.size() > 0) {
            showBookList();
        }
    }

    /**
     * Called from the worker thread; the handler runs the matching UI method on the thread it was
     * created on. Nothing is sent once the activity is finishing.
     */
    private void sendMsg(int what) {
        if (isFinishing()) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    private final View.OnClickListener editionItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView txt = (TextView) v;
            // Tags are the list index plus 100, set in populateEditions, so tag 102 selects
            // editionList[2]. A click only records the choice; the popup stays open until search
            // is pressed.
            int id = (int) txt.getTag();
            if (id >= 100) {
                resetItemStyles(editionContainer);
                highlightItem(txt);
                int index = id - 100;
                if (index < editionList.size()) {
                    Resource edition = editionList.get(index);
                    if (edition != null) {
                        editionId = edition.getCount() + "";
                        editionName = edition.getTitle();
                    }
                }
            }
        }
    };

    /**
     * Mutates the item's own GradientDrawable, which populateEditions creates per item, so the
     * highlight changes only that item.
     */
    private void highlightItem(TextView v) {
        GradientDrawable shapeDrawable = (GradientDrawable) v.getBackground();
        shapeDrawable.setStroke(3, Color.parseColor("#0099ff"));
        shapeDrawable.setColor(Color.parseColor("#f5f5f5"));
        shapeDrawable.setCornerRadius(10);
        v.setTextColor(Color.parseColor("#0099ff"));
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        v.setBackground(shapeDrawable);
    }

    /**
     * Leaves the text color alone; resetItemStyles and populateEditions set it before calling
     * this.
     */
    private void applyNormalStyle(TextView v, GradientDrawable shapeDrawable) {
        shapeDrawable.setStroke(1, Color.parseColor("#e6e6e6"));
        shapeDrawable.setColor(Color.parseColor("#f5f5f5"));
        shapeDrawable.setCornerRadius(10);
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        v.setBackground(shapeDrawable);
    }

    private final View.OnClickListener startSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editionId.equals("")) {
                return;
            }
            // Dismissing fires the dismiss listener set in showEditionPopup, which restores the
            // dimmed window.
            editionPopup.dismiss();
            if (editionName != null) {
                // editionName is set only by an edition click, so the tip changes only after the
                // user picks an item.
                searchTipView.setText("您选择了【" + editionName + "】");
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                fetchBooksFromServer();
            } else {
                loadLocalBooks();
            }
        }
    };

    /**
     * 显示版本，放入弹层中
     * 弹窗复用，仅构造一次View
     */
    @SuppressLint("InflateParams")
    private void showEditionPopup() {
        // Must run before populateEditions, which sizes each item by displayScale.
        ensureDisplayScale();

        // Built once, and its items are created from editionList at that moment; later changes to
        // editionList do not add or remove items.
        if (editionPopup == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.pop_edition_search, null, false);
            editionPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editionPopup.setFocusable(true);
            editionPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            editionPopup.setOutsideTouchable(true);
            editionPopup.setTouchable(true);
            editionPopup.setAnimationStyle(R.style.PopupAnimation);
            editionContainer = popupView.findViewById(R.id.editionView);

            Button startSearchButton = popupView.findViewById(R.id.startSearchButton);
            startSearchButton.setOnClickListener(startSearchListener);
            populateEditions(editionList, editionContainer);
        }
        if (popupView != null && editionPopup != null) {
            // 修改背景
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window is faded to 0.7 alpha and dimmed while the popup shows. The dismiss
            // listener below puts both back.
            params.alpha = 0.7f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(params);

            editionPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            editionPopup.update();
            // 关闭时恢复背景
            editionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams wlBackground = activity.getWindow().getAttributes();
                    wlBackground.alpha = 1f;// 背景不透明
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    activity.getWindow().setAttributes(wlBackground);
                }
            });
        }
    }

    private void fetchEditionList() {
        // 请求接口
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection;
                try {
                    // Runs on a new thread because Android forbids network access on the main
                    // thread. The address is a string resource with edition.xml appended.
                    String eUrl = getResources().getString(R.string.TINGXIE_URL) + "edition.xml";
                    URL url = new URL(eUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // The connect time and each read are bounded, at 5 s.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    int code = connection.getResponseCode();
                    // Only HTTP 200 is parsed. Any other code, an exception, or an empty result
                    // falls through to the "not open" toast.
                    if (code == 200) {
                        // 使用流
                        InputStream inStream = connection.getInputStream();
                        // Fills editionList on this worker thread; the main thread reads it only
                        // after MSG_SHOW_POPUP arrives.
                        parseEditionXml(inStream);
                        inStream.close();

                        if (editionList.size() > 0) {
                            sendMsg(MSG_SHOW_POPUP);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs before the early return as well, so the flag is cleared on success and
                    // on failure alike.
                    editionFetching = false;
                }
                sendMsg(MSG_NOT_OPEN);
            }
        }).start();
    }

    private void showNotOpenToast() {
        GlobalToast.showMessage(activity, "暂未开通");
    }

    private void ensureDisplayScale() {
        // Computed once. scaledDensity includes the user's font-size setting as well as screen
        // density.
        if (displayScale <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            displayScale = dm.scaledDensity;
        }
    }


    private void resetItemStyles(ViewGroup root) {
        int n = root.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                TextView t = (TextView) child;
                GradientDrawable shapeDrawable = (GradientDrawable) t.getBackground();
                // 默认样式
                t.setTextColor(ContextCompat.getColor(activity, R.color.black));
                applyNormalStyle(t, shapeDrawable);
            }
        }
    }

    private void populateEditions(List<Resource> list, ViewGroup group) {
        GradientDrawable shapeDrawable;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Resource edition = list.get(i);
            if (edition != null) {
                TextView textView = new TextView(this);
                textView.setClickable(true);
                textView.setFocusable(true);
                textView.setOnClickListener(editionItemClickListener);
                // Sizes are 140 by 40 scaled by displayScale: at a scale of 3.0 each item is 420
                // by 120 pixels.
                textView.setWidth((int) (140 * displayScale));
                textView.setHeight((int) (40 * displayScale));
                textView.setText(edition.getTitle());
                // Uses the list index even when null entries are skipped, so the click listener's
                // tag minus 100 still points at the right entry.
                textView.setTag(i + 100);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                textView.setTextSize(15);
                // A fresh drawable per item lets highlightItem and resetItemStyles change one
                // item's background without affecting the others.
                shapeDrawable = new GradientDrawable();
                // 默认样式
                applyNormalStyle(textView, shapeDrawable);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 15);
                textView.setLayoutParams(params);
                group.addView(textView);
            }
        }
    }

    private void fetchBooksFromServer() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        RequestParams appInfo = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String baseUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        // Fields read from the request parameters go into the query string built by
        // PracticeListRequest.
        final PracticeListRequest request = new PracticeListRequest(baseUrl, appInfo, editionId);
        String url = request.buildUrl();
        HttpHelper.get(url, tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Cancelled calls are ignored in both callbacks, so no store or UI work follows a
                // cancel.
                if (call.isCanceled()) {
                    return;
                }
                Log.error(tag, "获取数据失败");
                loadLocalBooks();
            }

            @Override
            public void onSuccess(String body, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                // A null result from the parser leaves the store untouched. A non-null one
                // replaces all type-3 books with the server list before the store is reread.
                List<Book> serverList = request.parseBookList(body);
                if (serverList != null) {
                    BookDao.deleteType3Books();
                    for (Book b : serverList) {
                        BookDao.saveBook(b);
                    }
                }
                // Always reloads from the store, so the screen shows server data only after it has
                // been saved.
                loadLocalBooks();
            }
        });
    }

    private void showBookList() {
        if (bookList == null)
            return;
        // A new adapter is made on each call instead of notifying the old one.
        BookPairAdapter listAdapter = new BookPairAdapter(this, bookList);
        bookListView.setAdapter(listAdapter);
    }


    public void openBook(Book book) {
        if (book == null) {
            return;
        }
        Intent intent = new Intent(activity, TestChapterActivity.class);
        Bundle bundle = new Bundle();
        // The book travels as a Serializable extra under the key "book".
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void initBundle(Bundle savedInstanceState) {

    }

}
