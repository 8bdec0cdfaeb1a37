/*
 * Plays a cached lesson video on one MediaPlayer and a dub recording on a second. In portrait it
 * also shows a ranked list of recordings, the user's own first, and tapping an entry plays that
 * recording instead. Surface creation drives a chain of calls. startPlayback finds or downloads
 * the recording, playAudioFile prepares it, and the audio's prepared listener calls prepareVideo.
 * The video's onPrepared then seeks both players to savedPosition, and their seek-complete
 * listeners start them. Only one track is audible at a time, chosen by isListeningDub through
 * setVolume, and a rotation releases the video and replays the chain from the saved position.
 */
package com.mibevel.PrimaryClassPhone.dub;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.remote.api.TopListLoader;
import app.log.Log;
import rank.DubRank;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.adapter.SelfFirstDubRankAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.utils.TimeUtils;
import com.view.GlobalToast;

import okhttp3.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself receives every callback of the video player and of the surface. The audio
 * player uses the separate listener fields further down, so the two players never share a callback
 * method.
 */
public class DubPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        SurfaceHolder.Callback {

    /**
     * Message codes for handler. The progress code refreshes the seek bar and time labels, and the
     * hide code removes the play and fullscreen buttons; any other code also hides them.
     */
    private static final int c_MSG_PROGRESS = 4096;
    private static final int c_MSG_HIDE_CONTROL = 4097;
    /**
     * True in landscape. It selects which views initViews looks up and guards the code that
     * touches portrait-only views such as the loading image, progress bar and list.
     */
    private boolean isFullscreen = false;//是否全屏显示
    /**
     * True means the recording is heard and the video is muted; false means the reverse. Every
     * place that sets a volume reads it, so toggling only swaps volumes and both players keep
     * running.
     */
    private boolean isListeningDub;//是否正在听配音
    /**
     * Set while a recording downloads. Touches on the video and list taps are ignored, and
     * onResume does not start another playback.
     */
    private boolean isPreparing;//是否正在加载
    private boolean controlsVisible;//是否显示控制
    private boolean isVideoPlaying;//视频是否播放中
    private boolean playbackCompleted;//是否播放完成
    /**
     * Millisecond position written by pauseVideo. onPrepared seeks both players to it, so playback
     * resumes there after the video is released and rebuilt; a list tap resets it to 0.
     */
    private int savedPosition;//保存当前播放位置，用于初始化播放位置
    /**
     * Directory holding video.mp4 and the downloaded or background recordings for the current
     * book, chapter and lesson.
     */
    private String cacheDir;//存储路径（按图书、章节、课次ID）
    /**
     * Full path of the recording to play, recomputed by startPlayback for each recordUrl.
     */
    private String localRecordPath;//本地存储路径（包括文件名）
    private String videoName;//课次名称
    private String recordUrl;//配音录音地址
    private String bookId;//图书ID
    private String chapterId;//章节ID
    private String videoId;//课次ID
    /**
     * Ranking shown in the list, with selfRecord inserted at index 0 after loading; list positions
     * index it directly.
     */
    private List<DubRank> rankList;//配音榜
    /**
     * The current user's own entry, built from stored account values plus the recording URL and
     * score passed in.
     */
    private DubRank selfRecord;//本人的录音
    /**
     * Timer thread and its single repeating task that request progress updates. cancelTimers
     * clears both and startProgressTimer recreates them.
     */
    protected TimerTask progressTask;
    protected Timer timer;
    private double score;//当前分数

    private ImageView loadingImage;
    private ProgressBar progressBar;
    private Button playButton;
    private Button fullscreenButton;
    private TextView progressText;
    private TextView durationText;
    private ListView listView;
    private View headLeftView;
    private ImageView headRightView;
    private TextView headTitle;
    private TextView toggleDubView;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Plays the dub recording. It survives rotations and is released only in onDestroy or after a
     * failed load.
     */
    private MediaPlayer audioPlayer;
    /**
     * Plays the cached video on the surface. It is released on pause, fullscreen toggle and exit,
     * and rebuilt by prepareVideo each time playback restarts.
     */
    private MediaPlayer videoPlayer;

    @Override
    protected void initViews() {
        // Landscape looks up only the surface and three controls. The other view fields are not
        // refreshed, which is why code using them checks isFullscreen.
        if (isFullscreen) {//全屏显示
            surfaceView = findViewById(R.id.surfaceView);
            playButton = findViewById(R.id.playButton);
            fullscreenButton = findViewById(R.id.fullscreenButton);
            toggleDubView = findViewById(R.id.toggleDubTextView);
        } else {
            headLeftView = findViewById(R.id.head_left);
            headRightView = findViewById(R.id.head_right);
            headTitle = findViewById(R.id.head_title);
            progressBar = findViewById(R.id.trackSeekBar);
            surfaceView = findViewById(R.id.surfaceView);
            loadingImage = findViewById(R.id.loadingImageView);
            progressText = findViewById(R.id.progressTextView);
            durationText = findViewById(R.id.durationTextView);
            listView = findViewById(R.id.listView);
            toggleDubView = findViewById(R.id.toggleDubTextView);
            playButton = findViewById(R.id.playButton);
            fullscreenButton = findViewById(R.id.fullscreenButton);
        }
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // Saved state takes priority, so a recreated activity keeps the recording and score it
        // last showed, including one chosen from the list. Intent extras are read only on a fresh
        // start.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookID");
            chapterId = savedInstanceState.getString("chapterID");
            videoId = savedInstanceState.getString("videoID");
            videoName = savedInstanceState.getString("videoName");
            recordUrl = savedInstanceState.getString("recordUrl");
            score = savedInstanceState.getDouble("score");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bookId = bundle.getString("bookID");
                chapterId = bundle.getString("chapterID");
                videoId = bundle.getString("videoID");
                videoName = bundle.getString("videoName");
                recordUrl = bundle.getString("recordUrl");
                score = bundle.getDouble("score");
            }
        }
    }

    @Override
    protected void initData() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The path is the storage root, book ID and chapter ID joined by file separators.
        // AppConstants.getSeparator() is then appended, followed directly by the video ID with no
        // separator in between.
        cacheDir = StorageUtils.getRootPath() + File.separator + bookId + File.separator + chapterId + File.separator + AppConstants.getSeparator() + videoId;
        // Built before the rank list loads so it can be placed first in whatever list arrives.
        selfRecord = new DubRank();
        selfRecord.userId = AppConfig.getInstance().getString("uid");
        selfRecord.mobile = AppConfig.getInstance().getString("username");
        selfRecord.nickName = AppConfig.getInstance().getString("nickname");
        selfRecord.recordUrl = recordUrl;
        selfRecord.score = score;
        // Playback starts with the recording audible and the original sound muted.
        isListeningDub = true;
    }

    @Override
    protected void setupViews() {
        if (isFullscreen) {
            // Landscape shows only the video, so no title or ranking is set up. Registering the
            // callback is what lets the new surface start playback.
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        } else {
            headRightView.setVisibility(View.GONE);
            headRightView.setImageResource(R.drawable.title_btn_promotion);
            headTitle.setText(videoName);
            // Five times the default scroll friction makes flings stop sooner.
            listView.setFriction(ViewConfiguration.getScrollFriction() * 5);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // After a rotation back to portrait, a list already held is reused instead of being
            // requested again.
            if (rankList != null && rankList.size() > 0) {
                showRankList();
            } else {
                loadRankList();
            }
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.dub_activity_player);
    }

    @Override
    protected void bindListeners() {
        if (isFullscreen) {
            // Landscape has no header or list, so only the surface, play, toggle and fullscreen
            // handlers are bound.
            surfaceView.setOnTouchListener(touchListener);
            playButton.setOnClickListener(this);
        } else {
            listView.setOnItemClickListener(itemClickListener);
            surfaceView.setOnTouchListener(touchListener);
            playButton.setOnClickListener(this);
            headLeftView.setOnClickListener(this);
            headRightView.setOnClickListener(this);
        }
        toggleDubView.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
    }

    @Override
    @SuppressLint({"SourceLockedOrientationActivity", "NonConstantResourceId"})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                // Removing the surface callback before going back means no later surfaceCreated
                // restarts playback during exit.
                pauseVideo();
                pauseAudio();
                releaseVideo();
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
                onBackPressed();
                break;
            case R.id.fullscreenButton:
                // pauseVideo runs before releaseVideo so the current position lands in
                // savedPosition. The rebuilt layout's surface then resumes from there.
                pauseVideo();
                pauseAudio();
                releaseVideo();
                hideControls();
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
                // The current orientation picks the target. Landscape returns to portrait with the
                // fullscreen and no-limits flags cleared, and portrait goes to landscape with both
                // set.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//设置成竖屏显示
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    // isFullscreen is set here and again in onConfigurationChanged from the
                    // reported orientation.
                    isFullscreen = false;
                } else if (getResources().getConfiguration().orientation == Configuration
                        .ORIENTATION_PORTRAIT) {//设置成横屏
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    isFullscreen = true;
                }
                break;
            case R.id.playButton:
                // After the end, seeking both players to 0 is enough to replay, because each
                // seek-complete listener starts its player when it is not playing.
                if (playbackCompleted) {//播放完成
                    seekVideo(0);
                    seekAudio(0);
                    playbackCompleted = false;
                    hideControls();
                } else if (isVideoPlaying) {//正在播放，暂停
                    pauseAudio();
                    pauseVideo();
                    // Drops a pending hide so the controls stay visible while paused.
                    handler.removeMessages(c_MSG_HIDE_CONTROL);
                    playButton.setBackgroundResource(R.drawable.dub_icon_play);
                } else {//暂停或未播放，开始播放
                    hideControls();
                    // Starts the video, then seeks the audio to the video's position, and
                    // audioSeekListener starts the audio once that seek finishes. For example, a
                    // video paused at 12000 ms seeks the audio to 12000.
                    playVideo();
                    if (videoPlayer != null) {
                        seekAudio(videoPlayer.getCurrentPosition());
                    }
                }
                break;
            case R.id.toggleDubTextView:
                // Switching only swaps volumes 1 and 0 between the players. Neither is paused or
                // seeked, so both stay aligned.
                if (isListeningDub) {
                    isListeningDub = false;
                    toggleDubView.setText("听配音");
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(1, 1);
                    }
                    if (audioPlayer != null) {
                        audioPlayer.setVolume(0, 0);
                    }
                } else {
                    isListeningDub = true;
                    toggleDubView.setText("听原音");
                    if (audioPlayer != null) {
                        audioPlayer.setVolume(1, 1);
                    }
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(0, 0);
                    }
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onPause() {
        // The video is released only after pauseVideo has saved the position. Timers and queued
        // messages are cleared so nothing touches the released player, while the audio player is
        // only paused and kept for reuse.
        super.onPause();
        pauseAudio();
        pauseVideo();
        releaseVideo();
        cancelTimers();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only when the video player is absent, no download runs and the surface outlived
        // the pause.
        if (videoPlayer == null && !isPreparing && surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            startPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears isPreparing and releases both players. A download finishing later finds the
        // activity finishing and does nothing.
        super.onDestroy();
        isPreparing = false;
        releaseAudio();
        releaseVideo();
        cancelTimers();
        if (rankList != null) {
            rankList.clear();
        }
        rankList = null;
        handler.removeCallbacksAndMessages(null);
        Log.info(tag, "onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // bookID, chapterID, videoID, videoName, recordUrl and score use the keys readArguments
        // reads, so a recreated activity restores the same lesson, recording and score.
        outState.putString("bookID", bookId);
        outState.putString("chapterID", chapterId);
        outState.putString("videoID", videoId);
        outState.putString("videoName", videoName);
        outState.putString("videoIDPath", cacheDir);
        outState.putString("recordUrl", recordUrl);
        outState.putDouble("score", score);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait or landscape leaves isFullscreen unchanged.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            isFullscreen = false;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            isFullscreen = true;
        }
        // Rebuilds the screen for the new orientation. The layout must be set before views are
        // found, and setupViews registers the new surface's callback, whose surfaceCreated
        // restarts playback.
        initLayout();
        initViews();
        bindListeners();
        setupViews();
    }

    /**
     * Run by the delayed back-key handler. The null check covers a holder already cleared by the
     * header button or the fullscreen toggle.
     */
    private void exitPlayer() {
        pauseVideo();
        pauseAudio();
        releaseVideo();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
        onBackPressed();
    }

    /**
     * 初始化音频播放器
     */
    private void initAudioPlayer() {
        // The first call creates the player with music-stream attributes and the audio listeners.
        // Later calls stop and reset the existing player back to idle so a new data source can be
        // set.
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setAudioAttributes(builder.build());
            audioPlayer.setOnCompletionListener(audioCompletionListener);
            audioPlayer.setOnErrorListener(audioErrorListener);
            audioPlayer.setOnPreparedListener(audioPreparedListener);
            audioPlayer.setOnSeekCompleteListener(audioSeekListener);
        } else {
            audioPlayer.stop();
            audioPlayer.reset();
        }
    }

    /**
     * 初始化视频播放器
     */
    private void initVideoPlayer() {
        // Works like initAudioPlayer, but the activity itself receives every callback.
        if (videoPlayer == null) {
            videoPlayer = new MediaPlayer();
            videoPlayer.setOnBufferingUpdateListener(this);
            videoPlayer.setOnCompletionListener(this);
            videoPlayer.setOnPreparedListener(this);
            videoPlayer.setOnSeekCompleteListener(this);
            videoPlayer.setOnVideoSizeChangedListener(this);
            videoPlayer.setOnErrorListener(this);
            videoPlayer.setOnInfoListener(this);
        } else {
            videoPlayer.stop();
            videoPlayer.reset();
        }
    }

    private void startPlayback() {
        // The recording is cached under cacheDir by its file name. A cached copy plays at once;
        // otherwise it is downloaded first, and DownloadTask calls playAudioFile on success.
        if (StringUtils.isNotEmpty(recordUrl)) {
            // For example, a recordUrl ending in a/b/rec7.mp3 gives cacheDir/rec7.mp3. A URL
            // without a slash uses the whole string, since lastIndexOf returns -1 and adding 1
            // gives 0.
            localRecordPath = cacheDir + File.separator + recordUrl.substring(recordUrl.lastIndexOf("/") + 1);
            File file = new File(localRecordPath);
            if (file.exists()) {
                playAudioFile();
            } else {
                // While isPreparing is true, touches and list taps are ignored. Loading stays
                // visible until playAudioFile runs or the download fails.
                isPreparing = true;
                showLoading();
                new DownloadTask(this).execute(recordUrl, localRecordPath);
            }
        } else {
            // With no recording, a background track in cacheDir is used. If that file is absent,
            // neither player is prepared and the screen stays idle.
            localRecordPath = cacheDir + File.separator + "record_compose_bg.mp3";
            File file = new File(localRecordPath);
            if (file.exists()) {
                playAudioFile();
            }
        }
    }

    /**
     * 载入录音
     */
    public void playAudioFile() {
        // Stops a download that finishes during exit from building a player on a closing activity.
        if (isFinishing()) {
            return;
        }
        isPreparing = false;//设置为false，终止准备
        hideLoading();//隐藏loading
        File file = new File(localRecordPath);
        if (file.exists()) {
            initAudioPlayer();
            try {
                audioPlayer.setDataSource(localRecordPath);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // Volume follows isListeningDub: 1 when the dub is heard and 0 when the original
                // sound is.
                final float volume = isListeningDub ? 1 : 0;
                audioPlayer.setVolume(volume, volume);
                // Synchronous prepare. The chain continues through audioPreparedListener, which
                // prepares the video. A failure drops the recording and prepares the video alone.
                audioPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                // On any setup or prepare failure the audio player is discarded so later calls see
                // null, and the video still loads without a recording.
                audioPlayer.release();
                audioPlayer = null;
                GlobalToast.showMessage(context, "加载错误");
                prepareVideo();
            }
        }
    }

    /**
     * Loads the cached video.mp4 from cacheDir onto the current surface, and onPrepared continues
     * the chain.
     */
    private void prepareVideo() {
        if (isFinishing()) {
            return;
        }
        final String filePath = cacheDir + File.separator + "video.mp4";
        File file = new File(filePath);
        // Without the file no player is created, so videoPlayer stays null and pressing play only
        // hides the controls.
        if (file.exists()) {
            initVideoPlayer();
            try {
                videoPlayer.setDataSource(filePath);
                videoPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                if (isListeningDub) {
                    videoPlayer.setVolume(0, 0);
                } else {
                    videoPlayer.setVolume(1, 1);
                }
                // Attaches the video to whichever surface surfaceCreated stored last.
                videoPlayer.setDisplay(surfaceHolder);
                videoPlayer.setScreenOnWhilePlaying(true);
                videoPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only on a playing player, so calling it twice pauses once.
     */
    private void pauseAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            Log.info(tag, "暂停音频");
        }
    }

    /**
     * Records the position before pausing. When the video is not playing, savedPosition keeps its
     * previous value.
     */
    private void pauseVideo() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            savedPosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
            isVideoPlaying = false;
            Log.info(tag, "暂停视频");
        }
    }

    /**
     * Reapplies the volume chosen by isListeningDub before starting, since the flag may have
     * changed while paused.
     */
    private void playAudio() {
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            if (isListeningDub) {
                audioPlayer.setVolume(1, 1);//打开音量
            } else {
                audioPlayer.setVolume(0, 0);//关闭音量
            }
            audioPlayer.start();//开始播放
            Log.info(tag, "播放音频");
        }
    }

    /**
     * Sets isVideoPlaying before start so showControls and ProgressTask see the new state. Unlike
     * playAudio, it does not check whether the player is already playing.
     */
    private void playVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = true;
            if (isListeningDub) {
                videoPlayer.setVolume(0, 0);
            } else {
                videoPlayer.setVolume(1, 1);
            }
            videoPlayer.start();
        }
    }

    /**
     * stop and reset come before release, and setting the field to null makes every other method
     * skip the player.
     */
    private void releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    private void releaseVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Negative positions are ignored. A completed seek triggers the matching seek-complete
     * listener, which starts the player if it is not playing.
     */
    private void seekAudio(int position) {
        if (audioPlayer != null && position >= 0) {
            audioPlayer.seekTo(position);
        }
    }

    private void seekVideo(int position) {
        if (videoPlayer != null && position >= 0) {
            videoPlayer.seekTo(position);
        }
    }

    /**
     * 显示控制按钮
     */
    private void showControls() {
        // The play button shows the pause icon while the video plays and the play icon otherwise.
        // The fullscreen button shows the icon for the opposite mode.
        controlsVisible = true;
        playButton.setVisibility(View.VISIBLE);
        if (isVideoPlaying) {
            playButton.setBackgroundResource(R.drawable.icon_pause);
        } else {
            playButton.setBackgroundResource(R.drawable.dub_icon_play);
        }
        fullscreenButton.setVisibility(View.VISIBLE);
        if (isFullscreen) {
            fullscreenButton.setBackgroundResource(R.drawable.icon_smallscreen);
        } else {
            fullscreenButton.setBackgroundResource(R.drawable.icon_fullscreen);
        }
        //播放时，延时五秒隐藏控制按钮
        if (isVideoPlaying) {
            // handler later hides both buttons, while a paused video keeps them until the next
            // touch.
            handler.sendEmptyMessageDelayed(c_MSG_HIDE_CONTROL, 5000);
        }
    }

    /**
     * Acts in portrait only, because the landscape branch of initViews does not look up this view.
     * The animation runs only if the image holds an AnimationDrawable.
     */
    public void showLoading() {
        if (!isFullscreen) {
            loadingImage.setVisibility(View.VISIBLE);
            if (loadingImage.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) loadingImage.getDrawable()).start();
            }
        }
    }

    public void hideLoading() {
        if (!isFullscreen) {
            loadingImage.setVisibility(View.GONE);
            if (loadingImage.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) loadingImage.getDrawable()).stop();
            }
        }
    }

    /**
     * 隐藏控制按钮
     */
    private void hideControls() {
        // Only the two buttons are hidden; the dub toggle and progress views stay as they are.
        controlsVisible = false;
        playButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
    }

    /**
     * 取消播放进度更新线程
     */
    private void cancelTimers() {
        // A cancelled Timer cannot schedule again, so the field is cleared and startProgressTimer
        // creates a fresh one.
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Unlike releaseVideo, this keeps the player object, but a stopped MediaPlayer must be
     * prepared again before it can play.
     */
    private void stopVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            videoPlayer.stop();
        }
    }

    /**
     * The first tick comes one second after the call and then every second. Landscape gets no
     * timer, and an existing task is not duplicated.
     */
    private void startProgressTimer() {
        if (!isFullscreen && progressTask == null) {
            progressTask = new ProgressTask();
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(progressTask, 1000, 1000);
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message and leaves view updates to
     * handler on the main thread.
     */
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            if (videoPlayer != null && isVideoPlaying && !isFullscreen) {
                handler.sendEmptyMessage(c_MSG_PROGRESS);
            }
        }
    }

    /**
     * Requests the ranking for this lesson from the production domain, with request parameters
     * built around a fresh random value. A failure is only logged and leaves the list unset.
     */
    private void loadRankList() {
        RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        final String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        final TopListLoader loader = new TopListLoader(domain, params, bookId, chapterId, videoId);
        HttpHelper.get(loader.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.error(tag, "获取排名失败");
            }

            @Override
            public void onSuccess(String s, Call call) {
                // A cancelled call changes nothing in the list.
                if (call.isCanceled()) {//用户停止请求
                    return;
                }
                // A null or empty parse result becomes an empty list, so the user's own entry
                // still appears alone.
                List<DubRank> rankList = loader.parseResponse(s);
                Log.info(tag, "获取排名成功");
                if (rankList != null && rankList.size() > 0) {
                    DubPlayerActivity.this.rankList = rankList;
                } else {
                    DubPlayerActivity.this.rankList = new ArrayList<>();
                }
                // The user's entry always takes index 0, ahead of the server ranking.
                DubPlayerActivity.this.rankList.add(0, selfRecord);
                showRankList();
            }
        });
    }

    /**
     * Builds a new adapter on every call, and does nothing in landscape, where the list view is
     * not shown.
     */
    private void showRankList() {
        if (!isFullscreen) {
            if (rankList != null && rankList.size() >= 1) {
                SelfFirstDubRankAdapter adapter = new SelfFirstDubRankAdapter(context, rankList);//添加适配器
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * The progress bar range becomes the duration in milliseconds. Both players then seek to
     * savedPosition and their seek listeners start them, so playback begins at the saved point,
     * which is 0 on the first run.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.info(tag, "video onPrepared..........");
        if (!isFullscreen) {
            progressBar.setMax(videoPlayer.getDuration());
        }
        playbackCompleted = false;
        seekVideo(savedPosition);
        seekAudio(savedPosition);
        startProgressTimer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.info(tag, "video onCompletion..........");
        pauseAudio();
        playbackCompleted = true;
        isVideoPlaying = false;
    }

    /**
     * Starts the video after any seek, including the one from onPrepared and the replay seek from
     * the play button.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (!videoPlayer.isPlaying()) {
            playVideo();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.error(tag, "video onError.........." + what);
        stopVideo();
        pauseAudio();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.info(tag, "onInfo" + what);
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            hideControls();//隐藏控制按钮
        }
        return false;
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Positions are in milliseconds and are cut to whole seconds before formatting;
                // for example, 75400 ms becomes 75.
                case c_MSG_PROGRESS:
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        progressBar.setProgress(videoPlayer.getCurrentPosition());
                        String progressText = TimeUtils.formatTime((videoPlayer.getCurrentPosition() / 1000));
                        String durationText = TimeUtils.formatTime((videoPlayer.getDuration() / 1000));
                        DubPlayerActivity.this.progressText.setText(progressText);
                        DubPlayerActivity.this.durationText.setText(durationText);
                    }
                    break;
                // Shares its body with default, so any unknown message also hides the controls.
                case c_MSG_HIDE_CONTROL:
                default:
                    hideControls();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The audio reaching its end only sets the flag, and only while the video is not playing. A
     * longer video keeps playing.
     */
    private final MediaPlayer.OnCompletionListener audioCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (!isVideoPlaying) {
                playbackCompleted = true;
            }
        }
    };

    /**
     * Returning false makes MediaPlayer call audioCompletionListener as well, which marks playback
     * complete once the video is no longer playing.
     */
    private final MediaPlayer.OnErrorListener audioErrorListener = (mediaPlayer, what, extra) -> {
        pauseVideo();
        GlobalToast.showMessage(context, "加载错误");
        return false;
    };

    /**
     * The video is prepared only after the audio, so the audio player already exists when the
     * video's onPrepared seeks it.
     */
    private final MediaPlayer.OnPreparedListener audioPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.info(tag, "音频准备好播放");
            isPreparing = false;//设置为false，终止准备
            hideLoading();//隐藏loading
            prepareVideo();
        }
    };

    public void logVideoSize(int width, int height) {
        Log.info(tag, "onVideoSizeChanged.........." + width + ":" + height);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Reports with a width of 0 are not logged.
        if (width > 0) {
            logVideoSize(width, height);
        }
    }

    /**
     * Counterpart of the video's onSeekComplete: the audio starts after each seek unless it is
     * already playing.
     */
    private final MediaPlayer.OnSeekCompleteListener audioSeekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            if (!audioPlayer.isPlaying()) {
                playAudio();
            }
        }
    };

    /**
     * Tapping an entry plays that recording from the start with the dub audible. Taps are ignored
     * while a download runs, and when MyApplication.isInitialized is false a login prompt is shown
     * instead.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.info(tag, "onItemClick");
            if (isPreparing) {//准备中
                return;
            }
            if (MyApplication.isInitialized) {
                // The position maps straight to rankList, so the first row is the user's own
                // recording.
                DubRank dubRank = rankList.get(position);
                if (dubRank != null) {
                    pauseVideo();//暂停视频并保存当前播放位置
                    pauseAudio();//暂停音频
                    isListeningDub = true;
                    toggleDubView.setText("听原音");
                    recordUrl = dubRank.recordUrl;
                    // Overrides the position pauseVideo just saved, so the chosen recording and
                    // the video restart at 0.
                    savedPosition = 0;
                    startPlayback();
                }
            } else {
                GlobalToast.showMessage(context, "请登录");
            }
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.info(tag, "onBufferingUpdate" + percent);
    }

    /**
     * Each new surface runs the whole chain again from startPlayback. After onPause releases the
     * video, or after a rotation rebuilds the layout, this resumes playback at savedPosition.
     * onResume runs it only when the surface outlived the pause, so no surfaceCreated follows.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stores the holder of the new surface, which prepareVideo attaches to the video player.
        surfaceHolder = holder;
        Log.info(tag, "surfaceCreated............");
        startPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.info(tag, "surfaceChanged..........");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(tag, "surfaceDestroyed..........");
        stopVideo();
        pauseAudio();
    }

    /**
     * Each press on the surface toggles the controls, and touches are ignored while preparing.
     * Every path returns false, leaving the touch unconsumed.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (isPreparing) {//准备中
                return false;
            } else {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (controlsVisible) {//显示控制按钮时，隐藏
                        hideControls();
                    } else {//否则，显示控制按钮，并启动延时隐藏定时器
                        showControls();
                        if (isVideoPlaying) {
                            // showControls already queued a hide. Removing before resending leaves
                            // one, counted from this touch.
                            handler.removeMessages(c_MSG_HIDE_CONTROL);
                            handler.sendEmptyMessageDelayed(c_MSG_HIDE_CONTROL, 5000);
                        }
                    }
                    return false;
                }
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final DubPlayerActivity activity = DubPlayerActivity.this;
            new Handler().postDelayed(() -> activity.exitPlayer(), 300);
        }
        return false;
    }

    private static class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * The task holds the activity weakly, so it does not keep a closed activity in memory
         * while downloading.
         */
        private final WeakReference<DubPlayerActivity> activityRef;

        DownloadTask(DubPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            DubPlayerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // "1" means the whole body was written, and "0" means a non-OK response or an
            // exception. params holds the URL and then the target path.
            String result = "0";
            HttpURLConnection connection = null;
            File tempFile = new File(params[1]);
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 response opens the target file, so other status codes leave
                // nothing on disk.
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = connection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    result = "1";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial file is removed so the exists check in startPlayback does not treat it
                // as a cached recording.
                tempFile.delete();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String s) {
            // A null result comes only from the early return in doInBackground. The activity is
            // then either gone or finishing, which still holds here, so s is not null below.
            DubPlayerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (s.equals("1")) {//下载完成
                activity.playAudioFile();
            } else {//下载错误
                // On failure the loading state is cleared so touches and list taps work again, and
                // no player is prepared.
                activity.isPreparing = false;
                activity.hideLoading();
                GlobalToast.showMessage(activity, "加载错误");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
