package com.mibevel.PrimaryClassPhone.main.ui;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;

/**
 * 网页界面: shows the page of the extra "url" under the extra "title". H5Activity and
 * WeiDianActivity extend it, each overriding hooks of its own naming set: views are found in
 * initView (before initViews), the title is set in initData, the page is loaded in refreshView
 * (after every init hook), the back button is bound in setListeners. rightButton and
 * headRightImage are the one title-bar button on the right, hidden unless a subclass shows it.
 */
public class WebViewActivity extends BaseActivity {

    protected ImageView leftButton;
    protected TextView titleText;
    protected ImageView rightButton;
    protected ImageView headRightImage;
    protected WebView webView;
    protected String title;
    protected String url;

    @Override
    protected void setLayout() {
        setContentView(R.layout.main_activity_webview_layout);
    }

    @Override
    protected void readExtras() {
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
    }

    @Override
    protected void initView() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        titleText = (TextView) findViewById(R.id.head_title);
        rightButton = (ImageView) findViewById(R.id.head_right);
        headRightImage = rightButton;
        webView = (WebView) findViewById(R.id.webView);
    }

    @Override
    protected void initData() {
        titleText.setText(title);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    @Override
    protected void loadContent() {
        refreshView();
    }

    protected void refreshView() {
        webView.loadUrl(url);
    }

    @Override
    protected void setListeners() {
        leftButton.setOnClickListener(this);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left) {
            onBackPressed();
        }
        super.onClick(v);
    }

    /** Back goes to the previous page first, then leaves the screen. */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
