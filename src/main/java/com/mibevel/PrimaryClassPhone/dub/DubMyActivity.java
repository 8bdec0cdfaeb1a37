/*
 * Shows one user's dubbing works for a single book in two tabs: published videos fetched from the
 * server, and drafts read from the local draft store. Tapping a published item opens the player if
 * its video.mp4 already exists under the book folder. Otherwise it asks the server for a source
 * URL and hands the item to DownloadController to start, pause or retry. Download progress arrives
 * as broadcasts, which the inner receiver writes into the matching artList entry before posting a
 * refresh message to the static handler that rebuilds the published adapter. The receiver is
 * registered in onResume and unregistered in onPause, and bookID must be set before initData
 * derives bookPath from it.
 */
package com.mibevel.PrimaryClassPhone.dub;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.adapter.DubArtAdapter;
import com.mibevel.PrimaryClassPhone.dub.adapter.DubDraftAdapter;
import com.mibevel.PrimaryClassPhone.dub.download.DownloadController;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.BitmapUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.dubbing.UserDraftDao;
import app.dubbing.VideoDraft;
import app.log.Log;
import app.remote.api.SourceUrlLoader;
import app.remote.api.UserListLoader;
import okhttp3.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

public class DubMyActivity extends BaseActivity implements
        OnTabChangeListener {

    /**
     * The published tab is added first and the draft tab second, so their indicators sit at child
     * index 0 and 1; loadDraftVideos and refreshArtList look labels up by those indices.
     */
    private static final String TAB_ART = "art";
    private static final String TAB_DRAFT = "draft";
    /**
     * Message code for the handler that makes it rebuild the published list.
     */
    private static final int REFRESH_WHAT = 500;

    private TabHost tabHost;
    private ImageView headLeft;
    private ListView artListView;
    private ListView draftListView;

    /**
     * Stays null until the first server reply with a non-empty list; the receiver indexes into it
     * with the broadcast's videoIndex.
     */
    private List<VideoDraft> artList;
    private List<VideoDraft> draftList;
    private DubDraftAdapter draftAdapter;
    /**
     * Set by a tap on a published item and read by the URL fetch and the download steps that
     * follow it.
     */
    private VideoDraft selectedVideo;

    private MyDubDownloadReceiver downloadReceiver;
    private IntentFilter receiverFilter;
    private DownloadController downloadManager;
    /**
     * Set in onPause so that only a return to the screen, not the first onResume, reloads the
     * lists that setupViews already loaded.
     */
    private boolean paused;

    private String bookID;
    private String bookPath;

    private final Handler handler = new RefreshHandler(this);

    /**
     * 已发布配音视频列表项点击监听器
     */
    private final OnItemClickListener artItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedVideo = artList.get(position);
            if (selectedVideo == null) return;
            if (hasLocalVideo(selectedVideo)) {
                Intent intent = new Intent(context, DubPlayerActivity.class);
                Bundle bundle = new Bundle();
                // The player gets chapter and video names joined by a space, and the item's note
                // is passed as recordUrl.
                bundle.putString("videoName", selectedVideo.getChapterName() + " " + selectedVideo.getVideoName());
                bundle.putString("chapterID", selectedVideo.getChapterId());
                bundle.putString("videoID", selectedVideo.getVideoId());
                bundle.putString("bookID", selectedVideo.getBookId());
                bundle.putString("recordUrl", selectedVideo.getNote());
                bundle.putDouble("score", selectedVideo.getScore());
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }
            // Before the URL request, progress is reset to -1 and the tapped position is kept in
            // the item's file size field.
            selectedVideo.setProgress(-1);
            selectedVideo.setFileSize(position);
            fetchVideoUrl();
        }
    };

    /**
     * 草稿箱列表项点击监听器
     */
    private final OnItemClickListener draftItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The draft is opened for editing with the activity's own bookPath and bookID, not
            // values taken from the draft.
            VideoDraft selected = draftList.get(position);
            if (selected == null) return;
            Intent intent = new Intent(context, DubEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("chapterName", selected.getChapterName());
            bundle.putString("videoName", selected.getVideoName());
            bundle.putString("chapterID", selected.getChapterId());
            bundle.putString("videoID", selected.getVideoId());
            bundle.putString("bookPath", bookPath);
            bundle.putString("bookID", bookID);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    protected void initViews() {
        headLeft = findViewById(R.id.head_left);
        ImageView headRight = findViewById(R.id.head_right);
        headRight.setVisibility(View.GONE);
        TextView headTitle = findViewById(R.id.head_title);
        headTitle.setText("我的配音");

        tabHost = findViewById(android.R.id.tabhost);
        TabWidget tabWidget = findViewById(android.R.id.tabs);
        // A TabHost found by id must be set up before tabs are added to it.
        tabHost.setup(); //初始化 TabHost 的容器
        tabWidget.setDividerDrawable(null);//去掉 Tab 之间的分割线
        tabWidget.setBackgroundColor(Color.WHITE);  //设置 TabWidget 背景色
        // 已发布列表
        artListView = findViewById(R.id.artListView);
        // 草稿箱列表
        draftListView = findViewById(R.id.draftListView);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bookID = savedInstanceState.getString("bookID");
        } else { // 初次加载
            bookID = getIntent().getStringExtra("bookID");
        }
    }

    @Override
    protected void initData() {
        // For example, a storage root of /root and bookID 12 give /root/12; every video path below
        // builds on this.
        bookPath = StorageUtils.getStorageRoot() + File.separator + bookID;
        //初始化下载管理器
        downloadManager = new DownloadController(context);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void setupViews() {
        LayoutInflater inflater = context.getLayoutInflater();
        // The null parent is passed because TabHost attaches the indicator view itself.
        View view = inflater.inflate(R.layout.dub_tabhost_tag, null);
        TextView textView = view.findViewById(R.id.tab_lable);
        // The counts start at 0 and are rewritten once the drafts and the server reply are loaded.
        textView.setText("草稿箱(0)");

        View view1 = inflater.inflate(R.layout.dub_tabhost_tag, null);
        TextView textView1 = view1.findViewById(R.id.tab_lable);
        textView1.setText("已发布(0)");

        tabHost.addTab(tabHost.newTabSpec(TAB_ART)
                .setIndicator(view1).setContent(R.id.artListView));
        tabHost.addTab(tabHost.newTabSpec(TAB_DRAFT)
                .setIndicator(view).setContent(R.id.draftListView));
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);
        updateTabStyles(tabHost);
        // Drafts load at once from the local store, while published videos arrive later through an
        // HTTP callback.
        loadDraftVideos();
        loadPublishedVideos();
    }

    /**
     * 加载草稿箱列表
     */
    private void loadDraftVideos() {
        String userID = AppConfig.getInstance().getString(
                "uid");
        // Drafts are keyed by book and stored user id; only the count label is updated here, and
        // the list reaches the view when the draft tab is first shown or on resume.
        draftList = UserDraftDao.findDrafts(bookID, userID);
        // Index 1 is the draft indicator because the draft tab was added second.
        View view = tabHost.getTabWidget().getChildAt(1);
        TextView textView = view.findViewById(R.id.tab_lable);
        textView.setText("草稿箱(" + draftList.size() + ")");
    }

    /**
     * 加载已发布列表
     */
    private void loadPublishedVideos() {
        RequestParams params = MyApplication
                .getRequestParams(String.valueOf(new Random().nextLong()));
        final String username = AppConfig.getInstance().getString(
                "username");
        String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        final UserListLoader loader = new UserListLoader(domain, params,
                username, bookID);
        HttpHelper.get(loader.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String responseText, Call response) {
                // Canceled calls are ignored, and a null or empty reply leaves the previous list
                // and label unchanged; failures are silently dropped.
                if (!response.isCanceled()) {
                    List<VideoDraft> list = loader.parseResponse(responseText);
                    if (list != null && list.size() > 0) {
                        artList = list;
                        refreshArtList();
                    }
                }
            }

            @Override
            public void onFailure(Call response, Exception exception) {
            }
        });
    }

    /**
     * 检测本地视频
     *
     * @param video 视频实体
     * @return true 有本地视频
     */
    private boolean hasLocalVideo(VideoDraft video) {
        if (video == null) {
            return false;
        }
        // The layout is bookPath/chapterId/, then the separator and videoId joined with no slash
        // between them, then /video.mp4; saveCoverFrame and prepareVideoDir use the same layout.
        String videoPath = bookPath + File.separator
                + video.getChapterId() + File.separator
                + AppConstants.getSeparator() + video.getVideoId()
                + File.separator + DubConstants.VIDEO_FILE_NAME;
        return (new File(videoPath)).exists();
    }

    /**
     * 从服务端获取视频下载地址
     */
    private void fetchVideoUrl() {
        RequestParams params = MyApplication
                .getRequestParams(String.valueOf(new Random().nextLong()));
        String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        // The item is captured before the asynchronous call, so the download applies to the item
        // tapped when the request began even if another tap changed selectedVideo meanwhile.
        final VideoDraft video = selectedVideo;
        final SourceUrlLoader loader = new SourceUrlLoader(domain, params,
                selectedVideo.getBookId(), selectedVideo.getChapterId(),
                selectedVideo.getVideoId());
        HttpHelper.get(loader.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call response, Exception exception) {
                if (!response.isCanceled()) {
                    GlobalToast.showMessage(context, "下载失败");
                }
            }

            @Override
            public void onSuccess(String responseText, Call response) {
                if (!response.isCanceled()) {
                    String url = loader.parseSourceUrl(responseText);
                    // A null selectedVideo, for example after onDestroy cleared it, is treated the
                    // same as a missing URL.
                    if (selectedVideo == null || url == null || url.length() <= 0) {
                        GlobalToast
                                .showMessage(context, "暂未开通");
                        return;
                    }
                    selectedVideo = video;
                    // The source URL is kept in the cover URL field, which prepareVideoDir and
                    // handleSelectedVideo both read.
                    selectedVideo.setCoverUrl(url);
                    handleSelectedVideo();
                }
            }
        });
    }

    /**
     * 准备下载目录
     */
    private void prepareVideoDir() {
        if (selectedVideo == null) return;
        if (StringUtils.isNotEmpty(selectedVideo.getCoverUrl())) {
            // Only zip sources get a target path: for a URL ending in /files/pack.ZIP, the
            // lowercased check matches and the download path becomes videoPath/pack.ZIP, keeping
            // the name's original case.
            if (selectedVideo.getCoverUrl().toLowerCase().contains(".zip")) {
                // Rebuilt with the same formula as initData.
                bookPath = StorageUtils.getStorageRoot()
                        + File.separator + bookID;
                String videoPath = bookPath
                        + File.separator + selectedVideo.getChapterId()
                        + File.separator + AppConstants.getSeparator()
                        + selectedVideo.getVideoId();
                String fileName = selectedVideo.getCoverUrl().substring(
                        selectedVideo.getCoverUrl().lastIndexOf("/") + 1);
                selectedVideo.setDownloadUrl(videoPath + File.separator + fileName);
                // The folder is created before any download task is started for this item.
                FileUtils.createDirectory(videoPath);
            }
        }
    }

    /**
     * 处理选中的视频
     */
    private void handleSelectedVideo() {
        if (selectedVideo == null) return;
        if (StringUtils.isEmpty(selectedVideo.getCoverUrl())) {
            GlobalToast.showMessage(context, "暂未开通");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) { //无网络
            GlobalToast.showMessage(context, "请连接网络");
            return;
        }
        //开始、暂停或重试下载
        prepareVideoDir();
        // The receiver sets tag 2 while a download is in progress, so tapping a running item
        // pauses it; failed items (4) are retried, and any other tag starts a new task.
        if (selectedVideo.getDownloadTag() == 2
                || selectedVideo.getDownloadTag() == 3) {
            startDownload();
        } else if (selectedVideo.getDownloadTag() == DubConstants.STATE_FAILED) {
            retryDownload();
        } else {
            downloadManager.startTask(selectedVideo);
        }
    }

    /**
     * 刷新已发布列表
     */
    private void refreshArtList() {
        if (artList == null) return;
        //更新tab标题
        View view = tabHost.getTabWidget().getChildAt(0);
        TextView textView = view.findViewById(R.id.tab_lable);
        textView.setText("已发布(" + artList.size() + ")");
        String lastTabTag = tabHost.getCurrentTabTag();
        // The adapter is rebuilt only while the published tab is showing; otherwise onTabChanged
        // calls this again when the user switches to it.
        if (StringUtils.isNotEmpty(lastTabTag) && lastTabTag.equals(TAB_ART)) {
            DubArtAdapter adapter = new DubArtAdapter(context, artList, bookPath);
            artListView.setAdapter(adapter);
        }
    }

    /**
     * 刷新草稿箱列表
     */
    private void refreshDraftList() {
        // A new adapter is built over the current draftList on every call.
        DubDraftAdapter adapter = new DubDraftAdapter(context, draftList, bookPath);
        draftListView.setAdapter(adapter);
    }

    /**
     * 暂停当前选中视频的下载任务并刷新列表
     */
    private void startDownload() {
        if (selectedVideo == null) return;
        downloadManager.pauseTask(selectedVideo);
        // The refresh goes through the handler so the published list redraws with the changed
        // state.
        handler.sendEmptyMessage(REFRESH_WHAT);
    }

    private void retryDownload() {
        if (selectedVideo == null) return;
        // A retry also queues a refresh of the published list.
        downloadManager.retryTask(selectedVideo);
        handler.sendEmptyMessage(REFRESH_WHAT);
    }

    /**
     * 注册接收视频下载事件
     */
    private void registerDownloadReceiver() {
        // 注册下载进度 BroadcastReceiver
        if (downloadReceiver == null) {
            // A new receiver is built on each resume after onPause has nulled the old one, and the
            // filter is rebuilt with it.
            downloadReceiver = new MyDubDownloadReceiver();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("com.dub.downloadUpdate");
        }
        try {
            // Passing the permission string means only senders holding that permission can deliver
            // these updates; a failed registration is caught and printed instead of crashing.
            registerReceiver(downloadReceiver, receiverFilter,
                    "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频下载完成之后，保存视频封面帧
     *
     * @param video 视频数据
     */
    private void saveCoverFrame(VideoDraft video) {
        // 视频路径
        String videoPath = bookPath + File.separator
                + video.getChapterId() + File.separator
                + AppConstants.getSeparator() + video.getVideoId();
        // The retriever is released in finally even if setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File videoFile = new File(videoPath + File.separator + DubConstants.VIDEO_FILE_NAME);
        try {
            if (videoFile.exists()) {
                retriever.setDataSource(videoFile.getAbsolutePath());
                // No time is given, so the retriever chooses the frame; it is saved as cover.jpg
                // next to video.mp4 at JPEG quality 80.
                Bitmap bitmap = retriever.getFrameAtTime();
                if (bitmap != null) {
                    String fileName = videoPath + File.separator + DubConstants.COVER_FILE_NAME;
                    BitmapUtils.saveAsJpeg(bitmap, fileName, 80);
                }
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.dub_mydub_activity);
    }

    @Override
    protected void bindListeners() {
        headLeft.setOnClickListener(this);
        artListView.setOnItemClickListener(artItemClickListener);
        draftListView.setOnItemClickListener(draftItemClickListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left) {
            this.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放资源
        if (downloadReceiver != null) {
            // This is usually already null after onPause, so it is unregistered only if it is
            // still registered.
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = null;
        // Pending refresh messages are dropped so none run against the lists cleared below.
        handler.removeCallbacksAndMessages(null);
        if (draftList != null) {
            draftList.clear();
        }
        draftList = null;
        if (artList != null) {
            artList.clear();
        }
        artList = null;
        if (downloadManager != null) {
            downloadManager.release();
        }
        downloadManager = null;
        selectedVideo = null;
        Log.info(tag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerDownloadReceiver();
        // On the first resume paused is still false, so nothing reloads here.
        if (paused) {
            paused = false;
            //根据标签加载数据
            String tabTag = tabHost.getCurrentTabTag();
            // An empty current tab tag skips the reload.
            if (!StringUtils.isNotEmpty(tabTag)) return;
            if (tabTag.equals(TAB_DRAFT)) { //草稿箱
                loadDraftVideos();
                // Drafts are reloaded from the store and rebound; the published list is fetched
                // again but only redrawn when the reply is non-empty.
                refreshDraftList();
            } else if (tabTag.equals(TAB_ART)) { //已发布
                loadPublishedVideos();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable String and read back with getString in readArguments.
        outState.putSerializable("bookID", bookID);
    }

    @Override
    public void onTabChanged(String tabId) {
        tabHost.setCurrentTabByTag(tabId);
        updateTabStyles(tabHost);
        // The draft adapter is created only the first time the draft tab is shown; later redraws
        // come from refreshDraftList in onResume.
        if (tabId.equals(TAB_DRAFT) && draftAdapter == null) {
            draftAdapter = new DubDraftAdapter(context, draftList, bookPath);
            draftListView.setAdapter(draftAdapter);
        }
        if (tabId.equals(TAB_ART)) {
            refreshArtList();
        }
    }

    /**
     * 修改默认的TabHost样式
     *
     * @param tabHost 控件
     */
    private void updateTabStyles(TabHost tabHost) {
        // The current tab gets the selected background and text color, and every other tab gets
        // the unselected background and gray text, all at size 14.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView textView = tabHost.getTabWidget().getChildAt(i)
                    .findViewById(R.id.tab_lable);
            textView.setTextSize(14);
            if (tabHost.getCurrentTab() == i) {// 选中
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.dub_tabhost_tag_bg_selected));
                textView.setTextColor(ContextCompat.getColor(context, R.color.main_tab_text_selected));
            } else { // 不选中
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.dub_tabhost_tag_bg_unselected));
                textView.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
            }
        }
    }

    /**
     * 在 Handler 中 使用 静态内部类（普通内部类会造成内存泄漏：导致 Activity 最终无法被销毁）
     */
    private static class RefreshHandler extends Handler {

        /**
         * 如果在 Handler 中要调用 Activity 的方法或者引用 Activity 的View，也需要访问 Activity 的引用，这里可以传一个弱引用进来（注意上面区分好内部类/静态内部类的区别）。
         */
        private final WeakReference<DubMyActivity> activityRef;

        public RefreshHandler(DubMyActivity activity) {
            // Holding the activity weakly lets it be collected while messages are still queued.
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is collected are ignored.
            if (activityRef.get() == null) return;
            if (msg.what == REFRESH_WHAT) {
                activityRef.get().refreshArtList();
            }
        }
    }

    /**
     * 更新配音事件订阅器，用于重新显示ListView列表
     */
    public class MyDubDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // downloadManager is null after onDestroy, so late broadcasts are dropped.
            if (intent == null || downloadManager == null) {
                return;
            }
            int taskCmd = intent.getIntExtra("cmd", 0);
            int curLength = intent.getIntExtra("percent", 0);
            // The index extras default to -1, so a broadcast without videoIndex is ignored, and
            // one that carries a non-negative chapterIndex is also ignored.
            int videoIndex = intent.getIntExtra("videoIndex", -1);
            int chapterIndex = intent.getIntExtra("chapterIndex", -1);
            if (videoIndex >= 0 && chapterIndex < 0) {
                // The broadcast index is used directly as a position in the current artList.
                VideoDraft videoDraft = artList.get(videoIndex);
                if (videoDraft == null) return;
                switch (taskCmd) {
                    // Command 6 means failure: the tag becomes STATE_FAILED so the next tap
                    // retries, and the task is paused.
                    case 6: {
                        Log.error(tag, "下载失败");
                        videoDraft.setDownloadTag(DubConstants.STATE_FAILED);
                        downloadManager.pauseTask(videoDraft);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        break;
                    }
                    case 2:
                        // Command 2 carries the percent, stored in sequence, and sets tag 2 so the
                        // next tap pauses the task.
                        videoDraft.setSequence(curLength);
                        videoDraft.setDownloadTag(2);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        break;
                    case 1:
                        Log.info(tag, "下载完成");
                        // Command 1 means done: tag 1 is set and a cover frame is saved, after
                        // which a tap finds video.mp4 and opens the player.
                        videoDraft.setDownloadTag(1);
                        saveCoverFrame(videoDraft);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        break;
                }
            }
        }
    }
}
