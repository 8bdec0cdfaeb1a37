/*
 * Shows one purchasable course looked up by goods id, lets the user pay for it with Alipay or
 * WeChat Pay, and lets a course not yet bought be tried by downloading and opening a trial book or
 * opening a video chapter list. initReader fetches the goods detail, fills the name, cover, price
 * and web description, and builds a Book from the trial data. That Book is shared state read by
 * the click handlers, the download receiver and GoodsHandler. Download broadcasts are written onto
 * the Book and forwarded as handler messages that update the try label on the main thread. Buying
 * goes through a method dialog, an order request and then the chosen payment SDK; a success
 * broadcast or handler message sets purchased and shows a success dialog.
 */
package com.mibevel.PrimaryClassPhone.goods;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alipay.sdk.app.PayTask;
import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.BookUnitValidator;
import com.mibevel.PrimaryClassPhone.book.download.DownloadController;
import com.mibevel.PrimaryClassPhone.book.english.EnglishActivity;
import com.mibevel.PrimaryClassPhone.book.yuwen.YuWenActivity;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.vod.VODChapterActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.utils.ActivityUtils;
import com.utils.DialogUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.book.Book;
import app.log.Log;
import app.model.BookDetails;
import goods.GoodsDetailRequest;
import goods.PayOrderRequest;
import pay.AuthResult;
import pay.PayResult;
import okhttp3.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Fills the BaseActivity hooks (layout, views, arguments, data, listeners) and keeps the payment
 * and download callbacks as inner classes so they can reach the views and the shared book
 * directly.
 */
public class GoodsDetailActivity extends BaseActivity {

    /**
     * Passed to startActivityForResult in goToRegister and matched again in onActivityResult.
     */
    private static final int REQUEST_REGISTER = 300;//注册请求码
    /**
     * Message codes posted by DownloadReceiver and the local download helpers and dispatched by
     * GoodsHandler to the matching show or open method.
     */
    public static final int MSG_DOWNLOAD_PROGRESS = 100; //下载中
    public static final int MSG_DOWNLOAD_COMPLETE = 200; //下载完成
    public static final int MSG_DOWNLOAD_FAILED = 300;   //下载失败
    public static final int MSG_DOWNLOAD_PAUSED = 400;   //已暂停
    public static final int MSG_OPEN_BOOK = 500;         //打开课本
    /**
     * Posted by payWithAlipay after payV2 returns; GoodsHandler hands this code to
     * handleWXPayResult, which reads the map as a PayResult and checks for status 9000.
     */
    private static final int MSG_ALIPAY_RESULT = 600;//支付宝付款回调
    /**
     * GoodsHandler hands this code to handleAliPayResult, which reads the map as an AuthResult and
     * only logs the outcome.
     */
    private static final int MSG_WXPAY_RESULT = 601;

    /**
     * Action that WXPayRespReceiver filters on; the broadcast carries the payment outcome in its
     * "cmd" extra.
     */
    public static final String WXPAY_RESP_ACTION = "wxpayRespUpdate";
    /**
     * Taken from MyApplication.getWxApi in startWeChatPay, created locally if that is null, and
     * cleared when the back button in the header is tapped.
     */
    public IWXAPI wxApi;
    /**
     * The handler is created together with the activity, so its messages run on the main thread,
     * where the show methods can touch views.
     */
    private final Handler handler = new GoodsHandler(this);

    /**
     * Trial book built from the "bookDetail" object; it stays null until the detail response
     * arrives or when that object is absent, and handleBuyClick then reports that no trial is
     * possible.
     */
    private Book book = null;
    private String goodsId;
    private DisplayImageOptions displayOptions;
    private DownloadController downloadManager;//下载管理器
    private BookDetails goodsDetail;//课堂信息
    private DownloadReceiver downloadReceiver;
    private WXPayRespReceiver wxPayReceiver;
    private  IntentFilter downloadFilter;
    private IntentFilter wxPayFilter;
    /**
     * Boxed flag set false in initData before any click can unbox it, set true by either payment
     * success path and false on a failure; the cover tap checks it together with the server's
     * purchase status.
     */
    private Boolean purchased;//每次购买成功后，就应该为true
    /**
     * 1 for WeChat and 2 for Alipay; set by the method dialog, sent in the order request, and read
     * again in its onSuccess to decide whether "content" is an object or a string.
     */
    private int payType;
    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton;
    private WebView webView;
    private ImageView coverImage;
    private TextView priceText;
    private TextView nameText;
    private ImageView payButton;
    private TextView buyStatusText;
    private TextView helpText;
    private TextView tryText;
    private View buyView;

    /**
     * Static with a weak reference, so queued messages such as the delayed open-book message do
     * not keep a closed activity reachable.
     */
    private static class GoodsHandler extends Handler {
        private final WeakReference<GoodsDetailActivity> activityRef;

        GoodsHandler(GoodsDetailActivity markerInstance) {
            super();
            activityRef = new WeakReference<GoodsDetailActivity>(markerInstance);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Once the activity has been collected the message is dropped without any work.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DOWNLOAD_PROGRESS://下载中
                    activityRef.get().showDownloadProgress();
                    break;
                case MSG_DOWNLOAD_COMPLETE://下载完成
                    activityRef.get().showDownloadComplete();
                    break;
                case MSG_DOWNLOAD_FAILED://下载失败
                    activityRef.get().showDownloadFailed();
                    break;
                case MSG_DOWNLOAD_PAUSED://已暂停
                    activityRef.get().showDownloadPaused();
                    break;
                case MSG_OPEN_BOOK://打开课本
                    activityRef.get().openBookReader();
                    break;
                // The Alipay result map is passed to handleWXPayResult, which updates the purchase
                // labels when the status is 9000.
                case MSG_ALIPAY_RESULT://支付宝付款回调
                    activityRef.get().handleWXPayResult(msg);
                    break;
                case MSG_WXPAY_RESULT:
                    activityRef.get().handleAliPayResult(msg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void findViews() {
        titleText = findViewById(R.id.head_title);
        leftButton = findViewById(R.id.head_left);
        rightButton = findViewById(R.id.head_right);
        webView = findViewById(R.id.webView);
        coverImage = findViewById(R.id.coverImage);
        priceText = findViewById(R.id.priceText);
        nameText = findViewById(R.id.nameText);
        payButton = findViewById(R.id.payButton);
        helpText = findViewById(R.id.helpText);
        buyStatusText = findViewById(R.id.buyStatusText);
        buyView=findViewById(R.id.buyView);
        tryText = findViewById(R.id.tryText);
    }

    @Override
    protected void readBookArgs(Bundle savedInstanceState) {
        // A goods id saved by onSaveInstanceState under "goodsID" wins over the intent extras; if
        // neither is present goodsId stays null and is sent that way in both requests.
        if (savedInstanceState != null) {
            goodsId = savedInstanceState.getString("goodsID");

        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                goodsId = bundle.getString("goodsID");//goodsId
            }
        }
    }

    @Override
    protected void initData() {
        // 显示图片的配置
        displayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory().imageScaleType(
                        ImageScaleType.EXACTLY).build();

        // A single controller handles every start, pause and prepare call for the trial book on
        // this page.
        downloadManager = new DownloadController(context);
        purchased = false;
    }

    @Override
    protected void initReader() {
        titleText.setText("购买课程");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_help);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);

        // Without a network no request is made, so goodsDetail and book stay null and tapping the
        // cover does nothing.
        if (NetworkUtils.isNetworkAvailable(context)) {
            final String uid = AppConfig.getInstance().getString("uid");
            // A fresh random long, turned into a string, is passed to getRequestParams on every
            // request.
            RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            String url = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            final GoodsDetailRequest request = new GoodsDetailRequest(url, params, goodsId, uid);

            HttpHelper.get(request.execute(), tag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(Call response, Exception e) {
                    // Calls cancelled through the request tag end quietly; only real failures show
                    // the retry toast.
                    if (!response.isCanceled()) {
                        GlobalToast.showMessage(context, "出问题了，重试一下");
                    }
                }

                @Override
                public void onSuccess(String response, Call rawResponse) {
                    // parseResponse returning null means the body could not be used, which is
                    // reported with the same retry toast as a network failure.
                    JSONObject responseObject = request.parseResponse(response);
                    if (responseObject == null) {
                        GlobalToast.showMessage(context, "出问题了，重试一下");
                        return;
                    }

                    JSONObject goodsObject = responseObject.optJSONObject("goodsDetail");
                    // optString returns an empty string when "isbuy" is missing, so the later
                    // equals("1") check cannot hit null and treats the course as not bought.
                    String purchaseStatus = responseObject.optString("isbuy");//1是已购买

                    if (goodsObject != null) {
                        goodsDetail = new BookDetails();
                        // The server fields land in BookDetails as follows: gid in bookName, gdesc
                        // in chapterName (loaded as a URL into the WebView), gcover_url in
                        // description (the cover image), gname in sectionName (shown name),
                        // gsale_price in coverUrl (price), isbuy in title and expiry_date in
                        // category (used by the success dialog).
                        goodsDetail.setBookName(goodsObject.optString("gid"));//gid
                        goodsDetail.setChapterName(goodsObject.optString("gdesc"));//gdesc
                        goodsDetail.setDescription(goodsObject.optString("gcover_url"));//gcover_url
                        goodsDetail.setSectionName(goodsObject.optString("gname"));//gname
                        goodsDetail.setCoverUrl(goodsObject.optString("gsale_price"));//价格
                        goodsDetail.setTitle(purchaseStatus);//购买状态
                        goodsDetail.setCategory(goodsObject.optString("expiry_date"));//过期时间

                        // The description page is only loaded when gdesc is not empty, so an empty
                        // value leaves the WebView blank instead of loading an empty URL.
                        if (StringUtils.isNotEmpty(goodsDetail.getChapterName())) {
                            webView.loadUrl(goodsDetail.getChapterName());
                        }
                        nameText.setText(goodsDetail.getSectionName());
                        ImageLoader.getInstance().displayImage(goodsDetail.getDescription(), coverImage, displayOptions, null);
                        buyStatusText.setVisibility(View.VISIBLE);
                        // For example a gsale_price of "9.9" is shown as "定价9.9元".
                        priceText.setText("定价" +goodsDetail.getCoverUrl() + "元");
                        // "1" hides the try label and announces the course is already bought; any
                        // other value, including an empty one, shows it as not bought with the try
                        // label visible.
                        if (goodsDetail.getTitle().equals("1")) {
                            buyStatusText.setText("已购买");
                            tryText.setVisibility(View.INVISIBLE);
                            GlobalToast.showMessage(context, "您已购买该课程");
                        } else {
                            buyStatusText.setText("未购买");
                            tryText.setVisibility(View.VISIBLE);
                        }
                        buyView.setVisibility(View.VISIBLE);

                        // The trial book is only built when "bookDetail" is present; otherwise
                        // book stays null and a trial tap shows "很遗憾，无法试用".
                        JSONObject bookObject = responseObject.optJSONObject("bookDetail");
                        if (bookObject != null) {
                            book = new Book();
                            book.setBookId(bookObject.optString("bid"));
                            book.setBookName(bookObject.optString("bname"));
                            String editionId = bookObject.optString("bedition_id");
                            // Empty ids keep the Book defaults; a non-empty value that is not a
                            // number makes Integer.parseInt throw NumberFormatException.
                            if(StringUtils.isNotEmpty(editionId)){
                                book.setEditionId(Integer.parseInt(editionId));
                            }
                            String subjectId = bookObject.optString("bsubject_id");
                            if(StringUtils.isNotEmpty(subjectId)){
                                book.setSubjectId(Integer.parseInt(subjectId));
                            }
                            String gradeId = bookObject.optString("bgrade_id");
                            if(StringUtils.isNotEmpty(gradeId)){
                                book.setGradeId(Integer.parseInt(gradeId));
                            }

                            // The trial download URL decides both whether a trial is possible and,
                            // through its file name, where the zip is stored.
                            book.setDownloadUrl(bookObject.optString("bdownload_url_try"));

                            // Type 2 opens the video chapter list and type 1 lets an already
                            // unpacked book open directly; other types go straight to downloading.
                            String type = bookObject.optString("type");
                            if(StringUtils.isNotEmpty(type)){
                                book.setType(Integer.parseInt(type));
                            }
                            book.setSortIndex(-1);//特殊标记
                        }

                    } else {
                        GlobalToast.showMessage(context, "出问题了，重试一下");
                    }
                }
            });
        }

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.goods_activity_details);
    }

    @Override
    protected void bindClickListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        helpText.setOnClickListener(this);
        coverImage.setOnClickListener(this);

        // Links clicked inside the description are loaded in this same WebView by loading the URL
        // and returning true, instead of leaving for an external browser.
        WebViewClient wvClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        };
        webView.setWebViewClient(wvClient);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a registration that returns RESULT_OK gets the toast; the user still has to tap pay
        // again to start buying.
        if(requestCode == REQUEST_REGISTER && resultCode == RESULT_OK){
            GlobalToast.showMessage(context,"注册成功，可以购买了！");
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                // The WeChat API reference is dropped before leaving the page.
                wxApi = null;
                this.onBackPressed();
                break;
            case R.id.coverImage:
                if(goodsDetail != null){
                    // A trial is refused when the server said the course is bought or a payment
                    // succeeded on this page; otherwise an uninitialized app sends the user to
                    // register and an initialized one starts the trial.
                    if(goodsDetail.getTitle().equals("1") || purchased){
                        GlobalToast.showMessage(context, "请返回到我的课堂打开");
                    }else {
                        if(!MyApplication.isInitialized){
                            goToRegister();
                        }else {
                            handleBuyClick();
                        }
                    }
                }
                break;
            case R.id.head_right:
            case R.id.helpText:
                openFeedback();//帮助：反馈
                break;
            case R.id.payButton://购买
                // Network is checked before the registration state, so an offline user gets the
                // network toast even if not registered.
                if(NetworkUtils.isNetworkAvailable(context)){
                    if(MyApplication.isInitialized) {
                        showPayMethodDialog();
                    }else {
                        goToRegister();
                    }
                }else {
                    GlobalToast.showMessage(context, "请连接网络");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        displayOptions = null;
        goodsDetail = null;
        book = null;
        goodsId = null;
        context = null;
        downloadManager = null;
        downloadReceiver = null;
        // Drops any queued message, including a delayed MSG_OPEN_BOOK, so no reader is opened
        // after the page is gone.
        handler.removeCallbacksAndMessages(null);
        unregisterDownloadReceiver();
        unregisterWXPayReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page within 500 ms of a finished download discards the queued open-book
        // message, and download broadcasts are no longer received until onResume registers again.
        unregisterDownloadReceiver();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the one used in requestCameraPermission; only the first result, which is
        // CAMERA in that request, is checked before opening feedback.
        if (requestCode == 2){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FeedbackAPI.setUserNick(AppConfig.getInstance().getString("username"));
                FeedbackAPI.openFeedbackActivity();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The download receiver is registered on every resume, the WeChat pay receiver only once.
        // The download receiver is dropped again in onPause, but the WeChat pay receiver stays
        // registered until onDestroy. That lets a payment result broadcast still reach this page
        // while the WeChat app is in front.
        registerDownloadReceiver();
        registerWXPayReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "goodsID" key that readBookArgs reads back after a recreate.
        outState.putString("goodsID", goodsId);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update the views
     * directly.
     */
    public class WXPayRespReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // A missing "cmd" extra defaults to -2 and is treated as a failure; only 0 counts as
            // paid.
            final int errorCode = intent.getIntExtra("cmd", -2);
            if (errorCode == 0) {
                buyStatusText.setText("已购买");
                tryText.setVisibility(View.INVISIBLE);
                showPurchaseSuccess();
                purchased=true;
            } else {
                GlobalToast.showMessage(GoodsDetailActivity.this.context, "支付失败");
                purchased=false;
            }
        }
    }

    //下载更新的广播
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that carry a position of 0 or more are ignored; this page only handles
            // ones without a position, for which the default -1 applies.
            int cmd = intent.getIntExtra("cmd", 0);
            if (intent.getIntExtra("position", -1) >= 0) {
                return;
            }
            if (book == null) {
                return;
            }
            // Broadcast commands map to download tags: 2 becomes tag 2 with the percent kept in
            // unitId, 1 becomes tag 1, and 6 becomes tag 4 after pausing; for example percent 42
            // is shown as "下载中 42 %". Other commands are ignored.
            switch (cmd) {
                case 2://下载中
                    int percent = intent.getIntExtra("percent", 0);
                    book.setUnitId(percent);
                    book.setDownloadTag(2);
                    handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
                    break;
                case 1://下载完成
                    Log.info(tag, "下载完成");
                    book.setDownloadTag(1);
                    handler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                    break;
                case 6://下载失败
                    Log.error(tag, "下载失败");
                    // Pausing on failure and setting tag 4 means the next trial tap goes through
                    // setBookDownloading and starts the download again.
                    downloadManager.pauseDownload(book);
                    book.setDownloadTag(4);
                    handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                    break;
            }
        }
    }

    //注册下载监听广播
    private void registerDownloadReceiver() {
        // The receiver and filter are created lazily; unregisterDownloadReceiver nulls the
        // receiver, so each resume builds and registers a new one.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            downloadFilter = new IntentFilter();
            downloadFilter.addAction("com.downloadUpdate");
        }
        try {
            // The permission argument limits senders to apps holding that permission; an
            // IllegalArgumentException from registering is only printed.
            registerReceiver(downloadReceiver, downloadFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    //反注册下载监听广播
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Nulling the receiver even if unregistering failed makes the next register call start
        // fresh.
        downloadReceiver = null;
    }

    private void registerWXPayReceiver() {
        // After the first registration the receiver stays non-null until onDestroy, so later
        // resumes return here without registering it twice.
        if (wxPayReceiver == null) {
            wxPayReceiver = new WXPayRespReceiver();
            wxPayFilter = new IntentFilter();
            wxPayFilter.addAction(WXPAY_RESP_ACTION);
        } else {
            return;
        }

        try {
            registerReceiver(wxPayReceiver, wxPayFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterWXPayReceiver() {
        if (wxPayReceiver != null) {
            try {
                unregisterReceiver(wxPayReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        wxPayReceiver = null;
    }

    /**
     * Decides what a trial tap does: nothing without a trial book, the video list for type 2, the
     * reader for an unpacked type 1 book, and otherwise starts, pauses or resumes the download
     * depending on the book's download tag.
     */
    private void handleBuyClick() {
        if (book == null) {
            GlobalToast.showMessage(context, "很遗憾，无法试用");
            return;
        }
        // Set before every branch, so the book passed to any reader or player carries the flag.
        book.setFreeFlag("y");

        if(book.getType() == 2){//视频课程
            openVodChapter();
            return;
        }

        //下载之前先准备zip文件路径
        cleanZipDownload();
        if(book.getType() == 1 && BookUnitValidator.isUnitComplete(book.getVersion())){
            openBookReader();
            return;
        }

        if(!NetworkUtils.isNetworkAvailable(context)){
            GlobalToast.showMessage(context,"请连接网络");
            return;
        }

        if (StringUtils.isEmpty(book.getDownloadUrl())) {
            GlobalToast.showMessage(context, "很遗憾，无法试用");
            return;
        }
        // Taps toggle the download: tag 2 or 3 pauses and moves to tag 4, tag 4 restarts it as tag
        // 2, tag 1 does nothing, and any other tag such as 0 hands the book to prepareDownload.
        if (book.getDownloadTag() == 2 || book.getDownloadTag() == 3) {
            markDownloadPaused();
        } else if (book.getDownloadTag() == 4) {
            setBookDownloading();
        } else if(book.getDownloadTag() != 1) {
            downloadManager.prepareDownload(book);
        }
    }

    //设置zip文件的保存路径并创建目录
    private void cleanZipDownload(){
        if(book == null) return;
        // Only URLs containing ".zip", compared in lower case, get a local path; otherwise version
        // is left as it was.
        if (StringUtils.isNotEmpty(book.getDownloadUrl())
                && book.getDownloadUrl().toLowerCase().contains(".zip")) { //下载地址对应的文件夹
            // For a URL ending in "/files/u1.zip" the name is "u1.zip", and version becomes the
            // root path, the app separator and the book id joined as a folder, followed by
            // "u1.zip".
            String zipName = book.getDownloadUrl().substring(book.getDownloadUrl().lastIndexOf("/")+ 1);
            String path = StorageUtils.getRootPath() + File.separator + AppConstants.getSeparator() + book.getBookId();
            book.setVersion(path + File.separator + zipName);//这里的version存放zip文件路径
            FileUtils.createDirectory(path);//创建课本路径
        }
    }

    private void setBookDownloading() {
        if(book != null){
            // Tag 2 is set before starting, so a quick second tap is treated as downloading and
            // pauses it.
            book.setDownloadTag(2);
            downloadManager.startDownload(book);
            handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
        }
    }

    private void markDownloadPaused() {
        if(book != null){
            // Tag 4 is set before pausing, so the next tap resumes through setBookDownloading.
            book.setDownloadTag(4);
            downloadManager.pauseDownload(book);
            handler.sendEmptyMessage(MSG_DOWNLOAD_PAUSED);
        }
    }

    /**
     * Runs from a tap or from the delayed MSG_OPEN_BOOK message; subject 3 opens the English
     * reader, subject 8 the Chinese reader, and any other subject opens nothing.
     */
    public void openBookReader(){
        BookDownloadService.messageHandled = true;
        if(book.getSubjectId() == 3){ //英语
            openEnglishBook();
        }else if(book.getSubjectId() == 8){ //语文
            openYuWenBook();
        }
    }

    public void openEnglishBook() {
        if (book != null) {
            // The whole Book is passed as a serializable extra under "book", including the zip
            // path held in version.
            Intent intent = new Intent(context, EnglishActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", book);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public void openYuWenBook() {
        if (book != null) {
            Intent intent = new Intent(context, YuWenActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", book);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void openVodChapter(){
        // The book is passed under "book" just like the readers receive it.
        Intent intent = new Intent(context, VODChapterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //微信支付
    private void startWeChatPay(JSONObject object){
        // Offline or unregistered users get no payment request; unregistered ones are sent to
        // register first.
        if(!NetworkUtils.isNetworkAvailable(context)){
            return;
        }
        if(!MyApplication.isInitialized){
            goToRegister();
            return;
        }
        //优先使用应用保存的IWXAPI
        wxApi = MyApplication.getWxApi();

        // Falls back to a local API instance when the application has none.
        if(wxApi == null){
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        }

        try {
            // Every field is read with getString, so a missing key throws JSONException, which is
            // caught and printed, and no request is sent to WeChat.
            PayReq req = new PayReq();
            req.appId = object.getString("appid");
            req.partnerId = object.getString("partnerid");   // 微信支付商家号
            req.prepayId = object.getString("prepayid");// 预支付码
            req.nonceStr = object.getString("noncestr");// 随机字符串
            req.timeStamp = object.getString("timestamp");// 时间戳
            req.packageValue = object.getString("package");
            req.sign = object.getString("sign");// 签名

            req.extData = "app data"; // optional

            wxApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //支付宝支付
    private void startAliPay(final String orderInfo){
        if(!NetworkUtils.isNetworkAvailable(context)){
            return;
        }
        if(!MyApplication.isInitialized){
            goToRegister();
            return;
        }
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and its result is
        // handed back through the handler.
        Runnable payRunnable = () -> payWithAlipay(orderInfo);
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void payWithAlipay(String orderInfo) {
        PayTask alipay = new PayTask(GoodsDetailActivity.this);
        // The second argument asks the SDK to show its loading indicator while paying.
        Map<String, String> result = alipay.payV2(orderInfo, true);
        Log.info(tag, result.toString());

        // The result map travels in obj and is cast back to a map by the handler method.
        Message msg = new Message();
        msg.what = MSG_ALIPAY_RESULT;
        msg.obj = result;
        handler.sendMessage(msg);
    }


    private void openFeedback(){
        // Feedback opens at once only when storage read, storage write and camera are all granted;
        // otherwise the explanation dialog comes first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            FeedbackAPI.setUserNick(AppConfig.getInstance().getString("username"));
            FeedbackAPI.openFeedbackActivity();
        } else {
            showPermissionDialog();
        }
    }

    /**
     * Counts as success only when the status is "9000" and the result code is "200"; both outcomes
     * are only logged and the page does not change.
     */
    public void handleAliPayResult(Message msg) {
        @SuppressWarnings("unchecked")
        AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
        String resultStatus = authResult.getResultStatus();

        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
            Log.info(tag, "授权成功");
        } else {
            Log.info(tag, "支付宝验证失败");
        }
    }

    /**
     * Status "9000" marks the course as bought and shows the success dialog; any other status
     * shows "支付失败" and clears purchased.
     */
    public void handleWXPayResult(Message msg) {
        @SuppressWarnings("unchecked")
        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
        String resultStatus = payResult.getResultStatus();

        if (TextUtils.equals(resultStatus, "9000")) {
            buyStatusText.setText("已购买");
            tryText.setVisibility(View.INVISIBLE);
            showPurchaseSuccess();
            purchased=true;
        } else {
            GlobalToast.showMessage(GoodsDetailActivity.this.context, "支付失败");
            purchased=false;
        }
    }

    public void showDownloadProgress() {
        // Shows the percent the receiver stored in unitId.
        tryText.setText("下载中 " + book.getUnitId() + " %");
    }

    public void showDownloadFailed() {
        tryText.setText("下载失败");
    }

    public void showDownloadPaused() {
        tryText.setText("已暂停");
    }

    public void showDownloadComplete() {
        tryText.setText("下载完成");
        // The 500 ms delay leaves "下载完成" visible briefly before the reader opens.
        handler.sendEmptyMessageDelayed(MSG_OPEN_BOOK, 500);
    }

    //申请相机及存储权限前的说明弹窗
    private void showPermissionDialog() {
        // Explains the permissions before asking; "继续" starts the system request and "取消" only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("当您首次联系客服时，APP将向您请求【读写存储空间及相机的权限】。")
                .setPositiveButton("继续", (dialog, which) -> requestCameraPermission(dialog, which))
                .setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.fitDialogWidth(alertDialog);
    }

    //请求权限
    private void requestCameraPermission(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Request code 2 is the one onRequestPermissionsResult waits for.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    //购买成功弹窗
    private void showPurchaseSuccess() {
        // Nothing happens once the activity is destroyed; after that check the auto-fetch flag is
        // stored even if the dialog is later skipped because the page is finishing.
        if (ActivityUtils.isActivityDestroyed(this)) return;
        AppConfig.getInstance().put("needAutoGetUserBook", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(goodsDetail != null && StringUtils.isNotEmpty(goodsDetail.getCategory())){
            // For example an expiry_date of "1" gives "有效期为1年"; an empty value or a missing detail
            // falls back to the plain message.
            builder.setMessage("您已成功购买该课程，有效期为" + goodsDetail.getCategory() + "年。");
        }else {
            builder.setMessage("您已成功购买该课程");
        }
        builder.setTitle("温馨提示");
        builder.setNegativeButton("返回我的课堂", (dialog, which) -> returnToMyClass(dialog, which));

        // Showing a dialog on a finishing activity can fail, so it is skipped then, and any
        // exception from create or show is only printed.
        if (!isFinishing()) {
            try {
                AlertDialog alert = builder.create();
                alert.show();
                DialogUtils.fitDialogWidth(alert);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //选择支付宝支付
    private void chooseAlipay(DialogInterface dialog, int which) {
        dialog.dismiss();
        // payType is stored before the order request because onSuccess reads it back to pick the
        // payment path.
        payType = 2;
        requestPayOrder();
    }

    //选择微信支付
    private void chooseWeChat(DialogInterface dialog, int which) {
        dialog.dismiss();
        payType = 1;
        requestPayOrder();
    }

    //去注册
    private void goToRegister(){
        Intent intent = new Intent(context, RegisterActivity.class);
        // The result arrives in onActivityResult under REQUEST_REGISTER.
        startActivityForResult(intent,REQUEST_REGISTER);
    }

    //选择支付方式弹窗
    private void showPayMethodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请选择支付方式");
        // The positive button leads to Alipay and the negative one to WeChat.
        builder.setPositiveButton("支付宝支付", (dialog, which) -> chooseAlipay(dialog, which));
        builder.setNegativeButton("微信支付", (dialog, which) -> chooseWeChat(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.fitDialogWidth(alert);
    }

    //返回我的课堂
    private void returnToMyClass(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Result code 200 is returned with an intent naming GoodsStoreActivity before the page
        // closes.
        setResult(200, new Intent(GoodsDetailActivity.this, GoodsStoreActivity.class));
        this.onBackPressed();
    }

    //请求下单
    private void requestPayOrder() {
        // Offline taps create no order and show no message here; the pay button already checked
        // the network.
        if(NetworkUtils.isNetworkAvailable(context)){
            final String uid = AppConfig.getInstance().getString("uid");
            final String uname = AppConfig.getInstance().getString("username");
            RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            String url = getResources().getString(R.string.PAY_URL);

            // The goods id, user id, user name and pay type together form the order request.
            final PayOrderRequest request = new PayOrderRequest(url, params,  goodsId, uid, uname, payType);

            HttpHelper.get(request.execute(), tag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(Call response, Exception e) {
                    if(!response.isCanceled()){
                        GlobalToast.showMessage(context, "出问题了，重试一下");
                    }
                }

                @Override
                public void onSuccess(String response, Call rawResponse) {
                    JSONObject responseObject = request.parseResponse(response);
                    if(responseObject == null){
                        GlobalToast.showMessage(context, "出问题了，重试一下");
                        return;
                    }
                    // WeChat expects "content" to be an object of signed request fields and Alipay
                    // expects it as an order string; a missing or empty content silently starts
                    // nothing.
                    if(payType == 1){
                        //微信支付
                        JSONObject contentObject = responseObject.optJSONObject("content");
                        if(contentObject != null){
                            startWeChatPay(contentObject);
                        }
                    }else {
                        //支付宝支付
                        String contentString = responseObject.optString("content");
                        if(StringUtils.isNotEmpty(contentString)){
                            startAliPay(contentString);
                        }
                    }
                }
            });
        }
    }

}
