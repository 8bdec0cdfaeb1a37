/*
 * Drives the bookshelf screen: a recommendation banner at the top, a list of the user's textbooks,
 * and two grids of study tools and audio-visual extras switched by three tabs. Startup runs
 * onActivityCreated, then checkCategory, an optional category request, refreshUserBooks, and
 * finally requestUserBooks or loadLocalBooks. The success, fallback and offline paths all end in
 * loadLocalBooks, which rebuilds the shared bookList from BookCache, BookDataManager and
 * BookDbManager and hands it to the adapter. Downloads go from downloadBook through a PptInfoTask
 * request and downloadUrlListener into DownloadController. Progress comes back through a broadcast
 * receiver that addresses bookList by index, and openBook routes a book by subject, edition and
 * start time to a reader, a test, a video course or a live room. Receivers and requests are tied
 * to onResume and onPause, and release() tears everything down from onDestroy.
 */
package com.mibevel.PrimaryClassPhone.bookself;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.base.BaseApplication;
import com.base.PreferenceUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.DownloadController;
import com.mibevel.PrimaryClassPhone.book.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.book.english.EnglishActivity;
import com.mibevel.PrimaryClassPhone.book.yuwen.YuWenActivity;
import com.mibevel.PrimaryClassPhone.bookself.adapter.BookAdapter;
import com.mibevel.PrimaryClassPhone.bookself.adapter.ToolAdapter;
import com.mibevel.PrimaryClassPhone.bookself.adapter.RecommendPagerAdapter;
import com.mibevel.PrimaryClassPhone.bookself.request.PptInfoTask;
import com.mibevel.PrimaryClassPhone.bookself.request.RecommendTask;
import com.mibevel.PrimaryClassPhone.bookself.request.UserBookTask;
import com.mibevel.PrimaryClassPhone.goods.GoodsDetailActivity;
import com.mibevel.PrimaryClassPhone.goods.GoodsStoreActivity;
import com.mibevel.PrimaryClassPhone.login.LoginActivity;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.main.request.CategoryTask;
import com.mibevel.PrimaryClassPhone.main.ui.MainActivity;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;
import com.mibevel.PrimaryClassPhone.model.book.BookCache;
import com.mibevel.PrimaryClassPhone.model.book.BookDbManager;
import com.mibevel.PrimaryClassPhone.data.category.EditionSource;
import com.mibevel.PrimaryClassPhone.model.recommend.RecommendItem;
import com.mibevel.PrimaryClassPhone.model.room.Room;
import com.mibevel.PrimaryClassPhone.model.user.BookDataManager;
import com.mibevel.PrimaryClassPhone.room.request.RoomInfoRequest;
import com.mibevel.PrimaryClassPhone.room.ui.RoomActivity;
import com.mibevel.PrimaryClassPhone.room.ui.RoomWebViewActivity;
import com.mibevel.PrimaryClassPhone.test.ui.TestChapterActivity;
import com.mibevel.PrimaryClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.mibevel.PrimaryClassPhone.tool.ebook.EBookActivity;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.mibevel.PrimaryClassPhone.tool.huiben.HuibenCatelogActivity;
import com.mibevel.PrimaryClassPhone.tool.huiben.HuibenMomoActivity;
import com.mibevel.PrimaryClassPhone.tool.tingxie.TingxieEditionActivity;
import com.mibevel.PrimaryClassPhone.tool.video.CartoonCatelogActivity;
import com.mibevel.PrimaryClassPhone.tool.video.VideoCatelogActivity;
import com.mibevel.PrimaryClassPhone.tool.selnonex.ui.SelnonexListActivity;
import com.mibevel.PrimaryClassPhone.user.UserNickAvatarActivity;
import com.mibevel.PrimaryClassPhone.user.WeiDianActivity;
import com.mibevel.PrimaryClassPhone.vod.VODChapterActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.util.ActivityUtil;
import com.util.BitmapUtils;
import com.util.DateUtil;
import com.util.FileUtil;
import com.util.NetworkUtil;
import com.util.StorageUtil;
import com.util.StringUtil;
import com.util.TimeUtil;
import com.util.cache.ECManager;
import com.util.log.Logger;
import com.view.LoadingDialog;
import com.view.TipDialogUtil;
import com.view.xlist.XListView;

import app.book.Book;
import app.db2.Edition;
import data.UserDao;
import data.UserProfile;
import data.UserStudyHistoryDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class BookShelfFragment extends Fragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Inflated only on the first onCreateView call and kept, so later calls return the same view
     * tree with its listeners and adapters still attached.
     */
    private View rootView;
    private ImageView leftHeadImage, rightHeadImage;

    private TextView titleText;
    private ViewGroup recommendLayout, dotContainer, bookContainer;

    private ViewPager recommendPager;
    private ImageView[] bannerDots;
    private LayoutInflater inflater;
    /**
     * bannerCount is the number of banner pages built by showRecommend. currentBannerIndex is the
     * page whose dot is highlighted; selectBannerDot keeps it current, and the auto-scroll message
     * reads it to pick the next page.
     */
    private int bannerCount, currentBannerIndex;

    private TextView toolTab, courseTab, audioTab;

    private GridView toolGrid, audioGrid;

    private XListView bookListView;
    private ProgressBar loadingBar;
    private Button retryButton;
    /**
     * Performs the actual transfers started from downloadUrlListener and resumeDownload; release()
     * cancels every transfer, releases it and drops the reference.
     */
    private DownloadController downloadManager;
    private BookAdapter bookAdapter;
    /**
     * The one list shown by bookAdapter. loadLocalBooks clears and refills it in place.
     * DownloadReceiver, pauseDownload and resumeDownload look books up by their index in it, so an
     * entry's position is what download broadcasts and Book.getPosition() are matched against.
     */
    private List<Book> bookList;

    private BookDbManager bookDbManager;
    private BookDataManager bookDataManager;
    private BookCache bookCache;
    private MainActivity mainActivity;
    /**
     * pendingBook is the book whose download-URL request is in flight, read back by
     * downloadUrlListener. selectedBook is the book last passed to openBook (or the first user
     * book in loadLocalBooks); openYuWen, openEnglish, openRoom and requestLiveInfo act on it.
     */
    private Book pendingBook, selectedBook;
    private Handler handler;
    private Context context;
    private IntentFilter downloadFilter;
    private DownloadReceiver downloadReceiver;
    private EditionUpdateReceiver editionReceiver;
    private IntentFilter editionFilter;
    private List<View> recommendViews;
    private EditionSource editionPicker;
    private LoadingDialog loadingDialog;
    /**
     * recommendRunning lets the auto-scroll message schedule its next step. recommendShown records
     * that banner pages were built, and it gates both the scroll and its restart in onResume.
     */
    private boolean recommendRunning = false, recommendShown = false;
    private List<Edition> editionItems;

    /**
     * Index picked in the edition dialog's single-choice list; -1 means nothing is picked yet, and
     * the confirm button then leaves the dialog open.
     */
    private int selectedEditionIndex = -1;
    /**
     * Set from the live room response or from the first user book in loadLocalBooks; used in the
     * live notice text and in shareLive.
     */
    private String liveTitle;
    /**
     * Room data from the last liveInfoListener response; openRoom and the preview button need it
     * to be non-null.
     */
    private Room liveInfo;

    /**
     * toolIcons and toolNames are parallel arrays. showToolTab pairs them by index, and the tool
     * grid's click switch maps the same indexes to screens, so reordering one array means
     * reordering the other and the switch cases too.
     */
    private int[] toolIcons = {R.drawable.pingyin, R.drawable.chinese_cidian,
            R.drawable.tingxie, R.drawable.selnonex, R.drawable.abc,
            R.drawable.math};
    private String[] toolNames = {"汉语拼音", "汉语辞典", "听写助手", "作文大全",
            "英文字母", "数学公式"};
    private List<Map<String, Object>> toolItems;
    private ToolAdapter toolAdapter;

    /**
     * audioIcons and audioNames are parallel arrays of seven entries. showAudioTab pairs them by
     * index, and the audio grid's click switch uses the same positions.
     */
    private int[] audioIcons = {R.drawable.huiben, R.drawable.momo,
            R.drawable.ebook_guoxue, R.drawable.ebook_song,
            R.drawable.english_video, R.drawable.cartoon_video,
            R.drawable.weidian};
    private String[] audioNames = {"绘读绘写", "陌陌童年", "国学经典", "儿歌诗词", "英语启蒙",
            "少儿动画", "家校微店"};
    private List<Map<String, Object>> audioItems;
    private ToolAdapter audioAdapter;

    /**
     * Each request object is kept so release() can cancel it; issuing a new request of the same
     * kind replaces the reference.
     */
    private CategoryTask categoryTask = null;
    private RecommendTask recommendTask = null;
    private RoomInfoRequest liveTask = null;
    private UserBookTask userBookTask = null;
    private PptInfoTask bookDownloadTask = null;
    private UserBookTask userBookRefreshTask = null;

    /**
     * After a successful category fetch, records "category_update" with ECManager, stores edition
     * "1" as the user's edition when none is stored, and then loads the user's books.
     */
    private Response.Listener<Object> categoryListener = new Response.Listener<Object>() {

        @Override
        public void onResponse(Object response) {
            ECManager.markUpdated("category_update");
            if (StringUtil.isEmpty(PreferenceUtil.getInstance().getString(
                    "userEditionID"))) {
                PreferenceUtil.getInstance().putString("userEditionID", "1");
            }
            refreshUserBooks();
        }

    };
    /**
     * The failure path does the same defaulting and book load but records no update, so a failed
     * category fetch still leads on to a filled bookshelf.
     */
    private Response.ErrorListener categoryErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (StringUtil.isEmpty(PreferenceUtil.getInstance().getString(
                    "userEditionID"))) {
                PreferenceUtil.getInstance().putString("userEditionID", "1");
            }
            refreshUserBooks();
        }
    };
    /**
     * A null list hides the banner area. A non-null list, even an empty one, marks "get_recommend"
     * updated and shows the area; showRecommend builds pages only when the list has items.
     */
    private Response.Listener<List<RecommendItem>> recommendListener = new Response.Listener<List<RecommendItem>>() {

        @Override
        public void onResponse(List<RecommendItem> recommendItems) {
            if (recommendItems != null) {
                ECManager.markUpdated("get_recommend");
                recommendLayout.setVisibility(View.VISIBLE);
                showRecommend(recommendItems);
            } else {
                recommendLayout.setVisibility(View.GONE);
            }
        }
    };
    private Response.ErrorListener recommendErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            recommendLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Handles the server's answer for pendingBook. A usable URL either finds the book already
     * unpacked on disk or records the download and starts the transfer. An empty URL, a status
     * other than 1, or a null response each end with a tip.
     */
    private Response.Listener<JSONObject> downloadUrlListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                // Only downloadStatus 1 goes on. Any other value, including a missing field (which
                // optInt reads as 0), shows a not-yet-available tip.
                if (response.optInt("downloadStatus") == 1) {
                    String url = response.optString("downloadURL");
                    if (StringUtil.isNotEmpty(url)) {
                        if (pendingBook != null) {
                            Logger.info(TAG, "下载地址：" + url);
                            pendingBook.setDownloadUrl(url);
                            // prepareBookDirectory must run before checkDownloaded, because it
                            // sets the file type and the local path that checkDownloaded inspects.
                            prepareBookDirectory(pendingBook);
                            // If the unpacked content is already on disk, the transfer is skipped.
                            // checkDownloaded has already recorded it as finished, so the book is
                            // only marked state 1 and redrawn.
                            if (checkDownloaded(pendingBook)) {
                                pendingBook.setDownloadState(1);
                                refreshBookList();
                                TipDialogUtil
                                        .show(context, R.drawable.tips_smile, "已下载");
                                return;
                            }
                            // The download is recorded under the current uid before the transfer
                            // starts, so the state lookups in loadLocalBooks find it by book id.
                            bookDbManager.saveDownload(pendingBook.getBookId(),
                                    PreferenceUtil.getInstance().getString("uid"),
                                    pendingBook.getFileType(), url);
                            downloadManager.startDownload(pendingBook);
                        } else {
                            pendingBook = null;
                            TipDialogUtil
                                    .show(context, R.drawable.tips_error, "下载失败");
                        }
                    } else {
                        TipDialogUtil.show(context, R.drawable.tips_warning,
                                "正在制作中");
                    }
                } else {
                    TipDialogUtil.show(context, R.drawable.tips_warning, "暂未开通");
                }
            } else {
                pendingBook = null;
                TipDialogUtil.show(context, R.drawable.tips_error, "下载失败");
            }
        }
    };
    private Response.ErrorListener downloadErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            pendingBook = null;
            TipDialogUtil.show(context, R.drawable.tips_error, "下载课本失败，请重试");
        }
    };
    private Response.Listener<Room> liveInfoListener = new Response.Listener<Room>() {

        @Override
        public void onResponse(Room roomInfo) {
            // Stored even when null, so openRoom stays blocked after a response with no room.
            liveInfo = roomInfo;
            if (liveInfo != null && StringUtil.isNotEmpty(liveInfo.getCountdown())) {
                // The cast binds to the parsed float before the division, so the value is
                // truncated and then integer-divided by 60. For example, "1830.5" gives 1830 / 60
                // = 30, and "-90" gives -1 because Java division truncates toward zero.
                int minutes = (int) Float.parseFloat(liveInfo.getCountdown()) / 60;
                liveTitle = liveInfo.getTitle();
                // At -81 and below the session counts as over, and the ended dialog points to past
                // issues; every other value goes to handleLiveTime.
                if (minutes < -80) {
                    showLiveEndedDialog("本期已结束。时间：每周六晚7点。");
                } else {
                    handleLiveTime(minutes);
                }
            } else {
                TipDialogUtil.show(context, R.drawable.tips_warning, "直播讲座暂未开通");
            }
        }
    };
    /**
     * Applies the user-book response. The "code" field picks the branch: "200" replaces the cached
     * and stored books and redraws from local data, "1" shows a tip and schedules an app exit, and
     * any other code shows the server's "msg" text.
     */
    private Response.Listener<Map<String, Object>> userBookListener = new Response.Listener<Map<String, Object>>() {
        @Override
        public void onResponse(Map<String, Object> response) {
            if (response != null) {
                switch ((String) response.get("code")) {
                    case "200":
                        ECManager.markUpdated("user_book_update");
                        String userID = PreferenceUtil
                                .getInstance().getString("uid");
                        // For a signed-in uid, the stored book ids are rebuilt from this response:
                        // all of them are cleared first, then only books flagged "n" with a
                        // non-empty id are added back.
                        if (!userID.equals("")) {
                            bookDataManager.clearBooks(userID);
                        }
                        // The cache is emptied before every returned book is added, whatever its
                        // flag, so the cache mirrors the latest response exactly.
                        bookCache.clear();

                        List<Book> books = (List<Book>) response
                                .get("books");
                        if (books != null) {
                            for (Book b : books) {
                                bookCache.add(b);
                                if (!b.getBookId().equals("")
                                        && !userID.equals("") && b.getFlag().equals("n")) {
                                    bookDataManager.addBook(userID, b.getBookId());
                                }
                            }
                        }
                        loadLocalBooks();
                        break;
                    case "1":
                        // Shows a 5-second tip, opens the app's store page when some activity can
                        // handle it, and schedules MSG_CHECK_EDITION, whose handler calls
                        // MyApplication.exitApp() 8 seconds later.
                        TipDialogUtil.showForDuration(context, R.drawable.tips_error,
                                "请安装正版软件", 5000);
                        if (NetworkUtil.isConnected(context)) {
                            Uri uri = Uri
                                    .parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            if (intent.resolveActivity(context
                                    .getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                        handler.sendEmptyMessageDelayed(MSG_CHECK_EDITION, 8000);
                        break;
                    default:
                        TipDialogUtil.show(context, R.drawable.tips_error,
                                (String) response.get("msg"));
                        break;
                }
            } else {
                Logger.error(TAG, "获取用户课本数据失败");
                loadLocalBooks();
            }
            // Ends the pull-to-refresh animation for every response, whichever branch ran above.
            bookListView.stopRefresh();
        }

    };
    /**
     * On a network error, stops the refresh animation and falls back to the books already held
     * locally.
     */
    private Response.ErrorListener userBookErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error(TAG, "获取用户课本数据失败");
            bookListView.stopRefresh();
            loadLocalBooks();
        }
    };
    //fragment标签
    public static final String TAG = "BookShelfFragment";
    /**
     * Message codes for the fragment's Handler. MSG_REFRESH_BOOKS is also handed to
     * XListView.setRefreshListener along with the refresh callback.
     */
    public static final int MSG_REFRESH_BOOKS = 500, MSG_AUTO_SCROLL_BANNER = 501, MSG_RELOAD_COURSES = 502;
    /**
     * Sent only by the "1" branch of userBookListener; its handler exits the app.
     */
    private static final int MSG_CHECK_EDITION = 2;
    /**
     * Request code for the nickname/avatar screen; onActivityResult answers it with
     * requestLiveInfo.
     */
    private static final int REQUEST_NICK_AVATAR = 103;

    //新建一个书架Fragment
    public static BookShelfFragment newInstance() {
        BookShelfFragment fragment = new BookShelfFragment();

        return fragment;
    }

    /**
     * Must run before anything that uses context. It takes the hosting MainActivity, which also
     * serves as the Context for dialogs, receivers and requests, and it creates fresh data
     * managers and an empty bookList.
     */
    private void initData() {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        context = mainActivity;
        bookDbManager = new BookDbManager();
        bookList = new ArrayList<Book>();
        downloadManager = new DownloadController(context);
        bookDataManager = new BookDataManager();
        bookCache = new BookCache();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All view lookup and one-time setup belongs inside this null check, because later calls
        // return the cached tree untouched.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.bookshelf_activity_main, null);

            leftHeadImage = (ImageView) rootView.findViewById(R.id.head_left);
            rightHeadImage = (ImageView) rootView.findViewById(R.id.head_right);
            titleText = (TextView) rootView.findViewById(R.id.head_title);

            recommendLayout = (ViewGroup) rootView
                    .findViewById(R.id.topControlView);
            recommendPager = (ViewPager) rootView.findViewById(R.id.viewPaper);
            dotContainer = (ViewGroup) rootView
                    .findViewById(R.id.dotViewGroup);

            bookContainer = (ViewGroup) rootView.findViewById(R.id.bookView);
            toolTab = (TextView) rootView.findViewById(R.id.toolText);
            courseTab = (TextView) rootView.findViewById(R.id.courseText);
            audioTab = (TextView) rootView.findViewById(R.id.audioText);

            toolGrid = (GridView) rootView.findViewById(R.id.toolGridView);
            audioGrid = (GridView) rootView
                    .findViewById(R.id.audioGridView);


            bookListView = (XListView) rootView.findViewById(R.id.listView);
            loadingBar = (ProgressBar) rootView
                    .findViewById(R.id.listViewProgressBar);
            retryButton = (Button) rootView.findViewById(R.id.retryButton);
            // Pull-to-refresh is on and load-more is off; initListeners sets the refresh callback.
            bookListView.setPullRefreshEnable(true);
            bookListView.setPullLoadEnable(false);

            titleText.setText("我的课堂");
            rightHeadImage.setVisibility(View.VISIBLE);
            rightHeadImage.setImageResource(R.drawable.title_btn_goods);
            leftHeadImage.setImageResource(R.drawable.room_pupil);

            retryButton.setVisibility(View.GONE);
            audioTab.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Picks the avatar source in order: a placeholder when no user is signed in, then a local PNG
     * named after the stored username, then an image of the same name fetched over the network and
     * cropped to a circle.
     */
    private void showAvatar() {
        if (!MyApplication.isInitialized) {
            leftHeadImage.setImageResource(R.drawable.room_pupil);
        } else {
            String localImagePath = StorageUtil.getStoragePath() + File.separator
                    + "mibevel/image" + File.separator
                    + PreferenceUtil.getInstance().getString("username")
                    + ".png";
            File localImageFile = new File(localImagePath);
            if (localImageFile.exists()) {
                leftHeadImage.setImageBitmap(BitmapUtils.decodeFile(
                        localImagePath, 0));
            } else {
                String imageNetPath = "http://img.shelfapp.example/face/"
                        + PreferenceUtil.getInstance().getString("username")
                        + ".png";
                if (StringUtil.isNotEmpty(imageNetPath)) {
                    // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, and the
                    // image is scaled exactly to the view. The round crop is applied only to the
                    // network image, not to the local file.
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.bitmapConfig(Bitmap.Config.RGB_565);
                    builder.cacheInMemory(true);
                    builder.imageScaleType(ImageScaleType.EXACTLY);
                    DisplayImageOptions options = builder.build();
                    ImageLoader.getInstance().displayImage(imageNetPath,
                            leftHeadImage, options,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                              View view, Bitmap loadedImage) {
                                    leftHeadImage.setImageBitmap(BitmapUtils
                                            .toRoundBitmap(loadedImage));

                                }
                            });
                } else {
                    leftHeadImage.setImageResource(R.drawable.room_pupil);
                }
            }
        }
    }

    /**
     * The order matters. initData sets context for every later step, initHandler must create the
     * handler before showRecommend or refreshBookList post to it, and initListeners needs the
     * views from onCreateView. checkCategory then starts the book-loading chain.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initData();
        initHandler();
        initListeners();
        initRecommend();
        checkCategory();
        showAvatar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_NICK_AVATAR:
                requestLiveInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches categories when online and the "category_update" marker is due. Otherwise it loads
     * books straight away if an edition is stored. With no edition it requests categories anyway,
     * even offline, and the error listener then supplies edition "1".
     */
    private void checkCategory() {
        if (NetworkUtil.isConnected(context)
                && ECManager.needUpdate(1, "category_update")) {
            requestCategory();
        } else {
            if (StringUtil.isNotEmpty(PreferenceUtil.getInstance().getString(
                    "userEditionID"))) {
                refreshUserBooks();
            } else {
                requestCategory();
            }
        }
    }

    private void requestCategory() {
        // Each request gets its own queue from MyApplication.newRequestQueue, named by a random
        // long. It is added under TAG, so cancelPendingRequests(TAG) in onPause and release can
        // drop it.
        com.android.volley.RequestQueue mQueue = MyApplication.newRequestQueue(String
                .valueOf(new Random().nextLong()));
        categoryTask = new CategoryTask(mQueue, categoryErrorListener,
                categoryListener);
        BaseApplication.getInstance().addToRequestQueue(categoryTask, TAG);
    }

    private void initListeners() {
        leftHeadImage.setOnClickListener(this);
        rightHeadImage.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        recommendPager.addOnPageChangeListener(this);

        courseTab.setOnClickListener(this);
        toolTab.setOnClickListener(this);
        audioTab.setOnClickListener(this);

        // Pull-to-refresh is refused while DownloadQueue holds any book, because a refresh
        // rebuilds bookList and the download broadcasts address it by index.
        bookListView.setRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (DownloadQueue.getQueue().size() > 0) {
                    bookListView.stopRefresh();
                } else {
                    requestUserBooks(0);
                }
            }

            @Override
            public void onLoadMore() {
            }
        }, MSG_REFRESH_BOOKS);

        // Every tool needs a connection. Positions 0, 4 and 5 open a web page in H5Activity with a
        // title and URL, and positions 1 to 3 open native screens; positions follow the order of
        // toolNames.
        toolGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!NetworkUtil.isConnected(context)) {
                    TipDialogUtil.show(context, R.drawable.tips_warning,
                            "请连接网络");
                } else {
                    Intent intent;
                    switch (position) {
                        case 0:
                            intent = new Intent(context, H5Activity.class);
                            Bundle bundle11 = new Bundle();
                            bundle11.putString("title", "汉语拼音");
                            bundle11.putString("url",
                                    "http://wap.shelfapp.example/phonetic");
                            intent.putExtras(bundle11);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(context,
                                    ChineseCidianActivity.class);
                            startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(context,
                                    TingxieEditionActivity.class);
                            startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent(context,
                                    SelnonexListActivity.class);
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent(context, H5Activity.class);
                            Bundle bundle12 = new Bundle();
                            bundle12.putString("title", "英文字母");
                            bundle12.putString("url",
                                    "http://wap.shelfapp.example/phonetic_abc");
                            intent.putExtras(bundle12);
                            startActivity(intent);
                            break;
                        case 5:
                            intent = new Intent(context, H5Activity.class);
                            Bundle bundle13 = new Bundle();
                            bundle13.putString("title", "数学公式");
                            bundle13.putString("url",
                                    "http://wap.shelfapp.example/math");
                            intent.putExtras(bundle13);
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
        // Positions follow audioNames. Items 0 and 2 reuse HuibenCatelogActivity with different
        // catalog file names, 1 passes a fixed book id, 3 passes a directory key to EBookActivity,
        // 4 passes a video base URL, and 6 opens WeiDianActivity with no extras.
        audioGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!NetworkUtil.isConnected(context)) {
                    TipDialogUtil.show(context, R.drawable.tips_warning,
                            "请连接网络");
                } else {
                    Intent intent;
                    switch (position) {
                        case 0:
                            intent = new Intent(context,
                                    HuibenCatelogActivity.class);
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("fileName", "huiben/catelog.xml");
                            bundle2.putString("title", "绘读绘写");
                            intent.putExtras(bundle2);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(context,
                                    HuibenMomoActivity.class);
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("huibenName", "陌陌童年");
                            bundle3.putString("bookid", "momo");
                            intent.putExtras(bundle3);
                            startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(context,
                                    HuibenCatelogActivity.class);
                            Bundle bundle4 = new Bundle();
                            bundle4.putString("fileName", "guoxue/catelog.xml");
                            bundle4.putString("title", "国学传统");
                            intent.putExtras(bundle4);
                            startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent(context,
                                    EBookActivity.class);
                            Bundle bundle5 = new Bundle();
                            bundle5.putString("title", "儿歌诗词");
                            bundle5.putString("mulu", "rhyme");
                            intent.putExtras(bundle5);
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent(context,
                                    VideoCatelogActivity.class);
                            Bundle bundle6 = new Bundle();
                            bundle6.putString("videoURL",
                                    "http://d.shelfapp.example/video/");
                            bundle6.putString("title", "英语启蒙");
                            intent.putExtras(bundle6);
                            startActivity(intent);
                            break;
                        case 5:
                            intent = new Intent(context,
                                    CartoonCatelogActivity.class);
                            Bundle bundle7 = new Bundle();
                            bundle7.putString("title", "少儿动画");
                            intent.putExtras(bundle7);
                            startActivity(intent);
                            break;
                        case 6:
                            intent = new Intent(context,
                                    WeiDianActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Banners are requested only on Wi-Fi and only when MyApplication.hideRecommend is false; in
     * every other case the area is hidden.
     */
    private void initRecommend() {
        if (MyApplication.hideRecommend) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            if (NetworkUtil.isWifi(context)) {
                recommendLayout.setVisibility(View.VISIBLE);
                requestRecommend();
            } else {
                recommendLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores positions outside 0..bannerCount-1 and repeat selections. Otherwise it moves the
     * selected image from the old dot to the new one: going from page 0 to page 2 resets dot 0 and
     * highlights dot 2.
     */
    private void selectBannerDot(int position) {
        if (position >= 0 && position <= (bannerCount - 1)) {
            if (currentBannerIndex != position) {
                bannerDots[currentBannerIndex]
                        .setImageResource(R.drawable.bookself_banner_normal);
                bannerDots[position]
                        .setImageResource(R.drawable.bookself_banner_selected);
                currentBannerIndex = position;
            }
        }
    }

    /**
     * Sets MyApplication.isInitialized from the most recently stored user; no user, or an empty
     * uid, means not signed in. The avatar is redrawn to match, then books come from the server on
     * any connection except 2G, and from local storage otherwise.
     */
    private void refreshUserBooks() {
        UserProfile user = UserDao.findLatestUser();
        if (user == null || user.getUid().equals("")) {
            MyApplication.isInitialized = false;
        } else {
            user.setNickname(PreferenceUtil.getInstance().getString("nickname"));
            MyApplication.isInitialized = true;
        }
        showAvatar();
        if (NetworkUtil.isConnected(context)
                && !NetworkUtil.is2G(context)) {
            requestUserBooks(0);
        } else {
            loadLocalBooks();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                requestUserBooks(0);
                break;
            case R.id.head_left:
                // A tap on the left avatar sends a signed-in user who has no nickname to the
                // nickname/avatar screen, at most once per "nickUpdate" period, marking the period
                // first. Any other tap enables and toggles the sliding menu.
                String nickName = PreferenceUtil.getInstance()
                        .getString("nickname");
                if (MyApplication.isInitialized
                        && StringUtil.isEmpty(nickName)
                        && ECManager.needUpdate(1, "nickUpdate")) {
                    ECManager.markUpdated("nickUpdate");
                    Intent intent = new Intent(context,
                            UserNickAvatarActivity.class);
                    startActivity(intent);
                } else {
                    mainActivity.getSlidingMenu().setSlidingEnabled(true);
                    mainActivity.toggle();
                }
                break;
            case R.id.head_right:
                openGoodsStore();
                break;
            case R.id.retryButton:
                requestUserBooks(0);
                break;
            case R.id.courseText:
                showCourseTab();
                break;
            case R.id.toolText:
                showToolTab();
                break;
            case R.id.audioText:
                showAudioTab();
                break;
        }
    }

    /**
     * Each tab method shows its own panel, hides the other two, and repaints all three tab labels.
     * setBounds is needed because setCompoundDrawables draws each drawable at its bounds, and
     * those start empty.
     */
    private void showCourseTab() {
        titleText.setText("我的课堂");
        bookContainer.setVisibility(View.VISIBLE);
        toolGrid.setVisibility(View.GONE);
        audioGrid.setVisibility(View.GONE);

        Drawable drawable3 = getResources().getDrawable(
                R.drawable.tab_course_selected);
        drawable3.setBounds(0, 0, drawable3.getMinimumWidth(),
                drawable3.getMinimumHeight());
        courseTab.setCompoundDrawables(null, drawable3, null, null);
        courseTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_selected));

        Drawable drawable1 = getResources().getDrawable(
                R.drawable.tab_tool_normal);
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
                drawable1.getMinimumHeight());
        toolTab.setCompoundDrawables(null, drawable1, null, null);
        toolTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_unselected));

        Drawable drawable2 = getResources().getDrawable(
                R.drawable.tab_audio_normal);
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
                drawable2.getMinimumHeight());
        audioTab.setCompoundDrawables(null, drawable2, null, null);
        audioTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_unselected));
    }

    private void showToolTab() {
        titleText.setText("学习工具");
        bookContainer.setVisibility(View.GONE);
        toolGrid.setVisibility(View.VISIBLE);
        audioGrid.setVisibility(View.GONE);

        Drawable drawable1 = getResources().getDrawable(
                R.drawable.tab_tool_selected);
        drawable1
                .setBounds(0, 0, drawable1.getMinimumWidth(), drawable1
                        .getMinimumHeight());
        toolTab.setCompoundDrawables(null, drawable1, null, null);
        toolTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_selected));

        Drawable drawable2 = getResources().getDrawable(
                R.drawable.tab_course_normal);
        drawable2
                .setBounds(0, 0, drawable2.getMinimumWidth(), drawable2
                        .getMinimumHeight());
        courseTab.setCompoundDrawables(null, drawable2, null, null);
        courseTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_unselected));

        Drawable drawable3 = getResources().getDrawable(
                R.drawable.tab_audio_normal);
        drawable3
                .setBounds(0, 0, drawable3.getMinimumWidth(), drawable3
                        .getMinimumHeight());
        audioTab.setCompoundDrawables(null, drawable3, null, null);
        audioTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_unselected));

        // The grid items and the adapter are built only on the first visit; later visits just
        // switch visibility and tab styling.
        if (toolItems == null) {
            toolItems = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < toolIcons.length; i++) {
                Map<String, Object> map = new HashMap<>();
                // Each item map carries a drawable id under "image" and a label under "name".
                map.put("image", toolIcons[i]);
                map.put("name", toolNames[i]);
                toolItems.add(map);
            }
        }
        if (toolItems.size() > 0 && toolAdapter == null) {
            toolAdapter = new ToolAdapter(
                    this.mainActivity, toolItems);
            toolGrid.setAdapter(toolAdapter);
        }
    }

    /**
     * Mirrors showToolTab for the audio grid: shows its panel, restyles the tabs, and builds the
     * items and adapter once.
     */
    private void showAudioTab() {
        titleText.setText("课外视听");
        bookContainer.setVisibility(View.GONE);
        audioGrid.setVisibility(View.VISIBLE);
        toolGrid.setVisibility(View.GONE);

        Drawable drawable3 = getResources().getDrawable(
                R.drawable.tab_audio_selected);
        drawable3
                .setBounds(0, 0, drawable3.getMinimumWidth(), drawable3
                        .getMinimumHeight());
        audioTab.setCompoundDrawables(null, drawable3, null, null);
        audioTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_selected));

        Drawable drawable2 = getResources().getDrawable(
                R.drawable.tab_course_normal);
        drawable2
                .setBounds(0, 0, drawable2.getMinimumWidth(), drawable2
                        .getMinimumHeight());
        courseTab.setCompoundDrawables(null, drawable2, null, null);
        courseTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_unselected));

        Drawable drawable1 = getResources().getDrawable(
                R.drawable.tab_tool_normal);
        drawable1
                .setBounds(0, 0, drawable1.getMinimumWidth(), drawable1
                        .getMinimumHeight());
        toolTab.setCompoundDrawables(null, drawable1, null, null);
        toolTab.setTextColor(getResources().getColor(
                R.color.main_tab_text_unselected));

        if (audioItems == null) {
            audioItems = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < audioIcons.length; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("image", audioIcons[i]);
                map.put("name", audioNames[i]);
                audioItems.add(map);
            }
        }
        if (audioItems.size() > 0 && audioAdapter == null) {
            audioAdapter = new ToolAdapter(
                    this.mainActivity, audioItems);
            audioGrid.setAdapter(audioAdapter);
        }
    }

    private void openGoodsStore() {
        // Opens the store only when there is a connection; otherwise it shows a warning tip.
        if (NetworkUtil.isConnected(context)) {
            Intent intent = new Intent(context, GoodsStoreActivity.class);
            startActivity(intent);
        } else {
            TipDialogUtil.show(context, R.drawable.tips_warning, "请连接网络");
        }
    }

    /**
     * 打开单元测试
     *
     * @param book
     */
    private void openTest(Book book) {
        // The whole Book travels as a Serializable extra under "book", the same key every
        // book-opening method here uses.
        Intent intent = new Intent(context, TestChapterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开视频课程
     *
     * @param book
     */
    private void openVideoCourse(Book book) {
        Intent intent = new Intent(context, VODChapterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Acts on selectedBook rather than a parameter, so openBook sets selectedBook and its local
     * path before calling it; with no selection nothing happens.
     */
    public void openYuWen() {
        if (selectedBook != null) {
            Intent intent = new Intent(context, YuWenActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", selectedBook);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public void openEnglish() {
        if (selectedBook != null) {
            Intent intent = new Intent(
                    context, EnglishActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", selectedBook);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Needs both the room data from liveInfoListener and a selected book, so it does nothing until
     * requestLiveInfo has returned a room.
     */
    public void openRoom() {
        if (liveInfo != null && selectedBook != null) {
            Intent intent = new Intent(context, RoomActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", selectedBook);
            bundle.putSerializable("room", liveInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Requests banners only when the "get_recommend" marker is due; otherwise the banner area is
     * hidden.
     */
    private void requestRecommend() {
        if (ECManager.needUpdate(1, "get_recommend")) {
            com.android.volley.RequestQueue mQueue = MyApplication.newRequestQueue(String
                    .valueOf(new Random().nextLong()));
            recommendTask = new RecommendTask(mQueue, recommendErrorListener,
                    recommendListener);
            MyApplication.getInstance().addToRequestQueue(recommendTask, TAG);
        } else {
            recommendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For each item, inflates one page and adds one dot with 3-pixel side margins. It then gives
     * pages and data to RecommendPagerAdapter, passing this fragment so banner taps reach
     * onRecommendClick, highlights dot 0, and starts auto-scrolling after 8 seconds. An empty list
     * sets bannerCount to 0 and starts nothing.
     */
    private void showRecommend(List<RecommendItem> data) {
        if (data == null) {
            recommendLayout.setVisibility(View.GONE);
            return;
        }
        bannerCount = data.size();
        if (bannerCount > 0) {
            recommendShown = true;
            bannerDots = new ImageView[bannerCount];
            if (recommendViews == null) {
                recommendViews = new ArrayList<View>();
            }
            for (int i = 0; i < bannerCount; i++) {
                View view = inflater.inflate(R.layout.bookshelf_item_recommend,
                        null);
                recommendViews.add(view);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 3;
                params.rightMargin = 3;
                ImageView img = new ImageView(context);
                bannerDots[i] = img;
                bannerDots[i].setImageResource(R.drawable.bookself_banner_normal);
                dotContainer.addView(img, params);
            }
            RecommendPagerAdapter adapter = new RecommendPagerAdapter(
                    recommendViews, data, this);
            recommendPager.setAdapter(adapter);
            currentBannerIndex = 0;
            bannerDots[currentBannerIndex]
                    .setImageResource(R.drawable.bookself_banner_selected);

            recommendRunning = true;
            handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, 8000);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Called for both swipes and the auto-scroll's setCurrentItem, so the dot and
        // currentBannerIndex follow either one.
        selectBannerDot(arg0);
    }

    public void onRecommendClick(RecommendItem recommendItem) {
        if (recommendItem != null && NetworkUtil.isConnected(context)) {
            if (StringUtil.isNotEmpty(recommendItem.getGoodsId())) {
                Intent intent = new Intent(context,
                        GoodsDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("goodsID", recommendItem.getGoodsId());
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                String url = recommendItem.getUrl();
                if (StringUtil.isNotEmpty(url)) {
                    if (url.startsWith("web://")) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "");
                        bundle.putString("url", url.replace("web://", "http://"));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (url.startsWith("http://")) {
                        Uri uri = Uri
                                .parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (intent.resolveActivity(context
                                .getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } else {
                        String[] urls;
                        if (url.startsWith("goods://")) {
                            urls = url.replace("goods://", "").split(",");
                        } else {
                            urls = url.split(",");
                        }
                        // A string made only of commas splits into an empty array, and then the
                        // store is not opened.
                        if (urls.length > 0) {
                            PreferenceUtil.getInstance()
                                    .putString("editionID", "");
                            PreferenceUtil.getInstance().putString("gradeID", "");
                            if (StringUtil.isNotEmpty(urls[0])) {
                                PreferenceUtil.getInstance().putString("subjectID",
                                        urls[0]);
                            }
                            if (urls.length > 1 && StringUtil.isNotEmpty(urls[1])) {
                                PreferenceUtil.getInstance().putString("editionID",
                                        urls[1]);
                            }
                            Intent intent = new Intent(context,
                                    GoodsStoreActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isUseUserEdition", false);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a connection faster than 3G and a selected book. Offline, 2G and 3G each show a
     * 3-second tip, and with no book nothing is sent. The answer arrives in liveInfoListener.
     */
    private void requestLiveInfo() {
        if (NetworkUtil.isConnected(context)) {
            if (NetworkUtil.is2G(context) || NetworkUtil.is3G(context)) {
                TipDialogUtil.showForDuration(context, R.drawable.tips_warning,
                        "请连接WIFI/4G网络", 3000);
                return;
            }
            if (selectedBook != null) {
                com.android.volley.RequestQueue mQueue = MyApplication.newRequestQueue(String
                        .valueOf(new Random().nextLong()));
                liveTask = new RoomInfoRequest(mQueue,
                        selectedBook.getBookId(), liveInfoListener);
                MyApplication.getInstance().addToRequestQueue(liveTask,
                        TAG);
            }
        } else {
            TipDialogUtil.showForDuration(context, R.drawable.tips_warning, "请连接网络", 3000);
        }
    }

    /**
     * Builds the dialog lazily; dismissLoadingDialog drops it, so the next show creates a new one.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered here and removed in onPause, so download progress reaches the
        // list only while the screen is in front.
        registerDownloadReceiver();
        registerEditionReceiver();

        // needAutoGetUserBook is a one-shot flag. When it is set, the course tab is shown, user
        // books are fetched without the ECManager gate, and the flag is cleared even when offline.
        if (PreferenceUtil.getInstance()
                .getBoolean("needAutoGetUserBook")) {
            showCourseTab();
            if (NetworkUtil.isConnected(context)) {
                String userID = PreferenceUtil.getInstance()
                        .getString("uid");
                String userKey = PreferenceUtil.getInstance().getString(
                        "sid");
                com.android.volley.RequestQueue mQueue = MyApplication.newRequestQueue(String
                        .valueOf(new Random().nextLong()));
                // A missing uid or sid is sent as an empty string rather than null.
                if (StringUtil.isEmpty(userID)) {
                    userID = "";
                }
                if (StringUtil.isEmpty(userKey)) {
                    userKey = "";
                }
                userBookTask = new UserBookTask(mQueue, userID,
                        userKey, userBookErrorListener, userBookListener);
                MyApplication.getInstance().addToRequestQueue(userBookTask, TAG);
            }
            PreferenceUtil.getInstance().putBoolean(
                    "needAutoGetUserBook", false);
        }

        // BookDownloadService.messageHandled, which openBook also sets before starting a reader,
        // makes the next resume show the course tab and reload local books once.
        if (BookDownloadService.messageHandled) {
            showCourseTab();
            BookDownloadService.messageHandled = false;
            loadLocalBooks();
        }

        // Restarts the banner cycle that onPause stopped, with a 5-second first delay; the steps
        // after that use 8 seconds.
        if (recommendShown && handler != null) {
            recommendRunning = true;
            handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, 5000);
        }
        showAvatar();

        if (NetworkUtil.isConnected(context)) {
            // Asks the feedback SDK for unread replies on each resume with a connection, and
            // prompts only when at least one is waiting.
            FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
                @Override
                public void onSuccess(int count) {
                    if (count > 0) {
                        // Shown on the main thread, whichever thread the count comes back on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showFeedbackDialog(count);
                            }
                        });
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Logger.error(TAG, "获取反馈未读数失败");
                }
            });
        }
    }


    /**
     * The positive button closes the dialog and opens the feedback SDK's screen; the negative
     * button only closes it.
     */
    private void showFeedbackDialog(int count) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("有" + count + "条未读消息，点击右上角红点查看");
        builder.setTitle("温馨提示");
        builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FeedbackAPI.openFeedbackActivity();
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

    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
        unregisterEditionReceiver();
        MyApplication.getInstance().cancelPendingRequests(TAG);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Full teardown, run from onDestroy: cancels requests and messages, drops the handler,
     * unregisters the receivers, marks queued books as state 4, cancels and releases downloads,
     * closes the three data managers, and cancels each kept request.
     */
    public void release() {
        MyApplication.getInstance().cancelPendingRequests(TAG);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        unregisterDownloadReceiver();
        unregisterEditionReceiver();
        // Runs while downloadManager and bookList are still set, because resetDownloadingState
        // checks both.
        resetDownloadingState();

        if (downloadManager != null) {
            downloadManager.cancelAll();
            downloadManager.release();
        }

        downloadManager = null;
        downloadReceiver = null;
        bookList = null;
        if (bookCache != null) {
            bookCache.close();
        }
        bookCache = null;
        if (bookDbManager != null) {
            bookDbManager.close();
        }
        bookDbManager = null;
        if (bookDataManager != null) {
            bookDataManager.close();
        }
        bookDataManager = null;

        recommendRunning = false;
        liveInfo = null;
        if (toolItems != null) {
            toolItems.clear();
        }
        toolItems = null;
        if (audioItems != null) {
            audioItems.clear();
        }
        audioItems = null;
        if (recommendViews != null) {
            recommendViews.clear();
        }
        recommendViews = null;
        if (editionItems != null) {
            editionItems.clear();
        }
        editionItems = null;
        if (bookList != null) {
            bookList.clear();
        }
        bookList = null;

        if (categoryTask != null) {
            categoryTask.cancel();
        }
        categoryTask = null;
        if (recommendTask != null) {
            recommendTask.cancel();
        }
        recommendTask = null;
        if (liveTask != null) {
            liveTask.cancel();
        }
        liveTask = null;
        if (userBookTask != null) {
            userBookTask.cancel();
        }
        userBookTask = null;
        if (bookDownloadTask != null) {
            bookDownloadTask.cancel();
        }

        bookDownloadTask = null;
        if (userBookRefreshTask != null) {
            userBookRefreshTask.cancel();
        }

        userBookRefreshTask = null;

        Logger.info(TAG, "已释放BaseShelfFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread in onActivityCreated, so every branch may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REFRESH_BOOKS:
                        refreshBookList();
                        break;
                    case MSG_CHECK_EDITION:
                        MyApplication.exitApp();
                        break;
                    // Removes any queued scroll message first so only one cycle runs, then moves
                    // one page forward and wraps: with 3 banners at index 2 the next page is 0.
                    // onPageSelected updates the index afterwards.
                    case MSG_AUTO_SCROLL_BANNER:
                        if (recommendPager != null && recommendShown) {
                            handler.removeMessages(MSG_AUTO_SCROLL_BANNER);
                            int next = currentBannerIndex + 1;
                            if (next >= bannerCount) {
                                next = 0;
                            }
                            recommendPager.setCurrentItem(next);
                            if (recommendRunning) {
                                handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, 8000);
                            }
                        }
                        break;
                    case MSG_RELOAD_COURSES:
                        requestUserBooks(0);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * The first call creates the adapter on bookList and schedules one more MSG_REFRESH_BOOKS 200
     * ms later, which takes the notifyDataSetChanged branch; later calls only notify. Once
     * release() has nulled bookList it does nothing.
     */
    private void refreshBookList() {
        if (bookList != null) {
            if (bookAdapter == null) {
                bookAdapter = new BookAdapter(context, bookList, this);
                bookListView.setAdapter(bookAdapter);
                handler.sendEmptyMessageDelayed(MSG_REFRESH_BOOKS, 200);
            } else {
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Started for a result, so onActivityResult can go on with requestLiveInfo when the screen
     * closes.
     */
    private void openNickAvatarForResult() {
        Intent intent = new Intent(context, UserNickAvatarActivity.class);
        startActivityForResult(intent, REQUEST_NICK_AVATAR);
    }

    private void openLogin() {
        Intent intent = new Intent(context,
                LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Shown only when no edition is stored. EditionSource fills editionItems the first time, and
     * only editions whose numeric id is below 9 are listed.
     */
    private void showEditionDialog() {
        if (!StringUtil.isNotEmpty(PreferenceUtil.getInstance().getString(
                "userEditionID"))) {
            if (editionItems == null) {
                editionItems = new ArrayList<Edition>();
            }

            if (editionPicker == null) {
                editionPicker = new EditionSource();
                editionPicker.loadItems(editionItems);
            }
            if (editionItems != null) {
                int count = editionItems.size();
                if (count >= 1) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("请选择课程版本");
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        Edition ci = editionItems.get(i);
                        if (Integer.parseInt(ci.getId()) < 9) {
                            names.add(ci.getName());
                        }
                    }
                    ad.setSingleChoiceItems(
                            names.toArray(new String[names.size()]), -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    selectedEditionIndex = which;
                                }
                            });
                    // The positive button gets no listener here and is wired after show(), because
                    // getButton returns null before the dialog is shown. Its own listener keeps
                    // the dialog open until a choice is made.
                    ad.setPositiveButton("确定", null);

                    final AlertDialog dialog = ad.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    // 重写点击事件
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            if (selectedEditionIndex > -1) {
                                                dialog.dismiss();
                                                Edition ci = editionItems
                                                        .get(selectedEditionIndex);
                                                if (StringUtil.isNotEmpty(ci.getId())) {
                                                    // Choosing id "0" stores an empty edition, which
                                                    // loadLocalBooks reads as 0, meaning no edition
                                                    // filter.
                                                    if (ci.getId().equals("0")) {
                                                        PreferenceUtil.getInstance()
                                                                .putString("userEditionID", "");
                                                    } else {
                                                        PreferenceUtil.getInstance()
                                                                .putString("userEditionID",
                                                                        ci.getId());
                                                    }
                                                    refreshUserBooks();
                                                }
                                            }
                                        }
                                    });
                }
            }
        }
    }

    /**
     * Runs only when WeChat is installed. The transaction id is the current time in milliseconds,
     * and scene selects a timeline post or a chat share.
     */
    private void shareApp(int scene) {
        if (MyApplication.getWxApi().isWXAppInstalled()) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "推荐给家长朋友们优质的小学同步课堂官方APP！学乐宝教育出品";
            msg.description = "学乐宝专注家校教育移动学习，全力打造优质在线小学教育";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_share_logo);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = scene;
            MyApplication.getWxApi().sendReq(req);
        }
    }

    /**
     * Works like shareApp but needs a live title, which becomes part of the message title and the
     * whole description.
     */
    private void shareLive(int scene) {
        if (MyApplication.getWxApi().isWXAppInstalled()
                && StringUtil.isNotEmpty(liveTitle)) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "小学同步课堂正在直播讲座：" + liveTitle;
            msg.description = liveTitle;
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_share_logo);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = scene;
            MyApplication.getWxApi().sendReq(req);
        }
    }

    /**
     * Offers the two share targets; each button closes the dialog and calls shareApp with its own
     * scene.
     */
    private void showPromotionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("分享并截图发送至客服微信13000000000即可半价优惠");
        builder.setTitle("推广有礼");
        builder.setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareApp(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
        builder.setNegativeButton("微信群", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareApp(SendMessageToWX.Req.WXSceneSession);
            }
        });
        builder.create().show();
    }

    /**
     * The positive button opens the same catalog as the first item of the audio grid; the negative
     * button only closes the dialog.
     */
    private void showLiveEndedDialog(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(info);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("往期", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, HuibenCatelogActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("fileName", "huiben/catelog.xml");
                bundle2.putString("title", "绘读绘写");
                intent.putExtras(bundle2);
                startActivity(intent);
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

    private void showLiveNoticeDialog(String info) {
        // Skips the dialog when the hosting activity is finished, since a dialog cannot be shown
        // on a finished activity. The preview button is added only when room data exists.
        if (!ActivityUtil.isFinished(BookShelfFragment.this.getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(info);
            builder.setTitle("温馨提示");
            builder.setNegativeButton("朋友圈", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    shareLive(SendMessageToWX.Req.WXSceneTimeline);
                }
            });
            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (liveInfo != null) {
                builder.setPositiveButton("本期预告", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (StringUtil.isNotEmpty(liveInfo.getPreviewUrl())) {
                            openLivePreview();
                        }
                    }
                });
            }
            builder.create().show();
        }
    }

    /**
     * 打开课本
     *
     * @param book
     */
    public void openBook(final Book book) {
        if (book == null) {
            return;
        }
        // Signed-out users get five free opens. The check runs before the increment, so counts 0
        // to 4 pass and become 1 to 5, while a count of 5 sends the user to registration.
        if (!MyApplication.isInitialized
                && PreferenceUtil.getInstance().getInt("freeStudyCount") > 4) {
            TipDialogUtil
                    .show(context, R.drawable.tips_warning, "请先注册");
            openRegister();
            return;
        }
        if (!MyApplication.isInitialized) {
            PreferenceUtil.getInstance().putInt("freeStudyCount",
                    PreferenceUtil.getInstance().getInt("freeStudyCount") + 1);
        }
        // selectedBook is set before the file type check, so the live, reader and room paths
        // below, and requestLiveInfo later, use this book.
        selectedBook = book;
        if (selectedBook.getFileType() == null) {
            return;
        }
        // Edition 14 with a start time goes to the live room. Signed-in users without a nickname
        // are first sent once per "nickUpdate" period to set one, and onActivityResult then goes
        // on with requestLiveInfo; signed-out users go to login.
        if (StringUtil.isNotEmpty(selectedBook.getStartTime())
                && selectedBook.getEditionId() == 14) {
            if (MyApplication.isInitialized) {
                if (StringUtil
                        .isEmpty(PreferenceUtil.getInstance().getString("nickname"))) {
                    if (ECManager.needUpdate(1, "nickUpdate")) {
                        ECManager.markUpdated("nickUpdate");
                        openNickAvatarForResult();
                    } else {
                        requestLiveInfo();
                    }
                } else {
                    requestLiveInfo();
                }
            } else {
                openLogin();
            }
        } else if (selectedBook.getSubjectId() == 2) {
            openTest(book);
        } else if (selectedBook.getSubjectId() == 9) {
            openVideoCourse(book);
        } else {
            if (book.getSubjectId() == 3
                    && selectedBook.getFileType().equals(".zip")) {
                // Path lookup for subject 3: first <storage>/mibevel/.<bookId>, then the same path
                // without the dot, and for edition 3 a third form
                // <storage>/mibevel/<subject>/4/.<bookId>. The last path tried is used whether or
                // not it exists.
                String bookPath = StorageUtil.getStoragePath()
                        + File.separator + "mibevel" + File.separator
                        + "."
                        + selectedBook.getBookId();
                File file = new File(bookPath);
                if (!file.exists()) {
                    bookPath = StorageUtil.getStoragePath()
                            + File.separator + "mibevel" + File.separator
                            + selectedBook.getBookId();
                }
                if (!new File(bookPath).exists()
                        && selectedBook.getEditionId() == 3) {
                    bookPath = StorageUtil.getStoragePath()
                            + File.separator + "mibevel" + File.separator
                            + selectedBook.getSubjectId() + File.separator
                            + "4"
                            + File.separator + "."
                            + selectedBook.getBookId();
                }
                selectedBook.setLocalPath(bookPath);
                // Makes onResume reload the local books when the reader closes.
                BookDownloadService.messageHandled = true;
                openEnglish();
            } else if (selectedBook.getSubjectId() == 8
                    && selectedBook.getFileType().equals(".zip")) {
                // Subject 8 tries the same first two paths as subject 3. When neither exists, it
                // tells the user to long-press the cover and opens nothing.
                String bookPath = StorageUtil.getStoragePath()
                        + File.separator + "mibevel" + File.separator
                        + "."
                        + selectedBook.getBookId();
                File file = new File(bookPath);
                if (!file.exists()) {
                    bookPath = StorageUtil.getStoragePath()
                            + File.separator + "mibevel" + File.separator
                            + selectedBook.getBookId();
                    if (!new File(bookPath).exists()) {
                        TipDialogUtil.showForDuration(context,
                                R.drawable.tips_warning,
                                "无法打开，请长按封面",
                                3000);
                        return;
                    }
                }
                selectedBook.setLocalPath(bookPath);
                BookDownloadService.messageHandled = true;
                openYuWen();
            } else {
                // Any other subject, or a non-zip file, gets an upgrade tip.
                TipDialogUtil.show(context,
                        R.drawable.tips_warning, "请升级版本");
            }
        }
    }

    /**
     * 创建存放课本的目录
     *
     * @param book
     */
    private void prepareBookDirectory(Book book) {
        if (book != null && StringUtil.isNotEmpty(book.getDownloadUrl())) {
            String directoryPath = "";
            // Only URLs containing ".zip", in any case, set a type and a local path. For example,
            // a URL ending "/files/Unit1.ZIP" for book 42 gives type ".zip", localPath
            // <storage>/mibevel/.42/Unit1.ZIP, and the created directory <storage>/mibevel/.42.
            if (book.getDownloadUrl().toLowerCase().contains(".zip")) {
                book.setFileType(".zip");
                String fileName = book.getDownloadUrl().substring(
                        book.getDownloadUrl().lastIndexOf("/") + 1,
                        book.getDownloadUrl().length());
                directoryPath = StorageUtil.getStoragePath()
                        + File.separator + "mibevel" + File.separator
                        + "." + book.getBookId();
                book.setLocalPath(directoryPath + File.separator
                        + fileName);
            }
            FileUtil.makeDirs(directoryPath);
        }
    }

    /**
     * Reports an earlier download only for ".zip" books whose archive file is gone but whose
     * directory holds a "page" entry. In that case it records the download for the current uid and
     * marks it finished before returning true; a present archive returns false.
     */
    private boolean checkDownloaded(Book book) {
        boolean hasDownload = false;
        if (book != null && book.getFileType() != null
                && bookDbManager != null
                && book.getFileType().equals(".zip")) {
            // Relies on the localPath that prepareBookDirectory has just set.
            File bookFile = new File(book.getLocalPath());
            if (!bookFile.exists()) {
                String p = bookFile.getParentFile().getAbsolutePath();
                File checkFile = new File(p + File.separator
                        + "page");
                if (checkFile.exists()) {
                    String userID = PreferenceUtil
                            .getInstance().getString("uid");
                    bookDbManager.saveDownload(book.getBookId(), userID,
                            ".zip", book.getDownloadUrl());
                    bookDbManager.markFinished(book.getBookId());
                    hasDownload = true;
                }
            }
        }
        return hasDownload;
    }

    private void openRegister() {
        Intent intent = new Intent(context, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * 下载
     *
     * @param book
     */
    public void downloadBook(Book book) {
        if (book == null) {
            return;
        }
        // The same free-use limit as openBook applies, but a download does not add to the count.
        if (!MyApplication.isInitialized
                && PreferenceUtil.getInstance().getInt("freeStudyCount") > 4) {
            TipDialogUtil
                    .show(context, R.drawable.tips_warning, "请先注册");
            openRegister();
            return;
        }
        // Offline, the book is put in state 4, so a later tap with a connection takes the resume
        // branch below.
        if (!NetworkUtil.isConnected(context)) {
            TipDialogUtil.show(context, R.drawable.tips_warning, "请连接网络");
            book.setDownloadState(4);
            refreshBookList();
            return;
        }
        prepareBookDirectory(book);
        // The stored state picks the action: 2 or 3 pauses, 4 resumes by list position, and any
        // other state first asks the server for a URL, which downloadUrlListener handles.
        if (book.getDownloadState() == 2
                || book.getDownloadState() == 3) {
            pauseDownload(book.getPosition());
        } else if (book.getDownloadState() == 4) {
            resumeDownload(book.getPosition());
        } else {
            pendingBook = book;
            String bookID = pendingBook.getBookId();
            String userID = PreferenceUtil.getInstance()
                    .getString("uid");
            String userKey = PreferenceUtil.getInstance().getString(
                    "sid");
            com.android.volley.RequestQueue mQueue = MyApplication.newRequestQueue(String
                    .valueOf(new Random().nextLong()));
            if (StringUtil.isEmpty(userID)) {
                userID = "";
            }
            if (StringUtil.isEmpty(userKey)) {
                userKey = "";
            }
            bookDownloadTask = new PptInfoTask(mQueue,
                    userID,
                    userKey, bookID, downloadErrorListener,
                    downloadUrlListener);
            MyApplication.getInstance().addToRequestQueue(bookDownloadTask, TAG);
        }
    }

    /**
     * The stored roleid changes the time windows. Role "1" sees the notice when more than 10
     * minutes remain, enters from 10 down to -59, and gets nothing at -60 or below. Other roles
     * enter at 20 or fewer minutes, negative values included, and see the notice beyond that. With
     * 15 minutes, role "1" sees the notice and others enter.
     */
    private void handleLiveTime(int minutes) {
        String timeSummary = TimeUtil.formatMinutes(minutes);
        String msg = "直播讲座：" + liveTitle + "，将在" + timeSummary
                + "后开始，您可以";
        String role = PreferenceUtil.getInstance().getString(
                "roleid");
        if (role.equals("1")) {
            if (minutes > 10) {
                showLiveNoticeDialog(msg);
            }
            if (minutes <= 10 && minutes > -60) {
                openRoom();
            }
        } else {
            if (minutes <= 20) {
                openRoom();
            } else {
                showLiveNoticeDialog(msg);
            }
        }
    }

    /**
     * Needs a connection and a non-null liveInfo; it passes the room title and preview URL to
     * RoomWebViewActivity.
     */
    private void openLivePreview() {
        if (NetworkUtil.isConnected(context)) {
            Intent intent = new Intent(context, RoomWebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", liveInfo.getTitle());
            bundle.putString("url", liveInfo.getPreviewUrl());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 确认后删除课本
     *
     * @param book
     */
    public void confirmDeleteBook(final Book book) {
        AlertDialog.Builder ad = new AlertDialog.Builder(
                mainActivity);
        ad.setMessage("删除后重新下载，不需要重新购买！");
        ad.setTitle("温馨提示");

        ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Files are deleted through downloadManager, then the list is redrawn through the
                // handler; a builder button closes the dialog on its own.
                downloadManager.deleteDownloadedFiles(book);
                handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
            }
        });
        ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.create().show();
    }

    /**
     * Rebuilds bookList in place in a fixed order: the user's cached books, the last-opened book,
     * the user's grade books, then edition books and extra books filtered by the preferred
     * edition. Every book except the cached user books takes its download state, file type and URL
     * from BookDbManager when a record exists, and its last study date from UserStudyHistoryDao.
     */
    private void loadLocalBooks() {
        Logger.info(TAG, "从本地读取课程数据");
        if (bookList != null) {
            bookList.clear();
        }
        String userID = PreferenceUtil.getInstance().getString("uid");

        List<Book> bookList_user = bookCache.getUserBooks();
        if (bookList_user != null && bookList_user.size() > 0) {
            for (Book item : bookList_user) {
                if (item != null) {
                    bookList.add(item);
                }
            }
        }

        String lastOpen = PreferenceUtil.getInstance()
                .getString("lastOpenBook");
        // The last-opened book starts at state 0 and keeps it unless BookDbManager holds a record
        // for it.
        if (StringUtil.isNotEmpty(lastOpen)) {
            Book historyBook = bookDataManager.getBook(
                    userID, lastOpen);
            if (historyBook != null) {
                historyBook.setDownloadState(0);
                Book userBook = bookDbManager.getBook(historyBook
                        .getBookId());
                if (userBook != null) {
                    historyBook.setDownloadState(userBook.getDownloadState());
                    historyBook.setFileType(userBook.getFileType());
                    historyBook.setDownloadUrl(userBook.getDownloadUrl());
                }
                historyBook.setReadInfo(UserStudyHistoryDao
                        .getStudyHistoryDate(historyBook.getBookId()));
                bookList.add(historyBook);
            }
        }

        // Grade books are added only for a signed-in uid, and only when the returned grade is
        // above -1.
        if (!userID.equals("")) {
            HashMap<String, Object> userBooks = bookDataManager
                    .getGradeBooks(userID, lastOpen);
            if (userBooks != null
                    && (Integer) userBooks.get("grade") > -1) {
                List<Book> fetchedBooks = (List<Book>) userBooks
                        .get("list");
                if (fetchedBooks != null) {
                    for (Book b : fetchedBooks) {
                        if (b != null) {
                            b.setDownloadState(0);
                            Book userBook = bookDbManager.getBook(b
                                    .getBookId());
                            if (userBook != null) {
                                b.setDownloadState(userBook.getDownloadState());
                                b.setFileType(userBook.getFileType());
                                b.setDownloadUrl(userBook.getDownloadUrl());
                            }
                            b.setReadInfo(UserStudyHistoryDao.getStudyHistoryDate(b
                                    .getBookId()));
                            bookList.add(b);
                        }
                    }
                }
            }
        }

        // Edition filter: an empty preference gives 0, which keeps every book. Otherwise a book is
        // skipped when its edition differs and is below 9; with preference 1, edition 2 is dropped
        // while editions 1 and 12 stay.
        String editionID = PreferenceUtil.getInstance().getString("userEditionID");
        int ei = 0;
        if (StringUtil.isNotEmpty(editionID)) {
            ei = Integer.parseInt(editionID);
        }
        List<Book> bookList2 = bookCache.getEditionBooks();
        if (bookList2 != null && bookList2.size() > 0) {
            for (Book item : bookList2) {
                if (item != null) {
                    if (item.getStatus() >= -1 && item.getStatus() >= 1) {
                    }
                    if (item.getEditionId() != ei && item.getEditionId() < 9
                            && ei != 0) {
                        continue;
                    }
                    Book downBook = bookDbManager.getBook(
                            item.getBookId());
                    if (downBook != null) {
                        item.setDownloadState(downBook.getDownloadState());
                        item.setFileType(downBook.getFileType());
                        item.setDownloadUrl(downBook.getDownloadUrl());
                    }
                    item.setReadInfo(UserStudyHistoryDao.getStudyHistoryDate(
                            item.getBookId()));
                    bookList.add(item);
                }
            }
        }
        List<Book> bookList3 = bookCache.getExtraBooks();
        if (bookList3 != null && bookList3.size() > 0) {
            for (Book item : bookList3) {
                if (item != null) {
                    if (item.getStatus() >= -1 && item.getStatus() >= 1) {
                    }
                    if (item.getEditionId() != ei && item.getEditionId() < 9
                            && ei != 0) {
                        continue;
                    }
                    Book downBook = bookDbManager.getBook(
                            item.getBookId());
                    if (downBook != null) {
                        item.setDownloadState(downBook.getDownloadState());
                        item.setFileType(downBook.getFileType());
                        item.setDownloadUrl(downBook.getDownloadUrl());
                    }
                    item.setReadInfo(UserStudyHistoryDao.getStudyHistoryDate(
                            item.getBookId()));
                    bookList.add(item);
                }
            }
        }

        // An empty result shows the retry button, whose tap requests the user books again.
        if (bookList != null && bookList.size() > 0) {
            loadingBar.setVisibility(View.GONE);
            bookListView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            refreshBookList();
        } else {
            retryButton.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }

        // Live check for a signed-in user with a nickname, using the first cached user book's
        // start time. When DateUtil.minutesBetween(now, start) is between -59 and 10, a dialog
        // offers to enter. Between 11 and 600, handleLiveTime decides; for example, 45 calls
        // handleLiveTime(45), and 700 does nothing.
        if (MyApplication.isInitialized) {
            String nn = PreferenceUtil.getInstance().getString("nickname");
            if (StringUtil.isNotEmpty(nn)) {
                if (bookList_user != null && bookList_user.size() > 0) {
                    selectedBook = bookList_user.get(0);
                    liveTitle = selectedBook.getName();
                    String bt = selectedBook.getStartTime();
                    int minutes = DateUtil.minutesBetween(
                            DateUtil.getNowTime(), bt);
                    if (minutes <= 10 && minutes > -60) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setMessage("正在直播讲座：" + liveTitle + "，是否进入？");
                        ad.setTitle("温馨提示");
                        ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestLiveInfo();
                            }
                        });
                        ad.setNegativeButton("取消", null);
                        ad.create().show();
                    } else if (minutes <= 600 && minutes > -60) {
                        handleLiveTime(minutes);
                    }
                }
            }
        }
    }

    /**
     * hours is passed to ECManager.needUpdate with the "user_book_update" key, and every caller
     * here passes 0. When no update is due or there is no connection, the refresh animation stops
     * and local data is shown.
     */
    private void requestUserBooks(int hours) {
        if (ECManager.needUpdate(hours, "user_book_update")) {
            if (NetworkUtil.isConnected(context)) {
                String uid = PreferenceUtil.getInstance().getString("uid");
                String sid = PreferenceUtil.getInstance().getString("sid");
                com.android.volley.RequestQueue mQueue = MyApplication.newRequestQueue(String
                        .valueOf(new Random().nextLong()));
                // A missing uid or sid is sent as an empty string rather than null.
                if (StringUtil.isEmpty(uid)) {
                    uid = "";
                }
                if (StringUtil.isEmpty(sid)) {
                    sid = "";
                }
                userBookRefreshTask = new UserBookTask(mQueue,
                        uid, sid, userBookErrorListener,
                        userBookListener);
                MyApplication.getInstance().addToRequestQueue(userBookRefreshTask, TAG);
            } else {
                bookListView.stopRefresh();
                loadLocalBooks();
            }
        } else {
            bookListView.stopRefresh();
            loadLocalBooks();
        }
    }

    /**
     * Looks the book up by its index in bookList, not by id, then marks it state 4 and pauses it;
     * resumeDownload mirrors this with state 2 and startDownload.
     */
    private void pauseDownload(int position) {
        if (bookList != null && !bookList.isEmpty()) {
            Book b = bookList.get(position);
            b.setDownloadState(4);
            downloadManager.pauseDownload(b);
            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
        }
    }

    private void resumeDownload(int position) {
        if (bookList != null && !bookList.isEmpty()) {
            Book b = bookList.get(position);
            b.setDownloadState(2);
            downloadManager.startDownload(b);
            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
        }
    }

    /**
     * A new receiver and a filter for "com.downloadUpdate" are built whenever the last unregister
     * has cleared the old receiver; registration errors are printed and ignored.
     */
    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            downloadFilter = new IntentFilter();
            downloadFilter.addAction("com.downloadUpdate");
        }
        try {
            mainActivity.registerReceiver(downloadReceiver,
                    downloadFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the receiver even when unregistering fails, so the next onResume builds a fresh one.
     */
    private void unregisterDownloadReceiver() {
        if (mainActivity != null) {
            if (downloadReceiver != null) {
                try {
                    mainActivity.unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        downloadReceiver = null;
    }

    /**
     * Same pattern as the download receiver, listening for "com.editionUpdate".
     */
    private void registerEditionReceiver() {
        if (editionReceiver == null) {
            editionReceiver = new EditionUpdateReceiver();
            editionFilter = new IntentFilter();
            editionFilter.addAction("com.editionUpdate");
        }
        try {
            mainActivity.registerReceiver(editionReceiver,
                    editionFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterEditionReceiver() {
        if (mainActivity != null) {
            if (editionReceiver != null) {
                try {
                    mainActivity.unregisterReceiver(editionReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        editionReceiver = null;
    }

    /**
     * For each book in the shared DownloadQueue, the first bookList entry with the same id is set
     * to state 4. Queued books that are not on the shelf are skipped, and any exception is printed
     * and swallowed.
     */
    private void resetDownloadingState() {
        if (downloadManager != null && bookList != null) {
            try {
                for (Book b : DownloadQueue.getQueue()) {
                    if (bookList != null && !bookList.isEmpty()) {
                        for (Book temp : bookList) {
                            if (b.getBookId().equals(temp.getBookId())) {
                                temp.setDownloadState(4);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts carry "cmd", "percent" and "position". position is an index into bookList, and a
     * missing (-1) or out-of-range index is ignored. Each handled cmd sets a state and posts
     * MSG_REFRESH_BOOKS, so the list redraws through the handler.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int cmd = intent.getIntExtra("cmd", 0);
            int percent = intent.getIntExtra("percent", 0);
            int position = intent.getIntExtra("position", -1);
            if (bookList != null && position > -1 && !bookList.isEmpty()
                    && bookList.size() > position) {
                Book b = bookList.get(position);
                if (b != null) {
                    // cmd 2 carries a progress percent, 1 shows a 5-second tip and sets state 1, 6
                    // pauses and sets state 4, 9 sets state 4 and deletes the files, and 5 sets
                    // state 5. cmd 7 marks every queued book state 4 before cancelling all
                    // transfers, so those rows take the resume branch on the next tap. Other
                    // values are ignored.
                    switch (cmd) {
                        case 5:
                            Logger.info(TAG, "解压中");
                            b.setDownloadState(5);
                            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                            break;
                        case 2:
                            b.setPercent(percent);
                            b.setDownloadState(2);
                            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                            break;
                        case 1:
                            Logger.info(TAG, "下载完成");
                            TipDialogUtil.showForDuration(context,
                                    R.drawable.tips_success,
                                    "即将下载完成，请稍等...", 5000);
                            b.setDownloadState(1);
                            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                            break;
                        case 6:
                            Logger.error(TAG, "下载失败");
                            downloadManager.pauseDownload(b);
                            b.setDownloadState(4);
                            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                            break;
                        case 9:
                            Logger.error(TAG, "解压失败");
                            b.setDownloadState(4);
                            downloadManager.deleteDownloadedFiles(b);
                            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                            break;
                        case 7:
                            resetDownloadingState();
                            downloadManager.cancelAll();
                            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 更新本地书架上的内容
     */
    public class EditionUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int cmd = intent.getIntExtra("cmd", 0);
            switch (cmd) {
                case 1:
                    Logger.info(TAG, "更新书架");
                    handler.sendEmptyMessage(MSG_RELOAD_COURSES);
                    break;
            }
        }
    }
}
