/*
 * Shows the lessons of one listen book and a bottom bar for whatever was played last. With a
 * network the lessons come from the server and replace that book's rows in ListenAudioDao;
 * offline, or after a failed request, they come from those cached rows. Tapping a lesson hands it
 * to FMListenPlayManager and opens FMListenPlayerActivity. While the page is resumed, a receiver
 * turns play-state broadcasts into messages on handler, which swap the play button image and start
 * or stop the cover rotation. The cover is a round thumbnail that cacheCoverThumbnail saves under
 * the book's directory and the bar reads back from storage.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.listen.db.ListenAudio;
import app.listen.db.ListenAudioDao;
import app.listen.db.ListenBook;
import app.listen.db.ListenBookDao;
import app.log.Log;
import app.fm.FmDetailRequest;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.tool.fm.adapter.BookContentAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.BitmapUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 听书内容页。
 */
public class FMListenBookContentActivity extends BaseActivity {

    /**
     * Message codes sent by PlayServiceCommandReceiver and handled by PlayHandler; each one maps
     * to a single UI method.
     */
    private static final int MSG_SHOW_PAUSED = 601;
    private static final int MSG_SHOW_PLAYING = 602;
    private static final int MSG_REFRESH_PLAYING_BOOK = 603;
    private static final int MSG_RESUME_ROTATION = 604;



    private ImageView backButton;
    TextView titleView;
    private ListView lessonListView;

    private ViewGroup bottomPlayerView;
    private TextView bookNameView;
    private ImageView coverView;
    private Button playButton;

    private PlayServiceCommandReceiver commandReceiver;
    private Animation rotateAnimation;
    /**
     * Set true in each onResume and cleared by the first resumeCoverRotation, so only the first
     * progress broadcast after resuming restarts the rotation.
     */
    private boolean isActive;
    /**
     * Name of the book shown in the bottom bar, passed to the player page when the bar is tapped;
     * stays null when ListenBookDao has no row for that book.
     */
    private String currentBookName;

    private String bookId;
    private String bookTitle;
    private String bookCoverUrl;

    /**
     * Lessons backing the list adapter and indexed by the clicked position; null until loaded and
     * again after onDestroy.
     */
    private List<ListenAudio> lessons;

    private final Handler handler = new PlayHandler(this);
    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class PlayHandler extends Handler {
        private final WeakReference<FMListenBookContentActivity> activityRef;
        PlayHandler(FMListenBookContentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case MSG_SHOW_PAUSED:
                    activityRef.get().showPauseIcon();
                    break;
                case MSG_SHOW_PLAYING:
                    activityRef.get().showPlayIcon();
                    break;
                case MSG_REFRESH_PLAYING_BOOK:
                    activityRef.get().refreshPlayingBook();
                    break;
                case MSG_RESUME_ROTATION:
                    activityRef.get().resumeCoverRotation();
                    break;
            }
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.fm_listen_book_content_activity);
    }

    @Override
    protected void findViews() {
        this.backButton = (ImageView) findViewById(R.id.head_left);
        ((ImageView) findViewById(R.id.head_right)).setVisibility(View.GONE);
        this.titleView = (TextView) findViewById(R.id.head_title);

        this.lessonListView = (ListView) findViewById(R.id.lessonListView);
        this.bottomPlayerView = (ViewGroup) findViewById(R.id.bottomPlayerCom);
        this.bookNameView = (TextView) findViewById(R.id.playingBookTextView);
        this.coverView = (ImageView) findViewById(R.id.playingBookImageView);
        this.playButton = (Button) findViewById(R.id.playingBookButton);

    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // A saved state takes priority over the Intent, so the values survive recreation; both
        // sources use the same three keys.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookID");
            bookTitle = savedInstanceState.getString("bookName");
            bookCoverUrl = savedInstanceState.getString("bookCoverUrl");
        } else {
            // Activity 启动时从 Intent 取值
            bookId = getIntent().getStringExtra("bookID");
            bookTitle = getIntent().getStringExtra("bookName");
            bookCoverUrl = getIntent().getStringExtra("bookCoverUrl");
        }
    }

    @Override
    protected void initObject() {
        // Needs bookId and bookCoverUrl, as filled by readArguments, to build and download the
        // thumbnail.
        cacheCoverThumbnail();
    }

    @Override
    protected void loadData() {
        titleView.setText(bookTitle);
        // Offline, the list comes straight from ListenAudioDao and stays blank if the book has no
        // cached rows, since showLessonList skips empty lists.
        if (NetworkUtils.isNetworkAvailable(context)) {
            loadLessonsFromServer();
        } else {
            lessons = ListenAudioDao.queryByBook(bookId);
            showLessonList();
        }
    }

    @Override
    protected void setListeners() {
        backButton.setOnClickListener(this);
        lessonListView.setOnItemClickListener(lessonClickListener);

        bottomPlayerView.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    /**
     * 课程点击监听：设置播放列表，开始播放，并跳转播放器页。
     */
    private AdapterView.OnItemClickListener lessonClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
            // Playback is refused until MyApplication reports that it is initialized.
            if (MyApplication.isInitialized == false) {
                GlobalToast.showMessage(context, "请在家长中心登录");
                return;
            }
            // position indexes lessons directly, which lines up because the adapter is built from
            // this same list. A lesson with no audioUrl is listed but cannot be played.
            ListenAudio audio = lessons.get(position);
            if (audio != null) {
                if (StringUtils.isEmpty(audio.audioUrl)) {
                    GlobalToast.showMessage(context, "暂未开通，再等等吧！");
                    return;
                }

                // 播放
                FMListenPlayManager.getInstance().play(audio.bookId,
                        audio.audioId, position, audio.audioName, audio.audioUrl);

                // The player page gets only the book name; the lesson itself reaches it through
                // FMListenPlayManager.
                Intent intent = new Intent(context, FMListenPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bookName", bookTitle);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }
    };

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.bottomPlayerCom:
                // Both bar actions call restoreLastPlay first, so the manager is asked to restore
                // the last session before the player page or the service uses it.
                FMListenPlayManager.getInstance().restoreLastPlay();
                intent = new Intent(context, FMListenPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bookName", currentBookName);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.playingBookButton:
                FMListenPlayManager.getInstance().restoreLastPlay();

                // The service receives only a toggle command; the button image changes later, when
                // its broadcast comes back through PlayServiceCommandReceiver.
                intent = new Intent(context, FMListenPlayerService.class);
                intent.putExtra("cmd", FMConstants.CMD_TOGGLE_PAUSE);
                context.startService(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lessons != null) {
            lessons.clear();
        }
        lessons = null;
        Log.info(tag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, the rotation stops and the receiver is removed, so no broadcast reaches
        // handler while the page is hidden; onResume registers a fresh receiver and rebuilds the
        // bar.
        stopCoverRotation();
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }
        commandReceiver = null;
    }

    private void stopCoverRotation() {
        coverView.clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;
        restoreLastPlayingBook();
        registerPlayReceiver();
    }

    private void restoreLastPlayingBook() {
        // The bar starts hidden and is shown only when a last book id is found, first in the
        // manager and then in the values stored in AppConfig.
        bottomPlayerView.setVisibility(View.GONE);
        String lastBookId = FMListenPlayManager.getInstance().bookId;
        String lastAudioName = FMListenPlayManager.getInstance().audioName;
        if (StringUtils.isEmpty(lastBookId)) {
            lastBookId = AppConfig.getInstance().getString("fm_listen_last_bookid");
        }
        if (StringUtils.isNotEmpty(lastBookId)) {
            if (StringUtils.isEmpty(lastAudioName)) {
                lastAudioName = AppConfig.getInstance().getString("fm_listen_last_audioname");
            }
            bottomPlayerView.setVisibility(View.VISIBLE);

            ListenBook book = ListenBookDao.queryBook(lastBookId);
            if (book != null) {
                currentBookName = book.bookName;
                // Book name and audio name are joined with no separator: "Book" and "Lesson 1"
                // give "BookLesson 1".
                bookNameView.setText(book.bookName + lastAudioName);
            }

            //从SD卡获取该图片并显示
            String bookCoverPath = StorageUtils.getStoragePath() + File.separator + "fm" + File.separator + AppConstants.getSeparator() + lastBookId + File.separator + "thumbnail.png";
            // The path is built the same way as in cacheCoverThumbnail, so both refer to the same
            // thumbnail.png for a given book id.
            Bitmap bitmap = BitmapUtils.decodeFile(bookCoverPath, 0);
            coverView.setImageBitmap(bitmap);
        }
    }

    private void registerPlayReceiver() {
        commandReceiver = new PlayServiceCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fm.listen.playUpdate");
        try {
            // Only senders holding this permission can deliver the broadcast; an
            // IllegalArgumentException from registration is caught and printed.
            registerReceiver(commandReceiver, filter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // 接收 FMListenPlayerService 广播的播放状态变化，驱动播放条显示和封面旋转。
    public class PlayServiceCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // A missing cmd extra reads as 0.
            int cmd = intent.getIntExtra("cmd", 0);

            switch (cmd) {
                case FMConstants.CMD_PROGRESS:
                    // Progress broadcasts repeat during playback; isActive limits them to one
                    // rotation restart per resume.
                    if (isActive) {
                        handler.sendEmptyMessage(MSG_RESUME_ROTATION);
                    }
                    break;
                case FMConstants.CMD_PREPARED:
                    handler.sendEmptyMessage(MSG_REFRESH_PLAYING_BOOK);
                    break;
                case FMConstants.CMD_STARTED:
                    // While audio plays, the button shows the pause image, and after a pause or an
                    // error it shows the play image. That is why STARTED maps to MSG_SHOW_PAUSED,
                    // and PAUSED or ERROR map to MSG_SHOW_PLAYING.
                    handler.sendEmptyMessage(MSG_SHOW_PAUSED);
                    break;
                case FMConstants.CMD_ERROR:
                case FMConstants.CMD_PAUSED:
                    handler.sendEmptyMessage(MSG_SHOW_PLAYING);
                    break;
            }
        }
    }

    private void loadLessonsFromServer() {
        String serverUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);

        // Each request gets a new random id, which is passed to MyApplication.getRequestParams.
        String requestId = String.valueOf(new Random().nextLong());
        RequestParams params = MyApplication.getRequestParams(requestId);

        FmDetailRequest request = new FmDetailRequest(bookId, serverUrl, params);
        HttpHelper.get(request.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String returnJson, Call call) {
                // A cancelled call or an empty body leaves the list as it is, without falling back
                // to the cache.
                if (call.isCanceled()) {
                    return;
                }
                if (StringUtils.isEmpty(returnJson)) {
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(returnJson);
                    String code = jo.getString("code");
                    if (code != null && code.equals("200")) {
                        //正确得到数据
                        JSONArray jsonArray = jo.getJSONArray("list");
                        int listSize = jsonArray.length();
                        // An empty list from the server leaves the cached rows in place. Otherwise
                        // the book's rows are deleted first and each entry is saved as it is
                        // parsed, so the cache ends up holding this reply. If lessons was already
                        // filled, the new entries are appended to it.
                        if (listSize >= 1) {

                            ListenAudioDao.deleteByBook(bookId);
                            if (lessons == null) {
                                lessons = new ArrayList<>();
                            }
                            for (int i = 0; i < listSize; i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                ListenAudio audio = new ListenAudio();
                                audio.audioId = jsonObject.optString("id");
                                audio.audioName = jsonObject.optString("name");
                                audio.audioUrl = jsonObject.optString("url");
                                audio.bookId = jsonObject.optString("bookid");
                                ListenAudioDao.saveAudio(audio.bookId, audio.audioName, audio.audioId, audio.audioUrl);
                                lessons.add(audio);
                            }
                            showLessonList();
                        }
                    }
                } catch (final Exception e) {
                    // If parsing throws partway through, the rows saved so far stay cached, and
                    // showCachedLessons shows that partial list because lessons is no longer
                    // empty.
                    e.printStackTrace();
                    showCachedLessons();
                }
            }

            // On failure the rows cached earlier are shown, if any.
            @Override
            public void onFailure(final Call call, final Exception e) {
                GlobalToast.showMessage(context, "网络请求失败");
                showCachedLessons();
            }
        });
    }

    private void showCachedLessons() {
        // Reads the cache only when nothing is loaded in memory, so a partly filled list wins over
        // the stored rows.
        if (lessons == null || lessons.isEmpty()) {
            lessons = ListenAudioDao.queryByBook(bookId);
        }
        showLessonList();
    }

    private void startCoverRotation() {
        // The animation is loaded once and reused; the linear interpolator keeps the spin at a
        // steady speed across repeats.
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
        }
        coverView.startAnimation(rotateAnimation);
    }

    private void cacheCoverThumbnail() {
        // 下载封面并保存为本地圆形缩略图
        if (StringUtils.isNotEmpty(bookId) &&
                StringUtils.isNotEmpty(bookCoverUrl)) {
            String coverDir = StorageUtils.getStoragePath() + File.separator + "fm" + File.separator + AppConstants.getSeparator() + bookId;
            FileUtils.createDirectory(coverDir);
            String thumbnailPath = coverDir + File.separator + "thumbnail.png";
            // An existing thumbnail is kept as is, even if bookCoverUrl is different this time.
            if (new File(thumbnailPath).exists()) {
                return;
            }

            // The download and image work run on a plain background thread that captures
            // thumbnailPath. A failed load returns without writing a file, so the next visit tries
            // again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(bookCoverUrl);
                    if (bitmap == null) {
                        return;
                    }
                    // The cover is cropped to a square before it is rounded, then written as PNG
                    // at quality 100; the intermediate bitmaps are recycled afterwards.
                    Bitmap cropBitmap = BitmapUtils.cropToSquare(bitmap);
                    Bitmap circleBitmap = BitmapUtils.toRoundBitmap(cropBitmap);
                    BitmapUtils.saveAsPng(circleBitmap, thumbnailPath, 100);
                    if (!cropBitmap.isRecycled()) {
                        cropBitmap.recycle();
                    }
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }).start();
        }
    }

    private void showLessonList() {
        //呈现课程列表
        if (lessons != null && lessons.size() > 0) {
            BookContentAdapter adapter = new BookContentAdapter(
                    context, lessons);
            lessonListView.setAdapter(adapter);
        }
    }

    private void showPlayIcon() {
        playButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_play));
        stopCoverRotation();
    }

    private void showPauseIcon() {
        playButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_pause));
        startCoverRotation();
    }

    /**
     * Acts once per resume: it clears isActive, shows the pause image and restarts the rotation,
     * so a page opened while audio is already playing catches up on the next progress broadcast.
     */
    private void resumeCoverRotation() {
        if (isActive) {
            isActive = false;
            playButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_pause));
            startCoverRotation();
        }
    }

    /**
     * Unlike restoreLastPlayingBook, this reads only the manager, with no AppConfig fallback, and
     * does not change the bar's visibility.
     */
    private void refreshPlayingBook() {
        if (StringUtils.isNotEmpty(FMListenPlayManager.getInstance().bookId)) {
            ListenBook book = ListenBookDao.queryBook(FMListenPlayManager.getInstance().bookId);
            if (book != null) {
                currentBookName = book.bookName;
                bookNameView.setText(book.bookName + FMListenPlayManager.getInstance().audioName);
            }

            //从SD卡获取该图片并显示
            String bookCoverPath = StorageUtils.getStoragePath() + File.separator + "fm" + File.separator + AppConstants.getSeparator() + FMListenPlayManager.getInstance().bookId + File.separator + "thumbnail.png";
            Bitmap bitmap = BitmapUtils.decodeFile(bookCoverPath, 0);
            coverView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The values are Strings put as Serializable, and they are read back with getString in
        // readArguments.
        outState.putSerializable("bookID", bookId);
        outState.putSerializable("bookName", bookTitle);
        outState.putSerializable("bookCoverUrl", bookCoverUrl);
    }
}
