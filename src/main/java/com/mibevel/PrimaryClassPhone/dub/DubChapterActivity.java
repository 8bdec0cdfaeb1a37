/*
 * Shows the dubbing chapters of one book as an expandable list of chapters and their videos. The
 * list comes from the local chapter and video tables, which are first rebuilt from the catalogue
 * API when the network is up and the cached refresh time is stale. Tapping a video either opens
 * the preview screen, if its video.mp4 is on disk, or fetches a source URL and hands the video to
 * the DownloadController. Download progress returns as broadcasts; the receiver updates the
 * matching Video and posts MSG_REFRESH to the handler, which redraws the list. The delete icon
 * toggles an edit mode in which taps only mark videos, and the bottom button then deletes their
 * files.
 */
package com.mibevel.PrimaryClassPhone.dub;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.adapter.DubChapterAdapter;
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
import com.utils.cache.ApiCache;
import com.view.GlobalToast;
import app.book.Book;
import app.dubbing.Chapter;
import app.dubbing.ChapterDao;
import app.dubbing.DownloadedVideoDao;
import app.dubbing.VideoDao;
import database.Video;
import app.remote.api.CatalogueLoader;
import app.remote.api.SourceUrlLoader;
import app.log.Log;
import okhttp3.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

/**
 * The type Dub chapter activity.
 */
public class DubChapterActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The only message code ChapterHandler acts on; any post of it ends in refreshList().
     */
    private static final int MSG_REFRESH = 500;

    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleView;
    private ExpandableListView chapterList;
    private Button bottomButton;

    /**
     * When true, child taps toggle a video's selection and the bottom button deletes the selected
     * videos instead of opening the user's dubs. The same value is copied into adapter.editMode on
     * every toggle.
     */
    private boolean editMode;
    private DubChapterAdapter adapter;
    private DownloadController downloadManager;
    /**
     * Filled by loadChapters() from ChapterDao, each Chapter holding its videos from VideoDao. The
     * receiver and the click listener index into it by group and child position, so its order is
     * the list's order.
     */
    private List<Chapter> chapters;

    //Current book
    private Book book;

    /**
     * The video last tapped in normal or edit mode. isVideoDownloaded, handleChapterClick,
     * unzipIfNeeded, requestVideoUrl and openPreview all read it rather than taking a parameter.
     */
    private Video selectedVideo;

    /**
     * Created together with downloadReceiver. Because onPause() nulls downloadReceiver, both are
     * made again on each resume.
     */
    private IntentFilter receiverFilter;
    private DubDownloadReceiver downloadReceiver;

    /**
     * The type Dub download receiver.
     */
    public class DubDownloadReceiver extends BroadcastReceiver {

        /**
         * Ignores any broadcast unless its bookID equals the current book's and both indices fall
         * inside the loaded lists. For example, chapterIndex 3 with two loaded chapters, or
         * videoIndex -1, is dropped. The download tag written depends on cmd: 2 sets tag 2 and
         * stores the "percent" extra through setSequence, 6 pauses the task and sets tag 4, and 1
         * sets tag 1 and builds a cover image. Other cmd values change nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == intent || null == downloadManager){
                return;
            }

            int cmd = intent.getIntExtra("cmd", 0);        //下载消息
            String bookID = intent.getStringExtra("bookID");
            int bytes = intent.getIntExtra("percent", 0);
            int chapterIndex = intent.getIntExtra("chapterIndex", -1);  //节
            int videoIndex = intent.getIntExtra("videoIndex", -1);      //集

            if(chapters == null || book == null){
                return;
            }

            if(StringUtils.isEmpty(bookID) || !bookID.equals(book.getBookId())|| chapters.size() < 1 || chapterIndex <= -1 || videoIndex <= -1){
                return;
            }

            if(chapters.size() <= chapterIndex){
                return;
            }

            Chapter chapter = chapters.get(chapterIndex);
            if(chapter == null){
                return;
            }

            List<Video> videoList = chapter.getVideos();
            if(null == videoList || videoList.size() == 0 ){
                return;
            }

            if(videoList.size() <= videoIndex){
                return;
            }

            Video video = videoList.get(videoIndex);
            if(video == null){
                return;
            }

            switch (cmd) {
                case 2:
                    //Downloading
                    video.setSequence(bytes);
                    video.setDownloadTag(2);
                    // Redraws through the handler so the list is refreshed by the same MSG_REFRESH
                    // path the other download actions use.
                    handler.sendEmptyMessage(MSG_REFRESH);
                    break;
                case 6:
                    //Download failed
                    Log.error(tag, "下载失败");
                    //Pause the download task
                    if(null != downloadManager){
                        downloadManager.pauseTask(video);
                    }
                    video.setDownloadTag(4);
                    handler.sendEmptyMessage(MSG_REFRESH);
                    break;
                case 1:
                    //Download finished
                    Log.info(tag, "下载完成");
                    video.setDownloadTag(1);
                    handler.sendEmptyMessage(MSG_REFRESH);
                    // Runs after the redraw is posted. It reads the finished video.mp4
                    // synchronously, so the cover is written before this receiver returns.
                    createCover(video);
                    break;
                default:break;
            }
        }
    };

    //Click the handler
    private final ExpandableListView.OnChildClickListener
            childClickListener = new ExpandableListView.OnChildClickListener(){

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {

            // groupPosition and childPosition index straight into chapters and each chapter's
            // videos, which is valid only because the adapter was built on this same list.
            Chapter chapter = chapters.get(groupPosition);
            if(null != chapter){
                List<Video> videoList  =  chapter.getVideos();

                if(null != videoList && videoList.size() > 0){
                    selectedVideo = videoList.get(childPosition);

                    if(selectedVideo != null){

                        if(editMode){
                            selectedVideo.setSelected(!selectedVideo.isSelected());
                            refreshList();
                        }else{
                            // Tag 1 is the value the code sets on finished downloads. A video
                            // without that tag still opens the preview if its video.mp4 already
                            // exists on disk. Otherwise a source URL is requested first.
                            if(selectedVideo.getDownloadTag() == 1){
                                openPreview();
                            }else{
                                if(isVideoDownloaded()){ openPreview(); }
                                else { requestVideoUrl(); }
                            }
                        }
                    }
                }

            }
            // Returning false leaves the click unconsumed.
            return false;
        }
    };

    /**
     * Builds the same folder path used by createCover, deleteVideoFiles and unzipIfNeeded: the
     * root dir, the book id, the chapter id, then the AppConstants.getSeparator() value joined
     * directly to the video id. The video counts as downloaded only if video.mp4 exists there,
     * whatever its download tag says.
     */
    private boolean isVideoDownloaded(){
        if(selectedVideo == null){ return false; }
        boolean isVideoDownloaded;
        String fileSaveDir = StorageUtils.getRootDir() + File.separator + book.getBookId();
        String videoSaveFolder = fileSaveDir + File.separator + selectedVideo.getChapterId() + File.separator + AppConstants.getSeparator() + selectedVideo.getVideoId();
        File video = new File(videoSaveFolder + File.separator + "video.mp4");
        if(video.exists()){ isVideoDownloaded = true; }
        else{ isVideoDownloaded = false; }
        return isVideoDownloaded;
    }

    /**
     * Walks every chapter and video. For each selected video it removes the files, clears
     * selection, sequence and tag, and stores tag 0 in DownloadedVideoDao so the reset survives a
     * reload. Edit mode is then left and the button text restored. If chapters is null nothing
     * happens, not even leaving edit mode.
     */
    private void deleteSelectedVideos(){
        if(null == chapters){
            return;
        }

        for(Chapter chapter : chapters){

            List<Video> videos = chapter.getVideos();
            if(null == videos){
                continue;
            }

            for(Video video : videos){
                if(video.isSelected()){
                    deleteVideoFiles(video);
                    video.setSelected(false);
                    video.setSequence(0);
                    video.setDownloadTag(0);
                    DownloadedVideoDao.updateDownloadTag(video.getBookId(), video.getChapterId(), video.getVideoId(), 0);
                }
            }

        }

        editMode = false;
        if(null != adapter){
            adapter.editMode = editMode;
        }
        bottomButton.setText("我的配音");

        refreshList();
        GlobalToast.showMessage(context, "删除成功");
    }

    /**
     * Reached from handleChapterClick when the video's tag is 4, the failed state. It passes the
     * video to downloadManager.retryTask and redraws.
     */
    private void cancelDownload(){
        if(null == selectedVideo){
            return;
        }

        downloadManager.retryTask(selectedVideo);
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * Grabs a frame from the downloaded video.mp4 with MediaMetadataRetriever and saves it as
     * cover.jpg at JPEG quality 80 in the same folder. The finally block releases the retriever
     * even when setDataSource throws, and any error from release itself is only printed.
     */
    private void createCover(Video selectedVideo){
        if(selectedVideo != null){
            String fileSaveDir = StorageUtils.getRootDir() + File.separator + book.getBookId();
            String videoSavePath = fileSaveDir + File.separator + selectedVideo.getChapterId() + File.separator + AppConstants.getSeparator() + selectedVideo.getVideoId();
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            File videoLocation = new File(videoSavePath + File.separator + "video.mp4");
            try {
                if(videoLocation.exists()){
                    retr.setDataSource(videoLocation.getAbsolutePath());
                    Bitmap bitmap = retr.getFrameAtTime();
                    if(bitmap != null){
                        BitmapUtils.saveAsJpeg(bitmap, videoSavePath + File.separator + "cover.jpg", 80);
                    }
                }
            } finally {
                try { retr.release(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Deletes subtitle.srt, bg.mp3 and video.mp4 in the video's folder. Other files there, such as
     * cover.jpg or a downloaded zip, are left in place.
     */
    private void deleteVideoFiles(Video selectedVideo){
        if(null == selectedVideo){
            return;
        }

        //选中的视频所在的视频文件路径
        String fileSaveDir = StorageUtils.getRootDir() + File.separator + book.getBookId();
        String videoSaveFolder = fileSaveDir + File.separator + selectedVideo.getChapterId() + File.separator + AppConstants.getSeparator() + selectedVideo.getVideoId();
        FileUtils.deleteRecursively(videoSaveFolder + File.separator + "subtitle.srt");
        FileUtils.deleteRecursively(videoSaveFolder + File.separator + "bg.mp3");
        FileUtils.deleteRecursively(videoSaveFolder + File.separator + "video.mp4");
    }

    /**
     * Runs only after requestVideoUrl has put a source URL into coverUrl. The checks run in this
     * order: a file already on disk is marked tag 1 and saved without any network use; an empty
     * URL or no network stops with a toast, the latter also marking tag 4. Then the target path is
     * prepared and the action is chosen by tag: 2 or 3 goes to startVideoDownload, 4 to
     * cancelDownload, and any other value starts a new task.
     */
    private void handleChapterClick(){

        if(null == selectedVideo){ return; }

        if(isVideoDownloaded()){
            GlobalToast.showMessage(context, "已下载");
            selectedVideo.setDownloadTag(1);
            DownloadedVideoDao.saveDownloadState(selectedVideo.getBookId(), selectedVideo.getChapterId(), selectedVideo.getVideoId(), selectedVideo.getDownloadTag(), selectedVideo.getCoverUrl());
            refreshList();
            return;
        }

        if(StringUtils.isEmpty(selectedVideo.getCoverUrl())){ GlobalToast.showMessage(context, "暂未开通"); return; }

        if(!NetworkUtils.isNetworkAvailable(context)){
            GlobalToast.showMessage(context, "请连接网络");
            selectedVideo.setDownloadTag(4);
            refreshList();
            return;
        }

        // Must run before the task is started or resumed, because it sets downloadUrl to the local
        // save path that the download reads.
        unzipIfNeeded();

        if (selectedVideo.getDownloadTag() == 2 || selectedVideo.getDownloadTag() == 3) {
            startVideoDownload();
        } else if (selectedVideo.getDownloadTag() == 4) {
            cancelDownload();
        } else{
            downloadManager.startTask(selectedVideo);
        }

    }

    /**
     * Rebuilds chapters from the database only, with no network. Each video gets its chapter name,
     * the chapter index i stored through setProgress and the video index j through setFileSize.
     * Its saved tag and completion flag are then restored from DownloadedVideoDao. A chapter whose
     * video query returns null keeps whatever video list it came with.
     */
    private void loadChapters(){
        chapters = ChapterDao.findByBook(book.getBookId());
        if(chapters == null) return;

        int totalChapters = chapters.size();
        for (int i = 0; i < totalChapters; i++) {
            Chapter chapter = chapters.get(i);
            if (chapter == null) {
                continue;
            }

            List<Video> videos = VideoDao.findByChapter(book.getBookId(), chapter.getChapterId());
            if(videos != null) {
                int totalVideos = videos.size();
                for (int j = 0; j < totalVideos; j++) {
                    Video video = videos.get(j);
                    if (video == null) {
                        continue;
                    }
                    //Set information
                    video.setChapterName(chapter.getChapterName());
                    video.setProgress(i);
                    video.setFileSize(j);

                    //Restore the saved download state
                    DownloadedVideoDao.loadDownloadTag(video);
                    boolean isDownloaded = DownloadedVideoDao.isVideoComplete(book.getBookId(), chapter.getChapterId(), video.getVideoId());
                    video.setDownloading(isDownloaded);
                }

                //Sets the chapter video list
                chapter.setVideos(videos);
            }
        }
    }

    /**
     * The loading dialog is dismissed on success and on any failure that is not a cancel. Both
     * paths then reload from the database, so a failed request still shows the last stored
     * catalogue. A cancelled call returns early and leaves the dialog showing.
     */
    private void updateChapters(){
        showLoading("正在获取目录...");
        RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);

        // get catalog api
        final CatalogueLoader loader = new CatalogueLoader(domain, requestParams, book.getBookId());
        HttpHelper.get(loader.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String body, Call call) {
                if (call.isCanceled()) {
                    return ;
                }

                List<Video> videos = loader.parseResponse(body);
                // Old rows are deleted only when the response holds at least one video, so an
                // empty or unparsable reply keeps the stored catalogue and also leaves the refresh
                // time unchanged.
                if(null != book && null != videos && videos.size() > 0){
                    //Update the directory request refresh time
                    ApiCache.refreshTime("user_dub_video_update" + book.getBookId());

                    //Delete the previous content first
                    ChapterDao.deleteByBook(book.getBookId());
                    VideoDao.deleteByBook(book.getBookId());
                    for (Video video : videos) {
                        if (video == null) {
                            continue;
                        }
                        //Save the directory
                        ChapterDao.saveChapter(book.getBookId(), video.getChapterId(), video.getChapterName());
                        VideoDao.saveVideo(video);
                    }
                }

                dismissLoading();
                loadChapters();
                refreshList();
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (!call.isCanceled()) {
                    dismissLoading();
                    loadChapters();
                    refreshList();
                }
            }
        });
    }

    /**
     * The fetched source URL is stored in the video's coverUrl field, which handleChapterClick and
     * unzipIfNeeded then read as the download location.
     */
    private void requestVideoUrl(){
        if(!NetworkUtils.isNetworkAvailable(context)){
            GlobalToast.showMessage(context, "请连接网络");
            return;
        }

        RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);

        //Get the source API
        final Video video = selectedVideo;
        final SourceUrlLoader loader = new SourceUrlLoader(domain, requestParams, book.getBookId(), selectedVideo.getChapterId(), selectedVideo.getVideoId());
        HttpHelper.get(loader.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String body, Call call) {
                if (call.isCanceled()) {
                    return ;
                }
                String sourceUrl = loader.parseSourceUrl(body);
                // The null check on selectedVideo stops a reply that arrives after
                // releaseResources() has cleared the field. An empty or missing URL only shows a
                // toast.
                if(null != selectedVideo && null != sourceUrl && sourceUrl.length() > 0){
                    selectedVideo = video;
                    selectedVideo.setCoverUrl(sourceUrl);
                    handleChapterClick();
                }else{
                    GlobalToast.showMessage(context, "暂未开通");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (!call.isCanceled()) {
                    GlobalToast.showMessage(context, "下载失败");
                }
            }
        });

    }

    /**
     * Acts only when the source URL contains ".zip", case-insensitively. The file name is the text
     * after the last "/": for ".../pack/clip.zip" it is "clip.zip", and downloadUrl becomes the
     * video folder plus "/clip.zip". The folder is created so the file can be written there.
     */
    private void unzipIfNeeded() {
        if (selectedVideo == null) {
            return;
        }

        if (StringUtils.isNotEmpty(selectedVideo.getCoverUrl()) && selectedVideo.getCoverUrl().toLowerCase().contains(".zip")) {
            String fileSaveDir = StorageUtils.getRootDir() + File.separator +  book.getBookId();
            String videoSavePath = fileSaveDir + File.separator + selectedVideo.getChapterId() + File.separator + AppConstants.getSeparator() + selectedVideo.getVideoId();
            String fileName = selectedVideo.getCoverUrl().substring(selectedVideo.getCoverUrl().lastIndexOf("/") + 1);
            selectedVideo.setDownloadUrl(videoSavePath + File.separator + fileName);

            //Save the location
            FileUtils.createDirectory(videoSavePath);      //ZIP包保存路径
        }
    }

    /**
     * Reached when the tag is 2 or 3. It passes the video to downloadManager.pauseTask and
     * redraws.
     */
    private void startVideoDownload(){
        if(selectedVideo == null){
            return;
        }

        downloadManager.pauseTask(selectedVideo);
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * Same restore step as loadChapters but on the lists already in memory, with no database
     * reload of the chapters or videos themselves.
     */
    private void refreshChapterStatus(){
        if(chapters == null) return;

        int totalChapters = chapters.size();
        for (int i = 0; i < totalChapters; i++) {
            Chapter chapter = chapters.get(i);
            if (chapter == null) {
                continue;
            }

            List<Video> videos = chapter.getVideos();
            if(videos != null) {
                int totalVideos = videos.size();
                for (int j = 0; j < totalVideos; j++) {
                    Video video = videos.get(j);
                    if (video == null) {
                        continue;
                    }
                    DownloadedVideoDao.loadDownloadTag(video);
                    boolean isDownloaded = DownloadedVideoDao.isVideoComplete(book.getBookId(), chapter.getChapterId(), video.getVideoId());
                    video.setDownloading(isDownloaded);
                }
            }

        }
    }

    /**
     * Registers with a broadcast permission, so Android delivers to this receiver only intents
     * from senders holding that permission. If registration throws IllegalArgumentException, the
     * error is only printed.
     */
    private void registerDownloadReceiver() {
        if(downloadReceiver == null){
            downloadReceiver = new DubDownloadReceiver();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("com.dub.downloadUpdate");
        }

        try {
            registerReceiver(downloadReceiver, receiverFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by openPreview and also by every onPause, so any resume that follows a pause reloads
     * download states. The first resume after creation does not.
     */
    private boolean previewOpened = false;
    private void openPreview(){
        previewOpened = true;
        //Preview the activity
        Intent intent = new Intent(context, DubPreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("videoName", selectedVideo.getVideoName());
        bundle.putString("chapterName", selectedVideo.getChapterName());
        bundle.putString("videoID", selectedVideo.getVideoId());
        bundle.putString("bookID", book.getBookId());
        bundle.putString("chapterID", selectedVideo.getChapterId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openMyDubs(){
        Intent intent = new Intent(context, DubMyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bookID", book.getBookId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The adapter is created once, on the first call that finds a non-empty chapter list, and all
     * groups are expanded only then. Later calls just notify it of changes. A null or empty list
     * leaves the view untouched.
     */
    private void refreshList(){
        if (chapters != null && chapters.size() >= 1) {
            if (adapter == null) {
                adapter = new DubChapterAdapter(context, chapters);
                chapterList.setAdapter(adapter);

                //Expand all
                int count = adapter.getGroupCount();
                for (int i = 0; i < count; i++)
                    chapterList.expandGroup(i);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a pending message cannot keep the
     * activity in memory. Once the activity is collected, messages are dropped.
     */
    private static class ChapterHandler extends Handler {

        private final WeakReference<DubChapterActivity> activityRef;

        public ChapterHandler(DubChapterActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef.get() == null){
                return;
            }

            switch (msg.what) {
                case MSG_REFRESH:
                    activityRef.get().refreshList();
                    break;
            }
        }
    }

    /**
     * Built during construction with this activity, before any lifecycle callback.
     * releaseResources() removes its pending messages.
     */
    private final ChapterHandler handler = new ChapterHandler(this);

    @Override
    protected void initViews() {
        leftIcon = (ImageView)findViewById(R.id.head_left);
        rightIcon = (ImageView)findViewById(R.id.head_right);
        titleView = (TextView)findViewById(R.id.head_title);
        chapterList = (ExpandableListView)findViewById(R.id.chapterListView);
        bottomButton = (Button)findViewById(R.id.bottomButton);
    }

    /**
     * A restored state wins over the launching intent, and onSaveInstanceState stores the book
     * under the same "book" key. The rest of the activity assumes book is non-null after this.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            book = (Book) savedInstanceState.getSerializable("book");
        }else{
            book = (Book)getIntent().getSerializableExtra("book");
        }
    }

    @Override
    protected void initDownloader() {
        editMode = false;
        downloadManager = new DownloadController(context);
    }

    /**
     * With no network it always uses the stored catalogue. With network, the catalogue API is
     * called only when ApiCache reports the refresh-time key as stale with a limit of 3. That key
     * is the same one updateChapters refreshes. The delete icon and bottom button show only when
     * the book's free flag is "n".
     */
    @Override
    protected void setupData() {
        if(!NetworkUtils.isNetworkAvailable(context)){
            loadChapters();
            refreshList();
        }else {
            String timeKey = "user_dub_video_update" + book.getBookId();
            boolean isStale = ApiCache.isStale(3, timeKey);

            if(isStale){
                updateChapters();
            }else {
                loadChapters();
                refreshList();
            }
        }

        titleView.setText(book.getBookName());

        if(book.getFreeFlag().equals("n")){
            bottomButton.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(R.drawable.title_btn_delete);
        }else {
            bottomButton.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.dub_chapter_activity);
    }

    @Override
    protected void bindListeners() {
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        chapterList.setOnChildClickListener(childClickListener);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                // Toggling resets the button text both ways and copies the mode into the adapter
                // so the rows can be redrawn for selection.
                editMode = !editMode;
                if(editMode) {
                    bottomButton.setText("点击删除");
                    GlobalToast.showMessage(context, "在列表中选中后，点击删除按钮");
                }
                else{
                    bottomButton.setText("我的配音");
                }

                if(null != adapter){
                    adapter.editMode = editMode;
                }
                refreshList();
                break;
            case R.id.bottomButton:
                // Both delete and "my dubs" are blocked until MyApplication.isInitialized is true.
                if(!MyApplication.isInitialized){ GlobalToast.showMessage(context, "请登录"); break; }

                if(editMode){
                    deleteSelectedVideos();
                }else{
                    openMyDubs();
                }

                break;
            default:break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces onResume to reload download states, since downloads may finish while the receiver
        // is unregistered and their broadcasts are missed.
        previewOpened = true;

        if(downloadReceiver != null){ unregisterReceiver(downloadReceiver);  }
        // Cleared so registerDownloadReceiver builds a fresh receiver and filter on the next
        // resume.
        downloadReceiver = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered from each resume to the next pause.
        registerDownloadReceiver();
        if(previewOpened){
            previewOpened = false;
            refreshChapterStatus();
            refreshList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("book", book);
    }

    /**
     * 释放资源
     */
    public void releaseResources() {
        if(downloadReceiver != null){ unregisterReceiver(downloadReceiver);  }
        downloadReceiver = null;

        handler.removeCallbacksAndMessages(null);

        if(chapters != null){ chapters.clear(); }
        chapters = null;

        if(downloadManager != null) {downloadManager.release();};
        downloadManager = null;
        book = null;
        selectedVideo = null;
    }


}
