/*
 * Runs the dubbing editor screen, where the user records their voice over each line of a local
 * video. The video plays on a SurfaceView and loops the selected subtitle line from the SRT file.
 * Recording goes through the speech evaluator, which writes "<index>.wav" under videoDir and
 * returns a score stored on that Subtitle; the recording is then played back over the muted video.
 * A 500 ms Timer task runs off the main thread and only posts messages to mHandler, which does the
 * player and view work on the main looper. Scores persist as a "|"-joined draft string that
 * loadSubtitles reads back. Preview hands the list to AudioTaskService and waits for its broadcast
 * before opening the player screen.
 */
package com.mibevel.PrimaryClassPhone.dub;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.FinalResult;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.adapter.DubLineAdapter;
import com.mibevel.PrimaryClassPhone.dub.audio.service.AudioTaskService;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.ActivityUtils;
import com.utils.DateUtils;
import com.utils.DeviceUtils;
import com.utils.DeviceIdUtils;
import com.utils.DialogUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.utils.TimeUtils;
import com.view.GlobalToast;
import app.log.Log;
import app.subtitle.Subtitle;
import app.subtitle.SrtParser;
import app.dubbing.UserDraftDao;
import translate.SignedTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配音编辑界面
 */
public class DubEditActivity extends BaseActivity implements
        OnCompletionListener, OnPreparedListener, OnErrorListener,
        OnBufferingUpdateListener, OnVideoSizeChangedListener,
        OnSeekCompleteListener, OnInfoListener, SurfaceHolder.Callback {

    /**
     * Message codes for mHandler. PROGRESS, REFRESH_LIST, SEEK_VIDEO and RECORD_END are posted
     * from the timer thread, FINISH_COMPOSE from jumpToPlayer and DOWNLOAD_DONE from the download
     * callback; the values only need to differ from one another.
     */
    private static final int MSG_PROGRESS = 0x1000;
    private static final int MSG_REFRESH_LIST = 0x1001;
    private static final int MSG_SEEK_VIDEO = 0x1002;
    private static final int MSG_RECORD_END = 0x1003;
    private static final int MSG_FINISH_COMPOSE = 0x1006;
    private static final int MSG_DOWNLOAD_DONE = 0x1031;
    /**
     * Passed to ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_PERMISSION = 0;

    private String videoName = null;
    private String bookId = null;
    private String chapterId = null;
    private String videoId = null;
    /**
     * Folder for this video's files: video.mp4, subtitle.srt, one recording per line named by list
     * index, and the composition temporaries removed by deleteTempFiles; built in initData.
     */
    private String videoDir = null;
    /**
     * Selected position in subtitles; it also names the recording file, so it must stay equal to
     * currentItem's index or a recording is written to, or played from, the wrong line's file.
     */
    private int currentIndex = 0;
    /**
     * Set by toggleRecording before the evaluation starts and cleared on stop, on MSG_RECORD_END
     * or on reselection; while true, taps, the play button, preview and loop seeks are ignored so
     * the take is not disturbed.
     */
    private boolean isRecording = false;
    /**
     * True while a recorded line (or replayed take) is playing; set before playAudio and cleared
     * by completion, error, pause or reselection, and, like isRecording, it blocks most user
     * actions.
     */
    private boolean isAudioPlaying = false;
    /**
     * volatile because the timer thread reads it to decide whether to post progress updates and
     * loop seeks.
     */
    private volatile boolean isVideoPlaying = false;
    private List<Subtitle> subtitles;
    private Subtitle currentItem;
    private MediaPlayer audioPlayer;
    /**
     * volatile because PlaybackProgressTask reads it from the timer thread while the main thread
     * may release it and set it to null.
     */
    private volatile MediaPlayer videoPlayer;
    /**
     * Stays null when initSpeechUtility skips setup, which makes startEvaluation return early and
     * the preview button do nothing.
     */
    private SpeechUtility speechUtility;
    private SpeechEvaluator speechEvaluator;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private DubLineAdapter wordAdapter;
    private boolean isDownloading;
    /**
     * Local MP3 path for the looked-up word's pronunciation; set in speakClickListener before
     * downloadRecording so the download callback and MSG_DOWNLOAD_DONE use the same path.
     */
    private String audioFilePath;
    /**
     * Lower-cased, file-name form of the word from speakWord; it keys both the cached lookup
     * (.txt) and the pronunciation (.mp3) in the dub directory.
     */
    private String wordText;
    private View wordView, wordTopView;
    private TextView chineseTextView, phoneticSoundText, translationTextView, phoneticSoundButton;
    /**
     * Pronunciation URL from the lookup result's basic.us-speech entry, reset to empty by
     * parseWordResult when a new word is shown.
     */
    private String usSpeechUrl;

    /**
     * A non-null progressTask means the timer is running; startProgressTimer uses this as its
     * guard, so cancelProgressTimer must null it.
     */
    private TimerTask progressTask;
    private Timer progressTimer;
    private ProgressBar trackSeekBar;

    /**
     * Registered in onResume and unregistered in onPause, so composition results are only received
     * while the screen is in the foreground.
     */
    private AudioTaskReceiverFromService audioTaskReceiver;
    private IntentFilter receiverFilter;

    private TextView progressTextView;
    private TextView durationTextView;
    private Button deleteButton;
    private Button previewButton;
    private ListView listView;
    private View playButton;
    private ImageView headRight;
    private View headLeft;
    private TextView headTitle;
    private String chapterName;
    private final String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};

    /**
     * Only clears the flag; the timer then stops sending progress and loop seeks until playVideo
     * sets it again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.info(tag, "onCompletion..........");
        isVideoPlaying = false;
    }

    /**
     * Releases both players, the timer and the evaluator. removeCallbacksAndMessages also drops
     * queued timer messages and a pending delayed MSG_FINISH_COMPOSE, so nothing runs against
     * released objects afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        listView.setOnScrollListener(null);
        releaseAudioPlayer();
        releaseVideoPlayer();
        cancelProgressTimer();
        releaseEvaluator();
        if (subtitles != null) {
            subtitles.clear();
        }
        subtitles = null;
        currentItem = null;
        mHandler.removeCallbacksAndMessages(null);
        Log.info(tag, "onDestroy");
    }

    /**
     * For MEDIA_ERROR_UNKNOWN or -38 the player is only stopped and kept, so the next startVideo
     * can reset and reuse it. For other codes it is released and nulled, and startVideo's
     * initVideoPlayer builds a new one. Returning true reports the error as handled, so
     * MediaPlayer does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.error(tag, "onError.........." + what);
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                || what == -38) {
            stopVideo();
        } else {
            if (videoPlayer != null) {
                isVideoPlaying = false;
                videoPlayer.stop();
                videoPlayer.reset();
                videoPlayer.release();
                videoPlayer = null;
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.info(tag, "onInfo" + what);
        // The play overlay is hidden when buffering ends; returning false leaves the info event
        // unconsumed.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // 缓冲完毕
            playButton.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * On back, the exit runs 300 ms later on a Handler bound to the calling thread's looper. If
     * any line has a positive score and the app is initialized, the keep/delete dialog is shown;
     * otherwise the screen exits at once. Other keys pass through with false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Handler handler = new Handler();
            if (hasScores() && MyApplication.isInitialized) {
                // 存在评分，提示用户
                handler.postDelayed(() -> handleBackWithPrompt(), 300);
            } else {
                handler.postDelayed(() -> exitActivity(), 300);
            }
        }
        return false;
    }

    /**
     * The flags are cleared explicitly because pauseAudio only clears isAudioPlaying when the
     * player is actually playing. Cancelling the timer stops loop seeks and progress posts while
     * the screen is hidden; onItemClick restarts it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dismissLoading();
        isRecording = false;
        isAudioPlaying = false;
        pauseAudio();
        pauseVideo();
        unregisterAudioReceiver();
        cancelProgressTimer();
    }

    /**
     * Runs once the synchronous prepare in startVideo finishes, but only when a line is selected.
     * The seek bar range becomes the duration in milliseconds, volume is restored, and the seek to
     * the line's beginTime leads onSeekComplete to start playback. Without subtitles the video
     * stays prepared but is never started.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.info(tag, "onPrepared..........");
        if (subtitles != null && currentItem != null) {
            trackSeekBar.setMax(videoPlayer.getDuration());
            videoPlayer.setVolume(1.0f, 1.0f);
            seekVideoTo(currentItem.beginTime);
            startProgressTimer();
        }
    }

    /**
     * Only reports a denial; a later toggleRecording checks the permission again and shows the
     * request dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_PERMISSION && !verifyPermissions(grantResults)) {
            // 没有录音权限
            GlobalToast.showMessage(context, "必须同意录音权限才能配音！");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerAudioReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bookID", bookId);
        outState.putString("chapterID", chapterId);
        outState.putString("videoID", videoId);
        outState.putString("videoName", videoName);
        outState.putString("chapterName", chapterName);
    }

    /**
     * Any completed seek on a paused player starts playback. This is how seekVideoTo works as
     * "play from here" for line selection, the loop seek in the timer, recording start and
     * evaluation playback. It also means a seek made while paused, such as the reset after delete,
     * resumes the video.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (!videoPlayer.isPlaying()) {
            playVideo();
        }
    }

    /**
     * A zero width is reported before the real size is known, so only positive sizes are passed
     * on.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width > 0) {
            onVideoSizeAdjusted(width, height);
        }
    }

    public void onVideoSizeAdjusted(int width, int height) {
        Log.info(tag, "onVideoSizeChanged.........." + width + ":" + height);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.info(tag, "onBufferingUpdate" + percent);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.info(tag, "surfaceChanged..........");
    }

    /**
     * setDisplay needs a live surface, so the video is prepared from here. When the surface is
     * created again after coming back from the background, startVideo resets the player, and
     * onPrepared seeks back to the selected line.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        Log.info(tag, "surfaceCreated............");
        startVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(tag, "surfaceDestroyed..........");
        stopVideo();
    }

    /**
     * Receives status broadcasts from AudioTaskService with action "com.audioTaskUpdate". cmd 1
     * opens the player screen, cmd 4 shows a failure toast, and any other value only dismisses the
     * loading dialog shown by startCompose.
     */
    public class AudioTaskReceiverFromService extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null && intent.getAction().equals("com.audioTaskUpdate")) {
                    int cmd = intent.getIntExtra("cmd", -1);

                    Log.info(tag, "从service发出动作：" + cmd);
                    // Dismissed before the switch, so the composing dialog closes on any
                    // broadcast, including codes the switch does not handle.
                    dismissLoading();
                    switch (cmd) {
                        case 1:
                            jumpToPlayer();
                            break;
                        case 4:
                            GlobalToast.showMessage(DubEditActivity.this.context, "合成失败！");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background Runnable thread
     */
    private class PlaybackProgressTask extends TimerTask {

        /**
         * Runs every 500 ms on the Timer's background thread. It never touches views or calls
         * player methods that change state; it reads fields and posts to mHandler, which does the
         * work on the main thread.
         */
        @Override
        public void run() {
            if (currentItem == null || wordAdapter == null) {
                return;
            }

            // While recording, position advances by one tick to estimate elapsed time. At duration
            // + 500 it is clamped and MSG_RECORD_END is posted; removeMessages first keeps only
            // one pending. Example: toggleRecording sets position to 0, duration 2300; the ticks
            // reach 500, 1000, 1500, 2000, 2500, then 3000 ≥ 2800, so the sixth tick, about 3 s
            // in, clamps to 2800 and ends the take.
            if (isRecording) {
                currentItem.position += 500;
                if (currentItem.position >= currentItem.duration + 500) {
                    isRecording = false;
                    currentItem.position = currentItem.duration + 500;
                    mHandler.removeMessages(MSG_RECORD_END);
                    mHandler.sendEmptyMessage(MSG_RECORD_END);
                }

                // Posted every recording tick so the adapter can redraw each line's recording
                // state and position.
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }

            // The volatile field is read once into a local so a release on the main thread between
            // the null check and the calls cannot null this reference.
            MediaPlayer player = videoPlayer;
            if (player != null && isVideoPlaying) {
                // 更新播放界面上的秒数和进度条
                mHandler.sendEmptyMessage(MSG_PROGRESS);
                int playerPosition;
                // getCurrentPosition throws IllegalStateException if the main thread has stopped
                // or reset the player meanwhile; that tick is then skipped.
                try {
                    playerPosition = player.getCurrentPosition();
                } catch (IllegalStateException e) {
                    return;
                }
                // Loops the selected line. Past endTime, with no take or playback running, the
                // video is sent back to beginTime and onSeekComplete resumes it. While recording
                // or playing back, no seek is posted; MSG_RECORD_END or the audio completion
                // pauses the video instead.
                if (playerPosition > currentItem.endTime) {
                    if (!isRecording && !isAudioPlaying) {
                        mHandler.sendEmptyMessage(MSG_SEEK_VIDEO);
                    }
                }
            }
        }
    }

    /**
     * When a take finishes playing, the muted video is paused with it and the play overlay
     * returns. The video volume stays at 0 until a play action or selection sets it back to 1.0.
     */
    private final OnCompletionListener audioCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            isAudioPlaying = false;
            pauseVideo();
            playButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * onAudioError returns false, so MediaPlayer also invokes the completion listener, which
     * pauses the video and shows the play overlay.
     */
    private final OnErrorListener audioErrorListener = this::onAudioError;
    /**
     * playAudio calls the synchronous prepare(), and this listener then starts playback.
     */
    private final OnPreparedListener audioPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            audioPlayer.start();
        }
    };
    /**
     * Runs all player and view work from the timer, download and delayed posts on the main looper,
     * so those objects are changed from one thread only.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // isPlaying is checked again because the message was queued from the timer
                    // thread earlier. Positions are in milliseconds and divided by 1000 for
                    // display, e.g. 65432 → 65 seconds.
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        trackSeekBar.setProgress(videoPlayer.getCurrentPosition());
                        String position = TimeUtils.formatSeconds(videoPlayer.getCurrentPosition() / 1000);
                        String duration = TimeUtils.formatSeconds(videoPlayer.getDuration() / 1000);
                        progressTextView.setText(position);
                        durationTextView.setText(duration);
                    }
                    break;
                case MSG_REFRESH_LIST:
                    refreshWordList();
                    break;
                // The seek itself does not restart playback; onSeekComplete does that.
                case MSG_SEEK_VIDEO:
                    if (currentItem != null) {
                        seekVideoTo(currentItem.beginTime);
                    }
                    break;
                // Ends a take when the timer reaches the line's duration. stopEvaluating asks the
                // evaluator to finish, and its final onResult then scores the line and plays the
                // recording back.
                case MSG_RECORD_END:
                    if (currentItem != null) {
                        isRecording = false;
                        currentItem.recording = false;
                        refreshWordList();
                        pauseVideo();
                        stopEvaluating();
                        playButton.setVisibility(View.VISIBLE);
                    }
                    break;
                // Runs 3 s after the player screen is opened by jumpToPlayer. Releasing the video
                // and detaching the surface callback before onBackPressed keeps later surface
                // events from reaching this activity while it closes.
                case MSG_FINISH_COMPOSE:
                    pauseVideo();
                    pauseAudio();
                    releaseVideoPlayer();
                    surfaceHolder.removeCallback(DubEditActivity.this);
                    surfaceHolder = null;
                    onBackPressed();
                    break;
                // Plays the pronunciation on the main thread after the OkHttp callback thread has
                // finished writing the file.
                case MSG_DOWNLOAD_DONE:
                    playAudio(audioFilePath);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * A tap on the video toggles pause and play, but is ignored during a take or playback so a tap
     * cannot break the sync between voice and picture.
     */
    private final OnClickListener surfaceClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (isRecording || isAudioPlaying || videoPlayer == null) {
                return;
            }

            if (videoPlayer.isPlaying()) {
                pauseVideo();
                pauseAudio();
                playButton.setVisibility(View.VISIBLE);
                isRecording = false;
                isAudioPlaying = false;
            } else {
                playVideo();
            }
        }
    };

    /**
     * Scrolling is the main way to change line. When the list settles, the first visible row
     * becomes the selected line: any take is finished, playback paused, all selection marks
     * cleared, and the video seeks to the new line.
     */
    private final OnScrollListener listScrollListener = new OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // 当不滚动时
                case OnScrollListener.SCROLL_STATE_IDLE:
                    Log.info(tag, "onScrollStateChanged:滑动停止");
                    if (subtitles == null) {
                        break;
                    }
                    // When the last row is visible nothing changes, because rows near the bottom
                    // can never become the first visible one; those lines are reached by tapping.
                    if (listView.getLastVisiblePosition() == (subtitles.size() - 1)) {
                        // 滚动到底部
                    } else {
                        currentIndex = listView.getFirstVisiblePosition();
                        // Scrolls the chosen row back to the top so the selection lines up with
                        // the first visible position.
                        listView.smoothScrollToPosition(currentIndex);
                        stopEvaluating();
                        pauseAudio();
                        for (Subtitle subtitle : subtitles) {
                            subtitle.selected = false;
                        }
                        currentItem = subtitles.get(currentIndex);
                        if (currentItem != null) {
                            currentItem.selected = true;
                            currentItem.recording = false;
                            isRecording = false;
                            isAudioPlaying = false;
                            refreshWordList();
                            if (videoPlayer != null) {
                                videoPlayer.setVolume(1.0f, 1.0f);
                            }
                            seekVideoTo(currentItem.beginTime);
                        }
                    }
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    Log.info(tag, "onScrollStateChanged:正在滚动");
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    Log.info(tag, "onScrollStateChanged:惯性继续滚动");
                    break;
            }
        }

    };

    /**
     * Selects the tapped line. The scroll listener is detached during the programmatic smooth
     * scroll, or its idle event would reselect whatever row ends up first visible. Unlike the
     * scroll path, this cancels any take instead of finishing it, so no score is produced.
     */
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            Log.info(tag, "onItemClick");

            listView.setOnScrollListener(null);
            currentIndex = position;
            listView.smoothScrollToPosition(currentIndex);
            // After 200 ms restoreScrollListener snaps the list with setSelection and reattaches
            // the scroll listener.
            listView.postDelayed(this::restoreScrollListener, 200);
            cancelEvaluation();
            pauseAudio();
            if (subtitles != null) {
                for (Subtitle subtitle : subtitles) {
                    subtitle.selected = false;
                }
                currentItem = subtitles.get(currentIndex);
                if (currentItem != null) {
                    currentItem.selected = true;
                    currentItem.recording = false;
                    isRecording = false;
                    isAudioPlaying = false;
                    refreshWordList();
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(1.0f, 1.0f);
                    }
                    seekVideoTo(currentItem.beginTime);
                    // Restarts the timer if onPause or startCompose cancelled it; it does nothing
                    // when the timer is already running.
                    startProgressTimer();
                }
            }
        }

        private void restoreScrollListener() {
            listView.setSelection(currentIndex);
            listView.setOnScrollListener(listScrollListener);
        }
    };

    /**
     * Initialization speechListener.
     */
    private final EvaluatorListener evaluatorListener = new EvaluatorListener() {

        // Only the final result is used. The XML output is parsed and total_score_f rounded to two
        // decimals, half up, e.g. 4.125 → 4.13, and stored on the line. The video is then muted
        // and sent to the line's start, and the take is played if its file exists, so the user
        // hears their own voice over the silent picture.
        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            Log.debug(tag, "evaluator result :" + isLast);

            if (isLast && speechEvaluator != null) {
                if (result != null) {
                    String output = result.getResultString();
                    if (!TextUtils.isEmpty(output)) {
                        Log.info(tag, "测评结果：" + output);
                        XmlResultParser resultParser = new XmlResultParser();
                        FinalResult finalResult = resultParser.parse(output);
                        if (currentItem != null) {
                            // 获取单词的评分
                            BigDecimal bigDecimal = new BigDecimal(finalResult.total_score_f);
                            bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                            currentItem.score = bigDecimal.floatValue();
                        }
                    }

                    // 播放录音+视频
                    videoPlayer.setVolume(0.0f, 0.0f);
                    seekVideoTo(currentItem.beginTime);
                    // Same path that startEvaluation gave the SDK, as long as currentIndex has not
                    // changed since the take began.
                    String audioPath = videoDir + File.separator + currentIndex + ".wav";
                    File audio = new File(audioPath);
                    if (audio.exists()) {
                        currentItem.recorded = true;
                        isAudioPlaying = true;
                        playAudio(audioPath);
                    }

                    refreshWordList();
                }

                Log.info(tag, "测评结束");
            }
        }

        // A failed evaluation stores -1. hasScores (> 0) and allWordsRecorded (<= 0) treat it like
        // an unscored line, and totalScore adds it as -1.
        @Override
        public void onError(SpeechError error) {
            Log.error(tag, "测评回调出错：" + error.getErrorCode());
            if (currentItem != null) {
                currentItem.score = -1;
            }
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }
    };

    /**
     * Plays the pronunciation for wordText: the cached MP3 if it exists, otherwise a download that
     * plays on MSG_DOWNLOAD_DONE. parseWordResult also calls it with a null view, so a lookup
     * plays the word at once. The download is skipped while one is running or when offline.
     */
    private final OnClickListener speakClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StringUtils.isEmpty(wordText)) {
                return;
            }

            try {
                audioFilePath = StorageUtils.getDubDir() + File.separator + wordText + ".mp3";
                File f = new File(audioFilePath);
                if (f.exists()) {
                    // 播放
                    playAudio(audioFilePath);
                } else {
                    // 下载到本地
                    if (isDownloading || !NetworkUtils.isNetworkAvailable(context)) {
                        return;
                    }
                    downloadRecording();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The flag is set before start so the timer's next tick already sends progress and loop
     * checks.
     */
    private void playVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = true;
            videoPlayer.start();
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts scoring the current line; toggleRecording sets isRecording first, so the guard only
     * passes for a take it started. The evaluator is created on first use and reused. A running
     * evaluation is left alone.
     */
    private void startEvaluation(Subtitle subtitle) {
        if (!isRecording || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        if (StringUtils.isEmpty(subtitle.firstLine) || speechUtility == null) {
            return;
        }
        if (speechEvaluator == null) {
            speechEvaluator = SpeechEvaluator.createEvaluator(context.getApplicationContext(), null);
        }

        // 语音评测失败
        if (speechEvaluator == null) {
            return;
        }

        if (speechEvaluator.isEvaluating()) {
            return;// 评测中，会走到这里
        }

        // PARAMS is cleared first, so every setting below is applied to a blank parameter set on
        // each take.
        speechEvaluator.setParameter(SpeechConstant.PARAMS, "");
        speechEvaluator.setParameter(SpeechConstant.LANGUAGE, "en_us");
        //设置语音前端点:静音超时时间，单位ms，即用户多长时间不说话则当做超时处理
        speechEvaluator.setParameter(SpeechConstant.VAD_BOS, "4000");
        //设置语音后端点:后端点静音检测时间，单位ms，即用户停止说话多长时间内即认为不再输入，
        //自动停止录音
        speechEvaluator.setParameter(SpeechConstant.VAD_EOS, "700");
        // The SDK writes the recorded audio to this path; naming by index ties the file to the
        // line for replay, preview checks, loading and deletion.
        String audioPath = videoDir + File.separator + currentIndex + ".wav";
        Log.info(tag, "录音地址：" + audioPath);
        speechEvaluator.setParameter(SpeechConstant.ISE_AUDIO_PATH, audioPath);
        speechEvaluator.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        speechEvaluator.setParameter(SpeechConstant.SAMPLE_RATE, "16000");
        speechEvaluator.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8");
        speechEvaluator.setParameter(SpeechConstant.ISE_RESULT_LEVEL, "plain");
        speechEvaluator.setParameter(SpeechConstant.KEY_SPEECH_TIMEOUT, "10000");
        // A line ending in . ! ? or ; is scored as a sentence; anything else is scored as a word
        // list headed by "[word]". Example: "red apple" → "[word]\nred\napple". "Hello. " has a
        // trailing space, so it goes to the word branch and trims to "[word]\nHello".
        String text = subtitle.firstLine.trim();
        if (isSentence(subtitle.firstLine)) {
            // 句子
            speechEvaluator.setParameter(SpeechConstant.ISE_CATEGORY, "read_sentence");
            Log.info(tag, "评测类型:read_sentence");
        } else {
            // 单词
            text = "[word]\n" + formatWordForEvaluation(text);
            speechEvaluator.setParameter(SpeechConstant.ISE_CATEGORY, "read_word");
            Log.info(tag, "评测类型:read_word");
        }
        if (StringUtils.isNotEmpty(text)) {
            if (speechEvaluator == null) {
                return;
            }
            Log.info(tag, "评测内容:" + text);
            speechEvaluator.startEvaluating(text, null, evaluatorListener);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both fields are nulled and
     * startProgressTimer creates a fresh Timer and task.
     */
    private void cancelProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * 停止录音并取消评测
     */
    private void cancelEvaluation() {
        if (speechEvaluator != null) {
            isRecording = false;
            try {
                speechEvaluator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the player in the stopped state, which needs a reset and prepare before it can play;
     * startVideo does both through initVideoPlayer.
     */
    private void stopVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            videoPlayer.stop();
        }
    }

    /**
     * Asks only for the permissions that findDeniedPermissions returns; the result comes back to
     * onRequestPermissionsResult under REQUEST_RECORD_PERMISSION.
     */
    private void requestPermissions(String... permissions) {
        if (permissions == null) return;
        List<String> requestList = findDeniedPermissions(permissions);
        if (requestList != null) {
            ActivityCompat.requestPermissions(this, requestList.toArray(new String[requestList.size()]), REQUEST_RECORD_PERMISSION);
        }
    }

    /**
     * Nulled so the next registerAudioReceiver builds a new receiver and filter.
     */
    private void unregisterAudioReceiver() {
        if (audioTaskReceiver != null) {
            unregisterReceiver(audioTaskReceiver);
        }
        audioTaskReceiver = null;
    }

    /**
     * Sum, not average, of every line's score, including 0 for unscored lines and -1 for failed
     * ones; e.g. 3.5, 4.0 and 0 give 7.5. Sent to the player screen as "score".
     */
    private float totalScore(List<Subtitle> subtitles) {
        float totalScore = 0;

        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle subtitle = subtitles.get(i);
            if (subtitle != null) {
                totalScore += subtitle.score;
            }
        }

        return totalScore;
    }

    /**
     * Scores joined by "|" in list order; index 0 resets the builder to its own score. Example:
     * 3.5, 0.0, 4.25 → "3.5|0.0|4.25", which loadSubtitles splits back by index.
     */
    private String buildScoreString() {
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle item = subtitles.get(i);
            if (item != null) {
                if (i == 0) {
                    // 第一条字幕
                    str = new StringBuilder(String.valueOf(item.score));
                } else {
                    // 字幕之间的分隔符是"|"
                    str.append("|");
                    str.append(item.score);
                }
            }
        }

        return str.toString();
    }

    /**
     * Builds a signed lookup URL for wordText using a device-derived salt and the configured
     * service URL, then passes the JSON reply to parseWordResult unless the call was cancelled.
     * Failures are ignored, so the word panel just does not appear.
     */
    private void lookupWord() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        String salt = DeviceIdUtils.getSalt(context);
        SignedTranslator translator = new SignedTranslator(
                getResources().getString(R.string.YOUDAO_OPENAPI_URL),
                salt,
                wordText);
        HttpHelper.get(translator.translate(),
                tag,
                new ResponseCallback.StringCallback() {
                    @Override
                    public void onSuccess(String string, Call call) {
                        if (call.isCanceled()) {
                            return;
                        }
                        Log.info(tag, "有道单词：" + string);
                        parseWordResult(string);
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                    }
                });
    }

    /**
     * True only when, for every index, the line is flagged recorded, has a score above 0, and its
     * wav exists. The loop stops at the first miss. A null or empty list returns true.
     */
    private boolean allWordsRecorded() {
        boolean isAllWordRecorded = true;

        if (subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                Subtitle item = subtitles.get(i);
                if (item != null) {
                    if (!item.recorded || item.score <= 0) {
                        isAllWordRecorded = false;
                        break;
                    }
                }
                String audioPath = videoDir + File.separator + i + ".wav";
                File file = new File(audioPath);
                if (!file.exists()) {
                    isAllWordRecorded = false;
                    break;
                }
            }
        }

        return isAllWordRecorded;
    }

    /**
     * Decides whether leaving should offer to keep the draft; only positive scores count, so 0 and
     * the -1 failure value do not.
     */
    private boolean hasScores() {
        if (subtitles != null) {
            for (Subtitle item : subtitles) {
                if (item.score > 0.0f) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fades the word panel out over 500 ms.
     */
    private void hideWordView() {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(500);
        wordView.startAnimation(aa);
        wordView.setVisibility(View.GONE);
    }

    /**
     * Applies the first rule that matches. A trailing !, . or ? removes every occurrence of that
     * character, not just the last one; otherwise spaces become newlines so each word is on its
     * own line. Examples: "Hi!" → "Hi", "good morning" → "good\nmorning".
     */
    private String formatWordForEvaluation(String text) {
        String result;
        if (text.endsWith("!")) {
            result = text.replace("!", "");
        } else if (text.endsWith(".")) {
            result = text.replace(".", "");
        } else if (text.endsWith("?")) {
            result = text.replace("?", "");
        } else if (text.contains(" ")) {
            result = text.replace(" ", "\n");
        } else {
            result = text;
        }

        return result;
    }

    /**
     * Builds the take player once with its listeners. Later calls stop and reset it to the idle
     * state, which setDataSource requires.
     */
    private void resetAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setAudioAttributes(builder.build());
            audioPlayer.setOnCompletionListener(audioCompletionListener);
            audioPlayer.setOnErrorListener(audioErrorListener);
            audioPlayer.setOnPreparedListener(audioPreparedListener);
        } else {
            audioPlayer.stop();
            audioPlayer.reset();
        }
    }

    /**
     * Skipped on simulators and rooted devices; speechUtility then stays null, which turns off
     * scoring and the preview button.
     */
    private void initSpeechUtility() {
        if (DeviceUtils.isSimulator() || DeviceUtils.isRooted()) {
            return;
        }
        String param = "appid=YOUR_APP_ID";
        speechUtility = SpeechUtility.createUtility(context.getApplicationContext(), param);
    }

    private void loadSubtitles() {
        // 读取字幕
        String subtitleFilePath = videoDir + File.separator + "subtitle.srt";
        String drawScores[] = null;
        if (MyApplication.isInitialized) {
            String userId = AppConfig.getInstance().getString("uid");
            String scoreString = UserDraftDao.getScoreDetail(bookId, chapterId, videoId, userId);
            if (StringUtils.isNotEmpty(scoreString)) {
                // split takes a regular expression, so the pipe has to be escaped.
                drawScores = scoreString.split("\\|");
            }
        }

        File subtitleFile = new File(subtitleFilePath);
        if (subtitleFile.exists()) {
            subtitles = SrtParser.parseFile(subtitleFilePath);
            if (subtitles != null) {
                for (int i = 0; i < subtitles.size(); i++) {
                    Subtitle subtitle = subtitles.get(i);
                    if (subtitle != null) {
                        if (drawScores != null && drawScores.length > 0
                                && StringUtils.isNotEmpty(drawScores[i])) {
                            subtitle.score = Float.parseFloat(drawScores[i]);
                        }
                        String audioPath = videoDir + File.separator + i + ".wav";
                        File file = new File(audioPath);
                        if (file.exists()) {
                            subtitle.recorded = true;
                        }
                    }
                }
                // The first line becomes current and marked selected.
                if (subtitles.size() > currentIndex) {
                    currentItem = subtitles.get(currentIndex);
                    currentItem.selected = true;
                }
            }
        }
    }

    /**
     * First run after 500 ms, then every 500 ms; PlaybackProgressTask's += 500 step assumes this
     * period.
     */
    private void startProgressTimer() {
        if (progressTask != null) {
            return;
        }

        progressTask = new PlaybackProgressTask();
        if (progressTimer == null) {
            progressTimer = new Timer();
        }

        progressTimer.schedule(progressTask, 500, 500);
    }

    /**
     * The activity itself receives every video event. An existing player is stopped and reset to
     * idle so startVideo can set the data source again.
     */
    private void initVideoPlayer() {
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

    /**
     * Checks only the last character, so trailing whitespace makes a line count as a word list.
     */
    private boolean isSentence(String text) {
        return StringUtils.isNotEmpty(text)
                && (text.endsWith(".") || text.endsWith("!")
                || text.endsWith("?") || text.endsWith(";"));
    }

    /**
     * Clears the playback flag so actions are unblocked; returning false makes MediaPlayer also
     * call the completion listener.
     */
    private boolean onAudioError(MediaPlayer mp, int what, int extra) {
        isAudioPlaying = false;
        return false;
    }

    /**
     * Stops playback so nothing plays behind the keep/delete dialog.
     */
    private void handleBackWithPrompt() {
        pauseVideo();
        pauseAudio();
        showExitDialog();
    }

    /**
     * Detaches the surface callback before leaving so no later surfaceCreated call prepares the
     * video again.
     */
    private void exitActivity() {
        pauseVideo();
        pauseAudio();
        releaseVideoPlayer();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(DubEditActivity.this);
            surfaceHolder = null;
        }
        onBackPressed();
    }

    /**
     * The draft is written before leaving; the recordings stay on disk, so next time loadSubtitles
     * restores both scores and recorded flags.
     */
    private void saveAndExit(DialogInterface dialog, int which) {
        uploadRecordResult();
        dialog.dismiss();
        releaseVideoPlayer();
        surfaceHolder.removeCallback(DubEditActivity.this);
        surfaceHolder = null;
        onBackPressed();
    }

    /**
     * Removes the recordings, composition temporaries and the saved draft, so the next visit
     * starts blank.
     */
    private void deleteAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        deleteTempFiles();
        releaseVideoPlayer();
        // 一定不能少！
        surfaceHolder.removeCallback(DubEditActivity.this);
        surfaceHolder = null;
        onBackPressed();
    }

    private void composeAndPreview(DialogInterface dialog, int which) {
        dialog.dismiss();
        startCompose();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sets the flag that setupViews checks, so the help dialog does not open again by itself.
     */
    private static void markHelpShown(DialogInterface dialog, int which) {
        AppConfig.getInstance().put("first_show_help", true);
        dialog.dismiss();
    }

    /**
     * Checks again before asking, since the permission may have been granted while the dialog was
     * open.
     */
    private void requestRecordPermission(DialogInterface dialog, int which) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(recordPermissions);
        }
    }

    /**
     * Stops playback and the timer, shows a loading dialog, and starts AudioTaskService to compose
     * the takes. The result comes back through AudioTaskReceiverFromService. The cast needs the
     * list to be an ArrayList at runtime.
     */
    private void startCompose() {
        pauseVideo();
        pauseAudio();
        cancelProgressTimer();
        showLoading("正在合成，请稍等...");
        if (subtitles != null) {
            Intent activity = new Intent(context,
                    AudioTaskService.class);
            activity.setAction("audio_action_compose_encode");

            Bundle bundle = new Bundle();
            bundle.putSerializable("srts", (ArrayList<Subtitle>) subtitles);
            bundle.putString("bookID", bookId);
            bundle.putString("chapterID", chapterId);
            bundle.putString("videoID", videoId);
            bundle.putString("videoIDPath", videoDir);
            // Milliseconds truncated to whole seconds, e.g. 65432 → 65.
            bundle.putInt("duration", videoPlayer.getDuration() / 1000);
            activity.putExtras(bundle);

            context.startService(activity);
        }
    }

    /**
     * The adapter is created on the first call with a non-empty list and later only notified, so
     * the adapter always reads this same list object.
     */
    private void refreshWordList() {
        if (subtitles == null || subtitles.size() < 1) {
            return;
        }

        if (wordAdapter == null) {
            wordAdapter = new DubLineAdapter(this,
                    subtitles);
            listView.setAdapter(wordAdapter);
        } else {
            wordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除合成的录音文件
     */
    private void deleteTempFiles() {
        if (subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                Subtitle item = subtitles.get(i);
                if (item != null) {
                    FileUtils.deleteRecursively(videoDir + File.separator + i
                            + ".wav");
                    FileUtils.deleteRecursively(videoDir + File.separator + i
                            + ".pcm");
                }
            }
        }

        FileUtils.deleteRecursively(videoDir + File.separator + "record_joint.pcm");
        FileUtils.deleteRecursively(videoDir + File.separator + "record_compose_bg.pcm");
        FileUtils.deleteRecursively(videoDir + File.separator + "record_compose_bg.mp3");
        String userId = AppConfig.getInstance().getString("uid");
        UserDraftDao.deleteDraft(userId, bookId, chapterId, videoId);
    }

    /**
     * Positive keeps the draft through saveAndExit; negative wipes it through deleteAndExit.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("是否保留本次配音?")
                .setPositiveButton("保留", this::saveAndExit)
                .setNegativeButton("删除", this::deleteAndExit)
                .show();
    }

    /**
     * Prepares synchronously, and audioPreparedListener starts playback. On failure isAudioPlaying
     * is cleared, because a flag left true would block most actions on the screen.
     */
    private void playAudio(String filePath) {
        if (DubEditActivity.this.isFinishing()) {
            // 如果Activity已经结束，则直接忽略
            return;
        }
        resetAudioPlayer();
        try {
            audioPlayer.setDataSource(filePath);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioPlayer.prepare();
        } catch (Exception e) {
            isAudioPlaying = false;
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if video.mp4 is missing; otherwise the synchronous prepare leads to onPrepared,
     * which seeks to the selected line and starts playback.
     */
    private void startVideo() {
        if (DubEditActivity.this.isFinishing()) {
            // 如果Activity已经结束，则直接忽略
            return;
        }
        initVideoPlayer();
        String videoFilePath = videoDir + File.separator + "video.mp4";
        File video = new File(videoFilePath);
        if (video.exists()) {
            try {
                videoPlayer.setDataSource(videoFilePath);
                videoPlayer.setWakeMode(context.getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                videoPlayer.setDisplay(surfaceHolder);
                videoPlayer.setScreenOnWhilePlaying(true);
                videoPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only broadcasts from senders holding the given permission are delivered.
     * IllegalArgumentException is caught so a failed registration does not crash onResume.
     */
    private void registerAudioReceiver() {
        if (audioTaskReceiver == null) {
            audioTaskReceiver = new AudioTaskReceiverFromService();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("com.audioTaskUpdate");
        }
        try {
            registerReceiver(audioTaskReceiver, receiverFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is nulled after release, so resetAudioPlayer builds a new one on the next
     * playAudio.
     */
    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Any evaluation is cancelled before the SDK objects are destroyed; both fields are nulled so
     * nothing reaches destroyed objects.
     */
    private void releaseEvaluator() {
        if (speechEvaluator != null) {
            try {
                speechEvaluator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (speechUtility != null) {
            speechUtility.destroy();
        }
        speechUtility = null;
        if (speechEvaluator != null) {
            speechEvaluator.destroy();
        }
        speechEvaluator = null;
    }

    /**
     * Clears the playing flag first so the timer stops using the player, then releases it and
     * nulls the field.
     */
    private void releaseVideoPlayer() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * 将录音分数等数据保存
     */
    private void uploadRecordResult() {
        if (MyApplication.isInitialized) {
            String userId = AppConfig.getInstance().getString("uid");
            String scoreDetail = buildScoreString();
            String updateDt = DateUtils.formatFullDateTime(new Date());
            String name = videoName;
            UserDraftDao.saveDraft(userId, bookId, chapterId, videoId, name, scoreDetail, updateDt);
        }
    }

    /**
     * Negative positions are ignored. A completed seek goes on to onSeekComplete, which starts
     * playback when paused.
     */
    private void seekVideoTo(int position) {
        Log.info(tag, "seekVideoPositionTo = " + position);
        if (videoPlayer != null && position >= 0) {
            videoPlayer.seekTo(position);
        }
    }

    /**
     * Shown when only some lines are done; confirming composes what exists.
     */
    private void showPreviewDialog() {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("还有未完成的配音，是否现在预览?")
                .setPositiveButton("确定", this::composeAndPreview)
                .setNegativeButton("取消", DubEditActivity::dismissDialog)
                .show();
    }

    /**
     * The dialog is centred after show; its button records that help has been seen.
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("操作步骤：第1步：请听原声；第2步：跟读录音；第3步：反馈结果。\n\n评价标准：单词发音清晰；句子朗读流利；正确运用连读、重读等技巧。");
        builder.setTitle("配音说明");

        builder.setNegativeButton("确定",
                (dialog, which) -> markHelpShown(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.centerDialog(dialog);
    }

    /**
     * Skipped once the activity is destroyed, since a dialog cannot attach to it; cancel just
     * dismisses.
     */
    private void showRecordPermissionDialog() {
        if (ActivityUtils.isActivityDestroyed(this)) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("是否开启语音测评？")
                .setMessage("此功能需要开启录音权限，用于录制您的声音。")
                .setPositiveButton("确定", this::requestRecordPermission)
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * Fades the word panel in over 500 ms.
     */
    private void showWordView() {
        wordView.setVisibility(View.VISIBLE);
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(500);
        wordView.startAnimation(aa);
    }

    /**
     * Downloads usSpeechUrl into audioFilePath with a one-off OkHttp client. The callback runs on
     * OkHttp's thread, so playback is handed to mHandler through MSG_DOWNLOAD_DONE. isDownloading
     * stops speakClickListener from starting a second download.
     */
    public void downloadRecording() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(StringUtils.toSafeUrl(usSpeechUrl))
                .addHeader("Connection", "close")
                .build();

        isDownloading = true;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isDownloading = false;
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                File file = null;
                FileOutputStream os = null;
                // Copies the body to the file in 2048-byte chunks until read returns -1.
                byte[] buf = new byte[2048];
                int len = 0;
                boolean isComplete = false;
                // The flag is raised before the request is sent, and it is lowered whether the
                // write succeeded or not.
                isDownloading = true;
                try {
                    ResponseBody body = response.body();
                    if (body != null && response.isSuccessful()) {
                        is = body.byteStream();
                        file = new File(audioFilePath);
                        os = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            os.write(buf, 0, len);
                        }
                        os.flush();
                        isComplete = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                isDownloading = false;
                // A failed or partial write is deleted, so the exists() check in
                // speakClickListener never plays a truncated file.
                if (!isComplete) {
                    response.close();
                    if (file != null) {
                        file.delete();
                    }
                    return;
                }
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
            }
        });
    }

    /**
     * Opens the player screen with the identifiers, a combined chapter and video title, an empty
     * recordUrl and the summed score. MSG_FINISH_COMPOSE then closes this screen 3 s later.
     */
    private void jumpToPlayer() {
        Intent activity = new Intent(context,
                DubPlayerActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("videoID", videoId);
        bundle.putString("bookID", bookId);
        bundle.putString("chapterID", chapterId);
        bundle.putString("videoName", chapterName + " " + videoName);
        bundle.putString("recordUrl", "");
        bundle.putDouble("score", totalScore(subtitles));
        activity.putExtras(bundle);

        startActivity(activity);

        mHandler.sendEmptyMessageDelayed(MSG_FINISH_COMPOSE, 3000);
    }

    @Override
    protected void initViews() {
        // Looks up every view used later; the fields stay null until this runs, so later setup
        // needs it first.
        headLeft = findViewById(R.id.head_left);
        headRight = findViewById(R.id.head_right);
        headRight.setVisibility(View.VISIBLE);
        headRight.setImageResource(R.drawable.title_btn_help);
        headTitle = findViewById(R.id.head_title);
        trackSeekBar = findViewById(R.id.trackSeekBar);
        surfaceView = findViewById(R.id.surfaceView);
        playButton = findViewById(R.id.playButton);
        progressTextView = findViewById(R.id.progressTextView);
        durationTextView = findViewById(R.id.durationTextView);
        deleteButton = findViewById(R.id.deleteButton);
        previewButton = findViewById(R.id.previewButton);
        listView = findViewById(R.id.listView);
        wordView = findViewById(R.id.wordView);
        wordTopView = findViewById(R.id.wordTopView);
        chineseTextView = findViewById(R.id.chineseTextView);
        phoneticSoundText = findViewById(R.id.phoneticSoundText);
        phoneticSoundButton = findViewById(R.id.phoneticSoundButton);
        translationTextView = findViewById(R.id.translationTextView);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookID");
            chapterId = savedInstanceState.getString("chapterID");
            videoId = savedInstanceState.getString("videoID");
            videoName = savedInstanceState.getString("videoName");
            chapterName = savedInstanceState.getString("chapterName");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bookId = bundle.getString("bookID");
                chapterId = bundle.getString("chapterID");
                videoId = bundle.getString("videoID");
                videoName = bundle.getString("videoName");
                chapterName = bundle.getString("chapterName");
            }
        }
    }

    @Override
    protected void initData() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String dubBaseDir = StorageUtils.getStorageRoot() + File.separator + bookId;
        videoDir = dubBaseDir + File.separator + chapterId + File.separator + AppConstants.getSeparator() + videoId;
        currentIndex = 0;
        loadSubtitles();
        initSpeechUtility();
    }

    @Override
    protected void setupViews() {
        headTitle.setText(videoName);
        listView.setFriction((ViewConfiguration.getScrollFriction() * 5));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        refreshWordList();
        // 判断第一次显示帮助，并记录
        boolean isFirstShowHelp = AppConfig.getInstance().getBoolean("first_show_help");
        if (!isFirstShowHelp) {
            // 显示帮助Dialog
            showHelpDialog();
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.dub_activity_edit);
    }

    @Override
    protected void bindListeners() {
        surfaceView.setOnClickListener(surfaceClickListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(listScrollListener);
        previewButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        headLeft.setOnClickListener(this);
        headRight.setOnClickListener(this);
        wordTopView.setOnClickListener(this);
        phoneticSoundButton.setOnClickListener(speakClickListener);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteButton:
                if (isAudioPlaying || isRecording) {
                    break;
                }

                pauseVideo();
                pauseAudio();

                // Files are deleted before the in-memory flags are cleared, so the recorded flags and
                // the disk state agree after the reset.
                deleteTempFiles();
                playButton.setVisibility(View.VISIBLE);
                if (subtitles != null) {
                    for (Subtitle item : subtitles) {
                        item.recorded = false;
                        item.score = 0.0f;
                        item.recording = false;
                        item.selected = false;
                        item.position = 0;
                    }

                    currentIndex = 0;

                    listView.smoothScrollToPosition(currentIndex);
                    currentItem = subtitles.get(currentIndex);
                    if (currentItem != null) {
                        currentItem.selected = true;
                        if (videoPlayer != null) {
                            videoPlayer.setVolume(1.0f, 1.0f);
                        }
                        seekVideoTo(currentItem.beginTime);
                    }
                }

                isRecording = false;
                isAudioPlaying = false;

                refreshWordList();
                GlobalToast.showMessage(context, "已重置");
                break;
            case R.id.head_left:
                if (isAudioPlaying || isRecording) {
                    break;
                }
                pauseVideo();
                pauseAudio();

                // Same rule as the back key, but it acts at once rather than after 300 ms.
                if (hasScores() && MyApplication.isInitialized) {
                    // 存在评分，提示用户
                    showExitDialog();
                } else {
                    releaseVideoPlayer();
                    // 一定不能少！
                    surfaceHolder.removeCallback(DubEditActivity.this);
                    surfaceHolder = null;
                    onBackPressed();
                }
                break;
            case R.id.head_right:
                showHelpDialog();
                break;
            case R.id.playButton:
                // Ignored before the adapter exists or during a take or playback; restores full
                // volume in case a take left the video muted.
                if (wordAdapter != null && !isRecording && !isAudioPlaying) {
                    pauseAudio();
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(1.0f, 1.0f);
                    }
                    playVideo();
                }
                break;
            case R.id.previewButton:
                // Needs the speech SDK. If every line is done it composes directly; if some are
                // done it asks first; if none are, it only shows a hint.
                if (isAudioPlaying || isRecording || speechUtility == null) {
                    break;
                }

                if (allWordsRecorded()) {
                    // 已经全部录制，直接合成
                    startCompose();
                } else {
                    if (anyWordRecorded()) {
                        showPreviewDialog();
                    } else {
                        GlobalToast.showMessage(context, "请继续配音");
                    }
                }

                break;
            case R.id.wordTopView:
                hideWordView();
                break;
        }

        super.onClick(v);
    }

    /**
     * True as soon as any index has a recorded flag, a positive score, or a wav file on disk; a
     * null or empty list gives false.
     */
    private boolean anyWordRecorded() {
        boolean isAnyWordRecorded = false;

        if (subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                Subtitle item = subtitles.get(i);
                if (item != null) {
                    if (item.recorded || item.score > 0) {
                        isAnyWordRecorded = true;
                        break;
                    }
                }
                String audioPath = videoDir + File.separator + i + ".wav";
                File file = new File(audioPath);
                if (file.exists()) {
                    isAnyWordRecorded = true;
                    break;
                }
            }
        }

        return isAnyWordRecorded;
    }

    public void replayWord() {
        // Replays the current take over the muted video from the line's start. isAudioPlaying is
        // only set when the wav exists, so a line without a take just restarts silently.
        if (videoPlayer == null || isRecording || isAudioPlaying) {
            return;
        }

        if (currentItem != null) {
            videoPlayer.setVolume(0.0f, 0.0f);
            seekVideoTo(currentItem.beginTime);
        }

        String audioPath = videoDir + File.separator + currentIndex + ".wav";
        File audio = new File(audioPath);
        if (audio.exists()) {
            isAudioPlaying = true;
            playAudio(audioPath);
        }
    }

    public void speakWord(String word) {
        // Pauses playback and cancels any take, then shows the word panel from the cached lookup
        // if one exists, otherwise from a network lookup.
        if (StringUtils.isEmpty(word)) {
            return;
        }

        pauseAudio();
        pauseVideo();
        playButton.setVisibility(View.VISIBLE);
        cancelEvaluation();
        try {
            wordText = StringUtils.toFileName(word.toLowerCase());
            String cachePath = StorageUtils.getDubDir() + File.separator + wordText + ".txt";
            if (new File(cachePath).exists()) {
                // 解析缓存的结果文件
                String cachedResult = FileUtils.readFileToString(cachePath);
                if (StringUtils.isNotEmpty(cachedResult)) {
                    parseWordResult(cachedResult);
                }
            } else {
                // 从有道服务器查询单词
                lookupWord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleRecording() {
        // When a take is running, it finishes it: stopEvaluating leads to the final onResult,
        // which scores and replays it. Otherwise it checks the record permission, mutes the video,
        // seeks to the line start, resets position, blocks the calling thread for 500 ms, then
        // sets the flags and starts the evaluation.
        if (videoPlayer == null || isAudioPlaying) {
            return;
        }

        if (isRecording) {
            if (currentItem != null) {
                isRecording = false;
                currentItem.recording = false;
                playButton.setVisibility(View.VISIBLE);
                stopEvaluating();
                pauseVideo();
            }
        } else {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                showRecordPermissionDialog();
                return;
            }

            if (currentItem != null) {
                videoPlayer.setVolume(0.0f, 0.0f);
                seekVideoTo(currentItem.beginTime);
                // Reset to 0 because PlaybackProgressTask counts up from here to decide when the
                // take ends.
                currentItem.position = 0;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isRecording = true;
                currentItem.recording = true;
                startEvaluation(currentItem);
            }
        }
    }

    /**
     * Asks a running evaluation to finish, which then delivers its final onResult; nothing happens
     * when nothing is running.
     */
    private void stopEvaluating() {
        if (speechEvaluator != null && speechEvaluator.isEvaluating()) {
            try {
                speechEvaluator.stopEvaluating();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is only cleared when the player was actually playing, so callers that need it false
     * also clear it themselves.
     */
    private void pauseAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            isAudioPlaying = false;
            Log.info(tag, "暂停音频");
        }
    }

    /**
     * The flag is cleared before pause, matching playVideo, so the timer stops progress and loop
     * checks.
     */
    private void pauseVideo() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            isVideoPlaying = false;
            videoPlayer.pause();
            Log.info(tag, "暂停视频");
        }
    }

    /**
     * Takes the lookup JSON. When errorCode is 0 it shows the panel, joins the translation entries
     * and fills phonetic and explanation text from "basic". Explanations are joined with <br> and
     * shown as HTML. It then plays the pronunciation and caches the raw JSON. Other error codes
     * and malformed JSON leave the panel unchanged.
     */
    private void parseWordResult(String string) {
        try {
            JSONObject dicResult;
            dicResult = new JSONObject(string);
            int errorCode = dicResult.getInt("errorCode");
            if (errorCode == 0) {
                showWordView();
                String content;
                StringBuilder builder;
                JSONArray translation = dicResult.getJSONArray("translation");
                builder = new StringBuilder();
                for (int i = 0; i < translation.length(); i++) {
                    content = translation.get(i).toString();
                    builder.append(content);
                }
                chineseTextView.setText(builder.toString());
                phoneticSoundButton.setVisibility(View.GONE);
                phoneticSoundText.setText("");
                translationTextView.setText("");
                // Cleared before reading "basic", so a word without us-speech does not keep the
                // previous word's URL; the pronunciation button stays hidden in that case.
                usSpeechUrl = "";

                if (dicResult.has("basic")) {
                    JSONObject basic = dicResult.getJSONObject("basic");
                    if (basic.has("us-speech")) {
                        usSpeechUrl = basic.getString("us-speech");
                        phoneticSoundButton.setVisibility(View.VISIBLE);
                    }

                    if (basic.has("us-phonetic")) {
                        phoneticSoundText.setText("美 [" + basic.getString("us-phonetic") + "]");
                    }

                    builder = new StringBuilder();
                    if (basic.has("explains")) {
                        JSONArray explains = basic.getJSONArray("explains");
                        for (int i = 0; i < explains.length(); i++) {
                            content = explains.get(i).toString();
                            builder.append(content);
                            builder.append("<br>");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            translationTextView.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            translationTextView.setText(Html.fromHtml(builder.toString()));
                        }
                    }
                }

                // 播放单词发音
                speakClickListener.onClick(null);

                // 缓存单词查询结果
                String cachePath = StorageUtils.getDubDir() + File.separator + wordText + ".txt";
                // Written only when no cache file exists yet, so a result that came from the cache
                // is not written again.
                if (!new File(cachePath).exists()) {
                    boolean isSuccess = FileUtils.writeStringToFile(cachePath, string);
                    if (isSuccess) {
                        Log.info(tag, "单词数据写入成功");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
