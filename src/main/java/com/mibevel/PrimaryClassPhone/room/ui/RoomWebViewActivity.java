/*
 * Shows a course page, taken from the "title" and "url" intent extras, in a WebView with
 * JavaScript, DOM storage, database, caching and zoom turned on, and keeps every link that is
 * followed inside the same view. The right header button opens a dialog that shares a fixed app
 * page either to WeChat Moments or to QQ friends. Both shares build their title from the page
 * title, or use fixed promotional text when the title is empty.
 */
package com.mibevel.PrimaryClassPhone.room.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.util.StringUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

/**
 * 课程webview页面 
 * 
 */
public class RoomWebViewActivity extends BaseActivity {
	protected ImageView headLeftView;
	protected TextView headTitleView;
	protected ImageView headRightView;
	private String title;
	/**
	 * Both title and url are filled from intent extras in initData and stay null when the intent
	 * carries none.
	 */
	private String url;
	private WebView webView;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.head_right:
			showShareDialog();
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void loadContent() {
		// The right header image is turned into the share button.
		headRightView.setVisibility(View.VISIBLE);
		headRightView
				.setImageResource(R.drawable.title_btn_promotion);
		headTitleView.setText(title);
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.main_activity_webview_layout);
	}

	@Override
	protected void initData() {
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			title = extra.getString("title");
			url = extra.getString("url");
		}
	}

	@Override
	protected void findViews() {
		headLeftView = (ImageView) findViewById(R.id.head_left);
		headTitleView = (TextView) findViewById(R.id.head_title);
		headRightView = (ImageView) findViewById(R.id.head_right);
		webView = (WebView) findViewById(R.id.webView);
	}

	@Override
	protected void setListeners() {
		headLeftView.setOnClickListener(this);
		headRightView.setOnClickListener(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * 
	 * @param type
	 *            分享场景，1为朋友圈
	 */
	private void shareToWeChat(int type) {
		// Nothing is sent, and no message shows, when the WeChat API is missing or the app is not
		// installed.
		if (MyApplication.getWxApi() != null
				&& MyApplication.getWxApi().isWXAppInstalled()) {
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone";
			WXMediaMessage wxmediamessage = new WXMediaMessage(webPage);
			// With no title, generic promotional text is used; otherwise the title follows a
			// live-lecture prefix and also serves as the description.
			if (StringUtil.isEmpty(title)) {
				wxmediamessage.title = "推荐给家长朋友们优质的小学同步课堂官方APP！启明教育出品";
				wxmediamessage.description = "启明专注家校教育移动学习，全力打造优质在线小学教育";
			} else {
				wxmediamessage.title = "小学同步课堂正在直播讲座：" + title;
				wxmediamessage.description = title;
			}

			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_share_logo);
			wxmediamessage.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds is used as the transaction id, so each request
			// carries a different id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = wxmediamessage;
			// The caller's value goes straight into the scene; showShareDialog passes 1.
			req.scene = type;
			MyApplication.getWxApi().sendReq(req);
		}
	}

	/** 分享链接到qq好友 **/
	private void shareToQq() {
		// A new Tencent instance is created on each share, with the activity as context.
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				activity);
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		if (StringUtil.isEmpty(title)) {
			params.putString("title",
					"推荐给家长朋友们优质的小学同步课堂官方APP！启明教育出品");
		} else {
			params.putString("title", "小学同步课堂正在直播讲座："
					+ title);
		}
		params.putString("targetUrl",
				"http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone");
		params.putString("appName", "小学同步课堂");

		// With a null listener, the result of the share is not observed.
		mTencent.shareToQQ(activity, params, null);
	}

	/** 显示分享dialog **/
	private void showShareDialog() {
		AlertDialog.Builder share = new AlertDialog.Builder(activity);
		share.setTitle("温馨提示")
				.setMessage("邀请好友一同听课吧？");

		// Each button dismisses the dialog before sharing: the positive one shares to Moments with
		// scene 1 and the neutral one to QQ friends.
		share.setPositiveButton("朋友圈",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						shareToWeChat(1);
					}
				});
		share.setNeutralButton("QQ好友",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						shareToQq();
					}
				});
		share.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		share.show();
	}
}
