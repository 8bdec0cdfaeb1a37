/*
 * Lets the user pick a textbook edition, lists that edition's books, and opens the contents screen
 * for an open book. Edition and book lists are XML files fetched on plain worker threads and
 * parsed with XmlPullParser into the shared editions and books fields. Each thread then posts a
 * message that EditionHandler turns into a UI call on the main thread. Startup reads the stored
 * edition id in loadPreferences, then initData loads its catalog. Tapping the search bar loads
 * editions once and shows a popup of selectable labels, whose start button reloads the catalog for
 * the chosen id.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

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
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.book.Book;
import app.book.Resource;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*
* 1.显示教材版本选择
* */
public class TingxieEditionActivity extends BaseActivity {
    private ImageView headLeftImage, headRightImage;
    private ListView bookListView;
    private BookGridAdapter bookAdapter;
    /**
     * Starts from the stored preference and is overwritten by each edition tap, even before the
     * start button is pressed. It forms part of the catalog URL and is passed on by openBook.
     */
    private String editionId;
    /**
     * Null until an edition label is tapped, which makes the start button do nothing until then.
     */
    private String editionName;
    /**
     * Replaced by each catalog parse on a worker thread, then read on the main thread once
     * MSG_SHOW_BOOKS arrives.
     */
    private List<Book> books;
    /**
     * Created empty by the search click listener before the first load, then filled in place by
     * parseEditionList. Its indexes equal the popup label tags minus 100.
     */
    private List<Resource> editions;
    private final Handler handler = new EditionHandler(this);
    private View searchView;
    private TextView searchTipText;
    private PopupWindow editionPopup;
    private View popupView;
    private ViewGroup editionContainer;
    /**
     * Zero until initDensity runs, and addEditionViews multiplies by it, so it must be set first.
     */
    private float density;
    /**
     * Set on the main thread and cleared on the loader thread, hence volatile. It blocks a second
     * edition load while one is running.
     */
    private volatile boolean loadingEditions;

    /**
     * Codes passed to sendWhat by the loader threads. The failure code is shared by the edition
     * fetch and the catalog fetch.
     */
    private static final int MSG_LOAD_FAILED = 101;
    private static final int MSG_SHOW_EDITION_POPUP = 104;
    private static final int MSG_SHOW_BOOKS = 109;
    public static final int MSG_REFRESH_BOOKS = 400;

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Created here so parseEditionList has a list to add to.
            if(editions == null) {
                editions = new ArrayList<>();
            }
            // Taps made while a load is running are ignored.
            if(loadingEditions) {
                return;
            }
            // Once the list is non-empty, it is reused and no further fetch starts.
            if(editions.size() > 0) {
                showEditionPopup();
            }
            else {
                loadingEditions = true;
                loadEditionList();
            }
        }
    };

    private View.OnClickListener editionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            // Tags are the list index plus 100, so tag 102 selects editions.get(2). Tags below 100
            // are ignored.
            int tag = (int) textView.getTag();
            if (tag >= 100) {
                // Every label is restyled as unselected before the tapped one is highlighted, so
                // only one shows as chosen.
                resetSelection(editionContainer);
                styleSelected(textView);
                int index = tag - 100;
                if (index < editions.size()) {
                    Resource res = editions.get(index);
                    if (res != null) {
                        // The edition id is the Resource count, which parseEditionList filled from
                        // the eid attribute.
                        editionId = res.getCount() + "";
                        editionName = res.getTitle();
                    }
                }
            }
        }
    };

    private View.OnClickListener startSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty id, or no edition chosen yet, returns early and leaves the popup open.
            if(editionId.equals("") || editionName == null) {
                return;
            }
            editionPopup.dismiss();
            searchTipText.setText("您选择了【"+editionName+"】");
            // The catalog is reloaded for the newly chosen editionId. A new book list adapter is
            // then set over the new books list.
            loadCatalog();
        }
    };

    /**
     * Applies a light grey 1 px border, grey fill and 10 px corners. The drawable passed in is
     * changed and set back as the background.
     */
    private void styleUnselected(TextView textView, GradientDrawable shape) {
        shape.setStroke(1, Color.parseColor("#e6e6e6"));
        shape.setColor(Color.parseColor("#f5f5f5"));
        shape.setCornerRadius(10.0f);
        shape.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(shape);
    }

    /**
     * Highlights the tapped label with a 3 px blue border and blue text by changing the
     * GradientDrawable it already has as background. The cast relies on that drawable having come
     * from styleUnselected in addEditionViews.
     */
    private void styleSelected(TextView textView) {
        /*
        GradientDrawable.RECTANGLE : 矩形，默认值
        GradientDrawable.OVAL : 椭圆
        GradientDrawable.LINE：直线；注意使用GradientDrawable.LINE必须设置  android:thickness 和android:useLevel或者
                              shape.setStroke
        GradientDrawable.RING：环形
         */
        final GradientDrawable shape = (GradientDrawable) textView.getBackground();
        shape.setStroke(3, Color.parseColor("#0099ff"));
        shape.setColor(Color.parseColor("#f5f5f5"));
        shape.setCornerRadius(10.0f);
        textView.setTextColor(Color.parseColor("#0099ff"));
        shape.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(shape);
    }

    /**
     * Returns every TextView child to black text and the unselected style, reusing each one's own
     * GradientDrawable background.
     */
    private void resetSelection(ViewGroup container) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = container.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                GradientDrawable shape = (GradientDrawable) textView.getBackground();
                textView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                styleUnselected(textView, shape);
            }
        }
    }

    /**
     * Adds one fixed-size label per edition. A null entry is skipped but the tag still uses its
     * index i, so tag minus 100 keeps pointing at the right editions element. With scaledDensity
     * 2.0, each label is 280 by 80 px.
     */
    private void addEditionViews(List<Resource> items, ViewGroup container) {
        int length = items.size();
        for (int i = 0; i < length; i++) {
            Resource bookName = items.get(i);
            if (bookName != null) {
                TextView textView = new TextView(this);
                textView.setClickable(true);
                textView.setFocusable(true);
                textView.setOnClickListener(editionClickListener);
                textView.setWidth((int) (140 * density));
                textView.setHeight((int) (40 * density));
                textView.setText(bookName.getTitle());
                textView.setTag(i + 100);
                textView.setGravity(Gravity.CENTER);

                textView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                textView.setTextSize(15);

                GradientDrawable shape = new GradientDrawable();
                styleUnselected(textView, shape);
                // 外距
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 15);// 四个参数按顺序分别是左上右下
                textView.setLayoutParams(params);

                container.addView(textView);
            }
        }
    }

    /**
     * Computed once, the first time a popup is shown. scaledDensity also follows the user's font
     * scale, so labels grow with larger system text.
     */
    private void initDensity() {
        if (density <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.scaledDensity;
        }
    }

    //加载版本信息
    private void loadEditionList() {
        // Runs the edition fetch off the main thread. Results reach the UI only through sendWhat.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn;
                InputStream is;
                String urlVal;
                try {
                    String hostVal = getResources().getString(R.string.TINGXIE_URL);
                    // edition.xml is read directly under the TINGXIE_URL resource.
                    urlVal = hostVal + "edition.xml";

                    // Connect and read each time out after 5000 ms, so a stalled server ends in
                    // the failure toast.
                    conn = (HttpURLConnection) new URL(urlVal)
                            .openConnection();
                    // 设置超时间时
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // 设置请求方式
                    conn.setRequestMethod("GET");
                    // Any status other than 200, any exception, or a parse that yields no editions
                    // falls through to the failure message.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        parseEditionList(is);
                        is.close();
                        if (editions.size() > 0) {
                            // The flag is cleared before posting, so the next tap after the popup
                            // can proceed.
                            loadingEditions = false;
                            sendWhat(MSG_SHOW_EDITION_POPUP);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared on failure too, so the user can retry by tapping the search bar again.
                loadingEditions = false;
                sendWhat(MSG_LOAD_FAILED);
            }
        }).start();
    }

    //显示未开通
    private void showNotOpened() {
        GlobalToast.showMessage(activity, "暂未开通");
    }

    //加载目录
    private void loadCatalog() {
        // Fetches the catalog for the current editionId on a worker thread. An empty result counts
        // as a failure, just like a network error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn;
                InputStream is;
                String urlVal;
                try {
                    String hostVal = getResources().getString(R.string.TINGXIE_URL);
                    // With editionId "1", this is TINGXIE_URL + "1/catelog.xml".
                    urlVal = hostVal + editionId + "/catelog.xml";

                    conn = (HttpURLConnection) new URL(urlVal)
                            .openConnection();
                    // 设置超时间时
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // 设置请求方式
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        parseBookList(is);
                        is.close();
                        if (books.size() > 0) {
                            sendWhat(MSG_SHOW_BOOKS);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendWhat(MSG_LOAD_FAILED);
            }
        }).start();
    }

    /**
     * Builds a fresh books list from the catalog XML. Each book tag, matched case-insensitively,
     * adds a Book at once and then fills it from the attributes id, gid, bookname and open. open
     * is stored as the uid that openBook checks. A gid that is not an integer throws, and the
     * catch keeps the books parsed so far, including the one being read.
     */
    private void parseBookList(InputStream is) {
        if(is == null) {
            return;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser;
            parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            Book book = null;
            // The loop advances with next() until END_DOCUMENT, and START_DOCUMENT is the first
            // event seen, which is where the list is reset.
            int type = parser.getEventType();
            while (true) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (type == XmlPullParser.START_DOCUMENT) {
                    // The list is replaced rather than cleared, so the list an existing adapter
                    // holds is never changed off the UI thread.
                    if (books == null) {
                        books = new ArrayList<>();
                    } else {
                        books = new ArrayList<>();
                    }
                } else {
                    if (type == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("book")) {
                            book = new Book();
                            books.add(book);
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String attributeName = parser
                                        .getAttributeName(i);
                                if (attributeName.equalsIgnoreCase("id")) {
                                    book.setBookId(parser.getAttributeValue(i));
                                } else if (attributeName
                                        .equalsIgnoreCase("gid")) {
                                    book.setGradeId(Integer.parseInt(parser
                                            .getAttributeValue(i)));
                                } else if (attributeName
                                        .equalsIgnoreCase("bookname")) {
                                    book.setBookName(parser.getAttributeValue(i));
                                } else if (attributeName
                                        .equalsIgnoreCase("open")) {
                                    book.setUid(parser.getAttributeValue(i));
                                }
                            }
                        }
                    }
                }
                type = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解析版本信息
    private void parseEditionList(InputStream is) {
        if(is == null) {
            return;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser;
            parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            Resource resource = null;
            int type = parser.getEventType();
            while (true) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (type == XmlPullParser.START_DOCUMENT) {
                    // Cleared rather than replaced, so the list object stays the one the click
                    // listeners read.
                    if (editions != null) {
                        editions.clear();
                    }
                } else {
                    if (type == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("item")) {
                            resource = new Resource();
                            editions.add(resource);
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String attributeName = parser
                                        .getAttributeName(i);
                                if (attributeName.equalsIgnoreCase("eid")) {
                                    resource.setCount(Integer.parseInt(parser.getAttributeValue(i)));
                                } else if (attributeName.equalsIgnoreCase("ename")) {
                                    resource.setTitle(parser.getAttributeValue(i));
                                }
                                else if (attributeName
                                        .equalsIgnoreCase("open")) {
                                    resource.setUrl(parser.getAttributeValue(i));
                                }
                            }
                        }
                    }
                }
                type = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the message once the activity is finishing, so a worker thread that ends late posts
     * nothing. The handler was created with the activity, so handleMessage runs on the main
     * thread.
     */
    private void sendWhat(int what) {
        if(isFinishing()) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    //显示教材版本
    @SuppressLint("InflateParams")
    private void showEditionPopup() {
        // The density must be known before addEditionViews sizes the labels.
        initDensity();
        // The popup and its labels are built only on the first call. Later calls reuse them,
        // keeping the last selection styling.
        if (editionPopup == null) {
            popupView = LayoutInflater
                    .from(this)
                    .inflate(
                            R.layout.pop_edition_search,
                            null, false);
            editionPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editionPopup.setFocusable(true);
            ColorDrawable colorDrawable = new ColorDrawable(0);
            editionPopup.setBackgroundDrawable(colorDrawable);
            editionPopup.setOutsideTouchable(true);
            editionPopup.setTouchable(true);
            editionPopup.setAnimationStyle(R.style.PopupAnimation);

            editionContainer = (ViewGroup) popupView
                    .findViewById(R.id.editionView);


            Button startSearch = (Button) popupView
                    .findViewById(R.id.startSearchButton);
            startSearch.setOnClickListener(startSearchClickListener);

            addEditionViews(editions, editionContainer);
        }

        if (popupView != null && editionPopup != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            //当弹出Popupwindow时，背景变半透明
            params.alpha = 0.7f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(params);
            editionPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            editionPopup.update();
            // Registered again on each show. On dismiss it restores full alpha and clears the dim
            // flag set above.
            editionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                    params.alpha = 1f;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    activity.getWindow().setAttributes(params);
                }
            });
        }
    }

    //显示书籍
    private void showBookList() {
        // A null list means no catalog has been parsed yet.
        if(books == null) {
            return;
        }
        // The adapter is created over the books list. Later loads get a new list from
        // parseBookList, so a new adapter is set over it.
        if(bookAdapter == null) {
            bookAdapter = new BookGridAdapter(this, books);
            bookListView.setAdapter(bookAdapter);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_BOOKS, 500l);
        }
        else {
            bookAdapter = new BookGridAdapter(this, books);
            bookListView.setAdapter(bookAdapter);
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        bookListView = (ListView) findViewById(R.id.listView);

        headLeftImage = (ImageView) findViewById(R.id.head_left);
        headRightImage = (ImageView) findViewById(R.id.head_right);
        headRightImage.setVisibility(View.GONE);

        TextView titleText = (TextView) findViewById(R.id.head_title);
        titleText.setText("听写助手");

        searchView = findViewById(R.id.tingxieTopSearchView);
        searchTipText = (TextView) findViewById(R.id.searchTipTextView);
    }

    @Override
    protected void loadPreferences() {
        //读取本地化存储的教材ID
        editionId = AppConfig.getInstance().getString("userEditionID");
        // An empty stored id, "3" or "4" falls back to "1". Any other stored value is used as is.
        if(StringUtils.isEmpty(editionId) || editionId.equals("3") || editionId.equals("4")) {
            editionId = "1";
        }
    }

    @Override
    protected void initData() {
        // The book list for the stored edition loads as soon as the screen starts, before any
        // popup is shown.
        loadCatalog();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.tingxie_activity_list);
    }

    @Override
    protected void bindListeners() {
        headLeftImage.setOnClickListener(activity);
        headRightImage.setOnClickListener(activity);
        searchView.setOnClickListener(searchClickListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left) {
            onBackPressed();
        }
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lists and ids are dropped and pending handler messages removed. sendWhat also checks
        // isFinishing for threads still running.
        if(books != null) {
            books.clear();
        }
        books = null;
        if(editions != null) {
            editions.clear();
        }
        editions = null;
        editionId = null;
        activity = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by posting onBackPressed after 300 ms, and the method returns false for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 300);
        }
        return false;
    }

    /**
     * Only books whose open attribute, stored in uid, equals "1" start TingxieContentsActivity.
     * The current editionId and the Book go under the keys that activity's readArguments reads,
     * and all other books show the 暂未开通 toast.
     */
    public void openBook(Book b) {
        if(b.getUid().equals("1")) {
            Intent intent = new Intent(activity, TingxieContentsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("editionId", editionId);
            bundle.putSerializable("book", b);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else {
            GlobalToast.showMessage(activity, "暂未开通");
        }
    }

    @Override
    protected void onPause() {
        // Messages already queued when the screen pauses are discarded, so a load finishing around
        // then shows nothing.
        super.onPause();
        //防内存泄露
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, with a weak reference, so a queued message does not keep the activity alive. Once
     * the activity is collected, every message is ignored.
     */
    private static class EditionHandler extends Handler {
        private final WeakReference<TingxieEditionActivity> activityRef;

        EditionHandler(TingxieEditionActivity activity) {
            activityRef = new WeakReference<TingxieEditionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // Each handled code maps to one UI method, and a code with no case does nothing.
            switch (msg.what) {

                case MSG_LOAD_FAILED: {
                    activityRef.get().showNotOpened();
                    break;
                }
                case MSG_SHOW_EDITION_POPUP: {
                    activityRef.get().showEditionPopup();
                    break;
                }
                case MSG_SHOW_BOOKS: {
                    activityRef.get().showBookList();
                    break;
                }

            }

        }
    }
}
