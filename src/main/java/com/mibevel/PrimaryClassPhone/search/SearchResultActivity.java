/*
 * Shows the questions recognized from one captured photo, one swipeable WebView page and one
 * numbered tab button per question, capped at three. loadData first looks for cached JSON at
 * <searchDir>/<fileName>.txt; without it, and only when online, recognizeImage posts the matching
 * .jpg to the OCR endpoint, and a successful reply is parsed, written to that .txt and followed by
 * a usage report. parseQuestions builds the tabs and empty WebViews for ResultPagerAdapter.
 * loadQuestionPage stores a page's HTML in its WebView tag and loads the MathJax host page, and
 * PageFinishedClient and ResultHandler later pass that tag to the page's displayQ script. Every
 * exit path calls recordHistory, which records the photo in history and deletes it only when no
 * .txt cache exists.
 */
package com.mibevel.PrimaryClassPhone.search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import common.net.http.HttpCallbacks;
import common.net.http.HttpUtil;
import common.net.http.RequestSign;
import common.util.AppKeyUtil;
import common.util.FileUtil;
import common.util.NetworkUtil;
import common.util.PathUtil;
import common.util.StringUtil;
import common.util.log.LogUtil;
import http.HttpCall;

import com.base.BaseActivity;
import com.base.SpUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.data.history.HistoryStore;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.search.adapter.ResultPagerAdapter;
import com.mibevel.PrimaryClassPhone.search.request.OcrRequest;
import com.mibevel.PrimaryClassPhone.search.request.UsageReportRequest;
import com.view.MyViewPager;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Host page loaded into every question WebView; it starts with no question text, which is
     * injected afterwards through its JavaScript function displayQ.
     */
    private static final String MATHJAX_PAGE_URL = "file:///android_asset/index-MathJax.html";
    /**
     * Number of pages actually built; it is capped at 3 even when the JSON array is longer, so
     * highlightTab ignores any index at or above it.
     */
    private int questionCount;
    /**
     * Index of the visible page, kept in step by tab clicks and onPageSelected and read by
     * onPageScrollStateChanged once scrolling stops.
     */
    private int currentPage = 0;
    private JSONArray questions;
    private String fileName;
    /**
     * Last HTML built by loadQuestionPage; each WebView also keeps its own copy in its tag, and
     * that copy is what reaches displayQ.
     */
    private String pageHtml;
    /**
     * Stays 0 until computeDensity runs, and parseQuestions multiplies its button sizes by it, so
     * a 0 here would give zero-sized tabs.
     */
    private float scaledDensity;
    /**
     * Index i in this list matches tab button tag i and question i in the JSON array.
     */
    private List<WebView> webViews;
    private MyViewPager viewPager;
    private ViewGroup titleContainer;
    private ImageView headLeftIcon;
    private WebView currentWebView;
    /* 静态Handler只持有Activity的弱引用，防止内存泄露 */
    private final Handler messageHandler = new ResultHandler(this);

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Each tab carries its page index as an Integer tag; a click on the tab already shown does
     * nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            if (tag != currentPage) {
                viewPager.setCurrentItem(tag);
                highlightTab(tag);
                currentPage = tag;
            }
        }
    };

    /**
     * A null argument (an unreadable or empty cache) returns with nothing shown, and an empty
     * "questions" array closes the screen. Sizes scale by scaledDensity, e.g. at 3.0 each tab is a
     * 90 px square with 30 px margins on each side. With 5 questions in the JSON, only tabs "1" to
     * "3" and three WebViews are built.
     */
    private void parseQuestions(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            questions = json.getJSONArray("questions");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        questionCount = questions.length();
        if (questionCount <= 0) {
            onBackPressed();
            return;
        }
        if (questionCount > 3) {
            // 目前设定最多3题
            questionCount = 3;
        }

        webViews = new ArrayList<WebView>();
        for (int i = 0; i < questionCount; i++) {
            Button btn = new Button(activity);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (10 * scaledDensity);
            layoutParams.rightMargin = (int) (10 * scaledDensity);
            btn.setTag(i);

            btn.setHeight((int) (30 * scaledDensity));
            btn.setWidth((int) (30 * scaledDensity));
            btn.setText((i + 1) + "");
            btn.setTextSize(15);
            btn.setTextColor(ContextCompat.getColor(activity, R.color.darkGray));
            btn.setBackground(ContextCompat.getDrawable(activity, R.drawable.search_title_bg_normal));
            btn.setOnClickListener(tabClickListener);
            titleContainer.addView(btn, layoutParams);

            WebView webView = new WebView(activity);
            webViews.add(webView);
        }
        // The WebViews are handed over blank; their content is filled per position by
        // loadQuestionPage.
        ResultPagerAdapter adapter = new ResultPagerAdapter(webViews, this);
        adapter.notifyDataSetChanged();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Styles the first tab by hand to match page 0, since tab styles otherwise change only on
        // a tab click or when a swipe settles.
        highlightTab(0);
    }

    /**
     * Runs the lookup only while the value is 0 or below, so later calls reuse the first result.
     */
    private void computeDensity() {
        if (scaledDensity <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            scaledDensity = dm.scaledDensity;
        }
    }

    /**
     * The request is signed with a random long, and both outcomes are only logged, so a failed
     * report never affects the screen.
     */
    private void reportUsageCount() {
        RequestSign reportTokenParam = MyApplication.createSign(String.valueOf(new Random().nextLong()));
        String url = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        String username = SpUtil.getInstance().getString("username");
        final UsageReportRequest request = new UsageReportRequest(url, reportTokenParam, username);
        // The whole report is encoded in the URL returned by getUrl and sent as a GET.
        String postJson = request.getUrl();
        HttpUtil.get(postJson, tag, new HttpCallbacks.StringCallback() {
            @Override
            public void onError(HttpCall call, Exception e) {
                LogUtil.log(tag, "提交用户使用次数失败");
            }

            @Override
            public void onResponse(String response, HttpCall call) {
                if (call.isCanceled()) {
                    return;
                }
                if (request.isSuccess(response)) {
                    LogUtil.log(tag, "提交用户使用次数成功");
                }
            }
        });
    }

    /* 上传图片识别 */
    private void recognizeImage() {
        // The image and the cache file share the base name fileName; when the image is missing the
        // method returns with no message to the user.
        String path = PathUtil.getSearchDir() + File.separator + fileName + ".jpg";
        File image = new File(path);
        if (!image.exists()) {
            return;
        }
        String openApi = getResources().getString(R.string.YOUDAO_OCRAPI_URL);
        String appKey = AppKeyUtil.getAppKey(activity);

        OcrRequest request = new OcrRequest(appKey, path);
        HttpUtil.post(openApi, request.getParams(), tag, new HttpCallbacks.StringCallback() {
            @Override
            public void onError(HttpCall call, Exception e) {
                ToastUtil.show(activity, "查询失败，请重试");
            }

            @Override
            public void onResponse(String response, HttpCall call) {
                // Starts as the generic message, and a nonzero code is appended, e.g. code "5"
                // gives "识别错误，错误码5"; code "12006" replaces it with the not-collected text.
                String msg = "识别错误";
                if (StringUtil.isNotEmpty(response)) {
                    try {
                        JSONObject result = new JSONObject(response);
                        String errorCode = result.getString("errorCode");
                        if ("0".equals(errorCode)) {
                            JSONObject data = result.getJSONObject("data");
                            // Parses first so the pages appear, then caches only the "data"
                            // object, which is the same shape loadData later reads back, and the
                            // early return skips the failure steps below.
                            parseQuestions(data);
                            FileUtil.write(PathUtil.getSearchDir() + File.separator + fileName + ".txt", data.toString());
                            reportUsageCount();
                            return;
                        } else {
                            msg += "，错误码" + errorCode;
                            if ("12006".equals(errorCode)) {
                                msg = "很遗憾没有收录此题。错误码" + errorCode;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on an empty reply, a nonzero code or a JSON error; since no .txt was
                // written, recordHistory records the photo and deletes it before the dialog opens.
                recordHistory();
                showErrorDialog(msg);
            }
        });
    }

    /**
     * Confirming the dialog also leaves the screen, so every recognition failure ends the
     * activity.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        AlertDialog customDialog = builder.create();
        customDialog.show();
    }

    /**
     * Does nothing once the .txt cache exists, so only photos whose recognition never succeeded
     * are added to history through this path.
     */
    private void recordHistory() {
        String cacheHistory = PathUtil.getSearchDir() + File.separator + fileName + ".txt";

        File txtFile = new File(cacheHistory);
        if (!txtFile.exists()) {
            // txtFile不存在，说明发生过识别错误的情况
            String record = fileName;
            String uid = SpUtil.getInstance().getString("uid");
            HistoryStore.addRecord(record, uid);

            // 删除识别错误图片
            FileUtil.delete(PathUtil.getSearchDir() + File.separator + fileName + ".jpg");

        }
    }

    /**
     * Resets every button to the normal style, then restyles the one at index. It compares child
     * positions with tab numbers, so the tab buttons must be the first children of titleContainer.
     */
    private void highlightTab(int index) {
        if (index < questionCount) {
            int count = titleContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = titleContainer.getChildAt(i);
                if (view instanceof Button) {
                    Button btn = (Button) view;
                    btn.setTextColor(ContextCompat.getColor(activity, R.color.darkGray));
                    btn.setBackground(ContextCompat.getDrawable(activity, R.drawable.search_title_bg_normal));
                    if (i == index) {
                        btn.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        btn.setBackground(ContextCompat.getDrawable(activity, R.drawable.search_title_bg));
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadQuestionPage(int position) {
        LogUtil.log(tag, "创建视图:" + position);
        String answer = "";
        String analysis = "";
        String content = "";
        String knowledge = "";
        try {
            JSONObject obj = (JSONObject) questions.get(position);
            if (obj != null) {
                answer = obj.getString("answer");
                analysis = obj.getString("analysis");
                content = obj.getString("content");
                knowledge = obj.getString("knowledge");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String questionStr = "<b>【题目】</b><br>" + content + "<br><b>【答案】</b><br>" + answer
                + "<br><b>【解析】</b><br>" + analysis + "<br><b>【知识点】</b><br>" + knowledge;
        // 去掉单引号，避免破坏JS调用的字符串参数
        pageHtml = questionStr.replaceAll("'", "");
        currentWebView = webViews.get(position);
        // Keeping the HTML on the view means a delayed message injects this page's own text, even
        // after pageHtml has been overwritten by another position.
        currentWebView.setTag(pageHtml);
        currentWebView.setEnabled(false);
        currentWebView.setClickable(false);
        currentWebView.setFocusable(false);
        WebSettings webSettings = currentWebView.getSettings();
        // JavaScript must stay on, because the host page is MathJax-based and the question text
        // reaches it only through displayQ.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        currentWebView.setScrollContainer(false);
        currentWebView.setScrollContainer(false);
        currentWebView.setVerticalScrollBarEnabled(false);
        currentWebView.setHorizontalScrollBarEnabled(false);
        currentWebView.setScrollbarFadingEnabled(false);
        currentWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The client is set before loadUrl so the finished event that triggers the injection is
        // not missed.
        currentWebView.setWebViewClient(new PageFinishedClient());
        currentWebView.loadUrl(MATHJAX_PAGE_URL);

    }

    @Override
    protected void bindViews() {
        headLeftIcon = findViewById(R.id.head_left);
        titleContainer = findViewById(R.id.titleContainer);
        viewPager = findViewById(R.id.viewPaper);
        viewPager.setScrollble(true);

    }

    @Override
    protected void initExtras(Bundle state) {

    }

    @Override
    protected void initData() {
        // Must be set before loadData, since every cache, image and history path is built from it.
        this.fileName = getIntent().getStringExtra("fileName");
        computeDensity();
    }

    /* 加载结果数据 */
    @Override
    protected void loadData() {
        // 判断缓存中是否存在 - 如果存在 加载文件
        // 否则，上传图片进行识别
        String path = PathUtil.getSearchDir() + File.separator + fileName + ".txt";
        if (new File(path).exists()) {
            JSONObject json = null;
            try {
                String recognize = FileUtil.read(path);
                if (StringUtil.isNotEmpty(recognize)) {
                    json = new JSONObject(recognize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also called when reading failed and json is still null; parseQuestions then returns
            // without building pages.
            parseQuestions(json);
        } else {
            // With no cache and no network, the screen stays empty and no message is shown.
            if (NetworkUtil.isConnected(activity)) {
                recognizeImage();
            }
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.photo_result_activity_layout);
    }

    @Override
    protected void bindListeners() {
        headLeftIcon.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtil.log(tag, "onPageScrolled" + position);
    }

    @Override
    public void onPageSelected(int position) {
        // Only records the page; tab styling waits until scrolling stops.
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.log(tag, "onPageScrollStateChanged" + state);
        // State 0 is ViewPager.SCROLL_STATE_IDLE, so the tab changes once the swipe has settled.
        if (state == 0) {
            highlightTab(currentPage);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.head_left) {
            Intent intent = new Intent();
            // Result is set before leaving so the calling screen receives RESULT_OK.
            setResult(RESULT_OK, intent);
            // 点击返回历史记录增加
            recordHistory();
            onBackPressed();
        }
    }

    class PageFinishedClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Message code 1000 carries the finished WebView as its obj and is handled 200 ms
            // later.
            Message msg = messageHandler.obtainMessage(1000, view);
            messageHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * 重写键盘事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 注意这里是onkeyDown
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the screen closes only through
            // onBackPressed in this runnable 300 ms later, after recordHistory.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    // 点击返回历史记录增加
                    recordHistory();
                    onBackPressed();
                }
            }, 300);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, holding only a weak reference, so pending messages do not keep the activity alive,
     * and they are dropped once it has been collected.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<SearchResultActivity> activityRef;

        ResultHandler(SearchResultActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == 1000) {
                // 在事件中调用JS显示函数显示题目
                WebView view = (WebView) msg.obj;
                // Backslashes are doubled before newlines and carriage returns become \n and \r;
                // in the other order, the backslashes added for line breaks would be doubled as
                // well.
                view.loadUrl("javascript:displayQ('" + String.valueOf(view.getTag()).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "')");
            }
        }
    }
}
