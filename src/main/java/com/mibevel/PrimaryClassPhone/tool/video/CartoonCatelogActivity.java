/*
 * Shows a catalogue of cartoon entries fetched from one of two server folders, which the Chinese
 * and English buttons switch between, and opens an unlocked entry in VideoListActivity. loadData
 * and each language click set baseUrl and call loadCatelog, whose background thread downloads and
 * parses catelog.xml. A generation counter lets only the newest load store its result in catelogs
 * and report through postMessage. CatelogHandler, on the thread that created the activity, fills
 * the list or leaves the screen on failure. The right header button and onResume offer WeChat
 * sharing of a promotion page.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.base.PreferenceUtil;
import com.util.ShareHelper;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.model.bean.Book;
import com.mibevel.PrimaryClassPhone.tool.huiben.BookListParser;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.view.TipDialogUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class CartoonCatelogActivity extends BaseActivity {

    private ImageView leftButton, rightButton;

    private ListView listView;

    /**
     * Written only inside the synchronized block, and only by the newest load; read by
     * showCatelogList.
     */
    private List<Book> catelogs;

    private String title;

    /**
     * Folder prefix for catelog.xml, for the videoURL passed to VideoListActivity and for
     * VideoListAdapter; the load thread reads it when it runs, not when loadCatelog is called.
     */
    private String baseUrl;

    private Button languageButton;

    private static final int MSG_REFRESH = 500;

    private static final int MSG_LOAD_FAILED = 101;

    private static final int MSG_LOAD_DONE = 109;

    private int catalogIndex;

    /**
     * Counts loadCatelog calls; guarded by the activity's monitor and compared by each load thread
     * to detect that a newer load has started.
     */
    private int loadGeneration;

    @Override
    protected void readExtras() {

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            title = bundle.getString("title");
        }

        catalogIndex = 0;
    }

    @Override
    protected void loadData() {

        // Shown so the header's right button can open showShareDialog; findViews has to have run
        // first.
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);

        // Starts in the Chinese folder, the same one the chineseButton branch selects.
        baseUrl = "http://d.learnhub.example/cartoon_c/";

        loadCatelog();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.cartoon_video_activity);
    }

    @Override
    protected void findViews() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        TextView titleText = (TextView) findViewById(R.id.head_title);
        listView = (ListView) findViewById(R.id.listView);
        titleText.setText(title);
        // languageButton is the chineseButton view; its left compound drawable marks which
        // language is active.
        languageButton = (Button) findViewById(R.id.chineseButton);
    }

    @Override
    protected void bindListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        languageButton.setOnClickListener(this);
        findViewById(R.id.englishButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Drawable drawable;
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                showShareDialog();
                break;
            case R.id.chineseButton:
                // setCompoundDrawables displays a drawable only once its bounds are set, so each
                // drawable gets bounds from its minimum size first.
                drawable = getResources().getDrawable(R.drawable.titlebar_btn_arrow_trans);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                Drawable rightDrawable = getResources().getDrawable(R.drawable.titlebar_btn_arrow);
                rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                // Chinese selected: the plain arrow goes on the left of languageButton.
                this.languageButton.setCompoundDrawables(rightDrawable, null, null, null); // 图片放回左边
                baseUrl = "http://d.learnhub.example/cartoon_c/";
                // Each switch starts another load thread and nothing cancels an earlier one.
                // catelogs only takes the result of the most recently started load.
                loadCatelog();
                break;
            case R.id.englishButton:
                drawable = getResources().getDrawable(R.drawable.titlebar_btn_arrow);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                Drawable rightDrawable2 = getResources().getDrawable(R.drawable.titlebar_btn_arrow_trans);
                rightDrawable2.setBounds(0, 0, rightDrawable2.getMinimumWidth(), rightDrawable2.getMinimumHeight());
                // English selected: the transparent arrow replaces it.
                this.languageButton.setCompoundDrawables(rightDrawable2, null, null, null);
                baseUrl = "http://d.learnhub.example/cartoon/";
                loadCatelog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The prompt appears on every resume while ShareHelper.canShare and the promotionUpdate
        // flag both hold; either button calls markShown before sharing.
        if(ShareHelper.canShare(context) && com.util.state.ECManager.getFlag(1, "promotionUpdate")){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("打开微信分享给好友，非常感谢您的参与！");
            builder.setTitle("分享活动");
            builder.setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    com.util.state.ECManager.markShown("promotionUpdate");
                    // Scene 1 comes from this button and 0 from the other; shareToWeChat puts the
                    // value in the request's scene field.
                    shareToWeChat(1);
                }
            });
            builder.setNegativeButton("好友", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    com.util.state.ECManager.markShown("promotionUpdate");
                    shareToWeChat(0);
                }
            });
            builder.create().show();
        }
    }

    /**
     * A weak reference drops messages for a collected activity; failure leaves the screen, and
     * load done or refresh redraws the list.
     */
    private static class CatelogHandler extends Handler {

        private final WeakReference<CartoonCatelogActivity> activity;

        public CatelogHandler(CartoonCatelogActivity activity) {

            this.activity = new WeakReference<CartoonCatelogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            System.out.println(msg);
            if (null != activity.get()) {
                switch (msg.what) {
                    case MSG_LOAD_FAILED:
                        activity.get().onBackPressed();
                        break;
                    case MSG_LOAD_DONE:
                        activity.get().showCatelogList();
                        break;
                    case MSG_REFRESH:
                        activity.get().showCatelogList();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Bound to the Looper of the thread constructing the activity, so list updates run there
     * rather than on the load thread.
     */
    private final Handler handler = new CatelogHandler(this);

    public void openBook(Book book) {
        if (null != book) {

            // A lock state of "0" shows a tip instead of opening; any other value opens
            // VideoListActivity.
            if (book.getLockState().equals("0")) {
                TipDialogUtil.show(context, R.drawable.tips_warning, "暂未开通，再等等吧！");
            }else {
                Intent intent = new Intent(context, VideoListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bookid", book.getId());
                bundle.putString("bookName", book.getName());
                // Uses baseUrl at the moment of the click, so the videos come from the currently
                // selected language folder.
                bundle.putString("videoURL", baseUrl); // 视频远程URL地址前面部分
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }
    }

    /**
     * load catelogs from server.
     */
    private void loadCatelog() {
        final int generation;
        synchronized (this) {
            // Incrementing under the lock gives each call a distinct number: the initial Chinese
            // load gets 1, and a later English click gets 2.
            generation = ++loadGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // With the English folder selected, this fetches cartoon/catelog.xml.
                    String catelogURL = baseUrl + "catelog.xml";
                    URL url = new URL(catelogURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5 * 1000);
                    urlConnection.setReadTimeout(5 * 1000);
                    urlConnection.setRequestMethod("GET"); // default is GET
                    // Any status other than 200 skips parsing and falls through to the failure
                    // message.
                    if (urlConnection.getResponseCode() == 200) {
                        InputStream inStream = urlConnection.getInputStream();
                        List<Book> result;
                        try {
                            result = BookListParser.parse(inStream);
                        } finally {
                            inStream.close();
                            // The stream and the connection are released here whether or not
                            // parsing throws.
                            urlConnection.disconnect();
                        }
                        synchronized (CartoonCatelogActivity.this) {
                            // Continuing the example, load 1 finishing after load 2 started sees 1
                            // != 2 and returns without touching catelogs or posting a message.
                            if (generation != loadGeneration) {
                                return;
                            }
                            catelogs = result;
                        }
                        // An empty list counts as a failure: only a non-empty list posts
                        // MSG_LOAD_DONE.
                        if (result.size() > 0) {
                            postMessage(MSG_LOAD_DONE);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after an exception, a non-200 response or an empty parsed list.
                postMessage(MSG_LOAD_FAILED);
            }
        }).start();
    }

    /**
     * send message to handler if activity not finish.
     */
    private void postMessage(int what) {
        // Once the activity is finishing, no message is sent, so a load that ends during shutdown
        // neither redraws nor calls onBackPressed.
        if (!isFinishing()) {
            Message message = new Message();
            message.what = what;
            handler.sendMessage(message);
        }
    }

    private void showCatelogList() {
        // The isFinishing check keeps a message queued just before finishing from setting a new
        // adapter.
        if (null != catelogs && !isFinishing()) {
            // The adapter also receives baseUrl and this activity.
            VideoListAdapter videoListAdapter = new VideoListAdapter(baseUrl,catelogs, this);
            listView.setAdapter(videoListAdapter);
        }
    }

    private void showShareDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("分享朋友圈并截图发送至客服微信13000000000即可半价优惠");
        builder.setTitle("推广有礼");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stores auto_share as true before sending the share request with scene 0.
                PreferenceUtil.getInstance().putValue("auto_share", Boolean.valueOf(true));
                shareToWeChat(0);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    // shared promotion to WeChat.
    private void shareToWeChat(int shareScene){

        // Without an API object or an installed WeChat app, the method does nothing and shows the
        // user nothing.
        if(null != MyApplication.getWxApi() && MyApplication.getWxApi().isWXAppInstalled()){

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "推荐给家长朋友们优质的小学同步课堂官方APP！青禾教育出品";
            msg.description = "青禾专注家校教育移动学习，全力打造优质在线小学教育。";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = shareScene;

            MyApplication.getWxApi().sendReq(req);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release catelogs.
        releaseCatelogs();
    }

    private void releaseCatelogs() {
        // Unregisters the activity from MyApplication, then nulls catelogs so that a late
        // showCatelogList draws nothing.
        MyApplication.getInstance().removeActivity(this);
        if (null != catelogs) {
            catelogs.clear();
        }
        catelogs = null;
    }
}
