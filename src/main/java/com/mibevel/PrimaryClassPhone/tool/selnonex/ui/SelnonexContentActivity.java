/*
 * Displays one essay inside a WebView. The essay's identifiers come from a saved-state bundle or
 * from the launching intent. A local HTML page is loaded, and when it finishes loading the essay
 * text is requested from the server. The parsed text goes to a handler with a half-second delay,
 * and the handler passes it to the page's setContent script function. The title bar's right button
 * saves the essay as a favorite in a pipe-separated list of JSON objects kept in AppConfig.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.model2.MediaItem;
import app.selnonex.SelnoNexContentRequest;

import java.lang.ref.WeakReference;
import java.util.Random;

import okhttp3.Call;
import org.json.JSONObject;

public class SelnonexContentActivity extends BaseActivity {
    public WebView webView;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleView;
    /**
     * Holds the activity only through a weak reference, so a pending delayed message does not keep
     * the activity reachable. handleMessage checks for a cleared reference before using it.
     */
    private final Handler messageHandler = new WeakActivityHandler(this);
    private static final String PAGE_URL = "file:///android_asset/selnonex.html";
    // 作文ID
    private String essayId;
    // 作文名称
    private String title;
    // 所属单词ID
    private String wordId;
    // 所属主题分类ID
    private String typeId;
    // 所属年级ID
    private String gradeId;
    // 学业水平
    private String levelId;

    @Override
    protected void setLayout() {
        setContentView(R.layout.tool_selnonex_content_activity);
    }

    @Override
    protected void findViews() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        webView = (WebView) findViewById(R.id.wv);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void readArguments(Bundle b) {
        // The saved-state bundle takes priority over the intent extras. Its keys are the ones
        // written in onSaveInstanceState, so a recreated activity reopens the same essay. If
        // neither bundle exists, every field stays null.
        if (b != null) {
            essayId = b.getString("id");
            title = b.getString("name");
            this.wordId = b.getString("wordid");
            this.typeId = b.getString("type");
            this.gradeId = b.getString("grade");
            this.levelId = b.getString("level");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                essayId = bundle.getString("id");
                title = bundle.getString("name");
                this.wordId = bundle.getString("wordid");
                this.typeId = bundle.getString("type");
                this.gradeId = bundle.getString("grade");
                this.levelId = bundle.getString("level");
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews() {
        // The title shown here is the value read in readArguments.
        titleView.setText(title);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_favorite);
        final WebSettings settings = webView.getSettings();
        // JavaScript must be on because the essay text reaches the page only by calling its
        // setContent function.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        webView.setWebChromeClient(new SilentWebChromeClient());
        // ContentWebViewClient starts the fetch only after the page finishes loading, so
        // setContent is defined before the handler calls it.
        webView.setWebViewClient(new ContentWebViewClient());
        webView.loadUrl(PAGE_URL);
    }

    @Override
    protected void bindListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right://收藏
                // Favorites are one string of JSON objects joined by "|". Each object has the keys
                // name, zuowenid, level, typeid, wordid and gradeid. For example, a stored "{A}"
                // becomes "{A}|{B}" after essay B is added.
                String favoriteString = AppConfig.getInstance().getString("selnonexFavorite");
                JSONObject newObj = new JSONObject();
                try {
                    newObj.put("name", title);
                    newObj.put("zuowenid", essayId);
                    newObj.put("level", levelId);
                    newObj.put("typeid", typeId);
                    newObj.put("wordid", wordId);
                    newObj.put("gradeid", gradeId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A stored value of one character or less is treated as empty and replaced by the
                // new entry alone.
                if (StringUtils.isNotEmpty(favoriteString)
                        && favoriteString.length() > 1) {
                    String[] arrays = favoriteString.split("\\|");
                    JSONObject obj = null;
                    try {
                        for (String s : arrays) {
                            obj = new JSONObject(s);
                            // Entries are matched only by zuowenid. Returning here skips the
                            // append and also the super.onClick call at the end.
                            if (essayId.equals(obj.getString("zuowenid"))) {
                                GlobalToast.showMessageWithDuration(context, "已收藏", 1000);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure ends the scan early, and the new entry is still appended
                        // below.
                        e.printStackTrace();
                    }
                    favoriteString += "|" + newObj.toString();
                    AppConfig.getInstance().putString("selnonexFavorite", favoriteString);
                    GlobalToast.showMessageWithDuration(context, "已收藏", 1000);
                } else {
                    AppConfig.getInstance().putString("selnonexFavorite", newObj.toString());
                    GlobalToast.showMessageWithDuration(context, "已收藏", 1000);
                }
                break;
        }
        // Runs for both title buttons once their own handling is done, except when an existing
        // favorite was found above.
        super.onClick(arg0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones readArguments reads from the bundle.
        savedInstanceState.putString("id", essayId);
        savedInstanceState.putString("name", title);
        savedInstanceState.putString("wordid", this.wordId);
        savedInstanceState.putString("type", this.typeId);
        savedInstanceState.putString("grade", this.gradeId);
        savedInstanceState.putString("level", this.levelId);
    }

    private void fetchContent() {
        // With no essay id, no request is made and the page is left without content.
        if (StringUtils.isEmpty(essayId)) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            showLoading("正在加载...");
            // A random long is used as the transaction id for the shared request parameters.
            String transactionId = String.valueOf(new Random().nextLong());
            RequestParams requestParams = MyApplication.getRequestParams(transactionId);
            String url = this.getResources().getString(
                    R.string.PRODUCTION_DOMAIN_URL);
            final SelnoNexContentRequest request = new SelnoNexContentRequest(url, requestParams, this.essayId);
            HttpHelper.get(request.requestContent(), requestTag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(Call response, Exception e) {
                    // Unless the call was cancelled, the spinner is closed and the screen left.
                    if (!response.isCanceled()) {
                        SelnonexContentActivity.this.dismissLoading();
                        SelnonexContentActivity.this.onBackPressed();
                    }
                }

                @Override
                public void onSuccess(String response, Call info) {
                    if (info.isCanceled())
                        return;

                    // The response is parsed before the spinner closes. If parsing yields null,
                    // the spinner still closes but nothing is sent to the page.
                    MediaItem item = request.parseContent(response);
                    SelnonexContentActivity.this.dismissLoading();
                    if (item != null) {
                        String result = item.getId();
                        // The text built is getId(), then a line break, a bold label and
                        // getImageUrl(). For example, "abc" and "def" give
                        // "abc<br><b>名师点评：</b>def". All single quotes are then removed.
                        result += "<br><b>名师点评：</b>" + item.getImageUrl();
                        result = result.replaceAll("'", "");
                        // The message code 1 is the one handleMessage acts on. The text is posted
                        // 500 ms later instead of being applied at once.
                        Message msg = messageHandler.obtainMessage(1, result);
                        messageHandler.sendMessageDelayed(msg, 500);
                    }
                }
            });
        }
    }

    private static class WeakActivityHandler extends Handler {
        private final WeakReference<SelnonexContentActivity> activityRef;

        WeakActivityHandler(SelnonexContentActivity activity) {
            this.activityRef = new WeakReference<SelnonexContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be gone when the delayed message arrives, so the message is
            // dropped.
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == 1) {
                String result = (String) msg.obj;
                // JSONObject.quote turns the text into a double-quoted, escaped string literal
                // that is valid in JavaScript. For example, a"b becomes "a\"b", so the text cannot
                // break out of the call.
                String script = "setContent(" + JSONObject.quote(result) + ")";
                WebView view = activityRef.get().webView;
                // evaluateJavascript exists from API 19 (KITKAT) onward. Older versions run the
                // script through a javascript: URL instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(script, null);
                } else {
                    view.loadUrl("javascript:" + script);
                }
            }
        }
    }

    private static final class SilentWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // Each page alert is confirmed at once, and returning true means no dialog is shown.
            result.confirm();
            return true;
        }
    }

    class ContentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The fetch starts every time a page finishes loading, and each run sends a new
            // request and shows the spinner again.
            fetchContent();
            super.onPageFinished(view, url);
        }
    }
}
