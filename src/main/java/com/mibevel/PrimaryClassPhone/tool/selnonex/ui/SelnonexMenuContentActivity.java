/*
 * Shows a title and a block of text by loading a local HTML page into a WebView. Once the page
 * finishes loading, the text is passed to the page's setContent JavaScript function. Title and
 * content come from saved instance state when present, and otherwise from the intent extras. Both
 * are saved again in onSaveInstanceState, so the text survives the activity being recreated.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.utils.StringUtils;

import org.json.JSONObject;

public class SelnonexMenuContentActivity extends BaseActivity{

    private ImageView leftButton, rightButton;
    private TextView titleView;
    private WebView webView;
    private String title;
    private String content;

    private static final String CONTENT_URL = "file:///android_asset/selnonex.html";

    @Override
    protected void findViews() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        webView = (WebView) findViewById(R.id.wv);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

        // Saved state takes priority over the intent. Single quotes are stripped from the content,
        // and a content string is expected whenever a bundle is present.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            content = savedInstanceState.getString("content").replaceAll("'", "");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                title = bundle.getString("title");
                content = bundle.getString("content").replaceAll("'", "");
            }
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initViews() {
        titleView.setText(title);
        rightButton.setVisibility(View.INVISIBLE);

        // JavaScript must be enabled for the javascript: URL in injectContent to run.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webView.setWebChromeClient(new JsAlertClient());
        webView.setWebViewClient(new PageFinishedClient());
        webView.loadUrl(CONTENT_URL);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.tool_selnonex_menu_content_activity);
    }

    @Override
    protected void bindListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * Called only after onPageFinished, so setContent already exists in the page. Null or empty
     * content is not injected.
     */
    public void injectContent() {
        if (StringUtils.isNotEmpty(content)) {
            webView.loadUrl("javascript:setContent(" + toJsStringLiteral(content) + ")");
        }
    }

    /**
     * JSONObject.quote wraps the text in double quotes and escapes it. Then "%" becomes "%25",
     * because javascript: URLs are percent-decoded, so 50% arrives in the page as 50% again.
     */
    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "%25");
    }

    class PageFinishedClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            injectContent();
            super.onPageFinished(view, url);
        }
    }

    /**
     * Confirms every page alert and returns true, so no alert dialog is shown.
     */
    final class JsAlertClient extends WebChromeClient {

        //这个是js中alert方法回调的
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            result.confirm();
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        content = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("content", content);
    }
}
