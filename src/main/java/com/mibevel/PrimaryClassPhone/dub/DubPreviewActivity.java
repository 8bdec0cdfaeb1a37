/*
 * Plays a locally stored video (videoDir/video.mp4) in step with a separately downloaded dub audio
 * track, and shows a ranked list of recordings whose dubs can be played over the video. Loading
 * runs as a chain: surface creation or a list click calls loadDubAudio, which downloads the file
 * if it is not cached, then prepareDubPlayer, then the dub prepared listener calls
 * prepareVideoPlayer, and the video's onPrepared seeks both players to playPosition. The two
 * seek-complete callbacks then start each player. The isOriginalAudio flag decides which of the
 * two players is audible, and isPreparing blocks touch, list clicks and onResume while a download
 * is running. Lifecycle and orientation changes release the video player and rebuild it from the
 * saved playPosition.
 */
package com.mibevel.PrimaryClassPhone.dub;

import android.annotation.SuppressLint;
import android.content.Intent;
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

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.adapter.DubRankAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.FileUtils;
import com.utils.StorageUtils;
import com.utils.TimeUtils;
import com.view.GlobalToast;
import app.log.Log;
import app.remote.api.TopListLoader;
import rank.DubRank;
import okhttp3.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the video player's listener interfaces and the surface callback itself, while the dub
 * player uses the separate listener fields declared below.
 */
public class DubPreviewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private View headLeftView;
    private ImageView headRightView;
    private TextView headTitleView;
    private ProgressBar trackSeekBar;
    private TextView progressTextView;
    private TextView durationTextView;
    private ListView listView;

    private ImageView loadingImageView;
    private TextView toggleDubTextView;
    private MediaPlayer videoPlayer;
    private MediaPlayer dubPlayer;
    private Button playButton;
    private Button fullscreenButton;
    private Button editButton;

    private boolean isFullScreen = false;
    //视频播放位置
    private int playPosition;
    /**
     * When true the dub player plays at full volume and the video is muted; when false the
     * reverse. Every place that sets a volume follows this rule, so only one track is heard at a
     * time.
     */
    private boolean isOriginalAudio;
    private boolean isVideoPlaying;
    private boolean isControlsVisible;
    /**
     * True only while a dub file is downloading. Touch handling, list clicks and onResume all skip
     * their work while it is set, so a second load cannot start.
     */
    private boolean isPreparing;
    /**
     * Set when either the video or the dub player completes; the play button then restarts both
     * from position 0 instead of resuming.
     */
    private boolean isPlayEnded;
    private String bookId, chapterId, videoId, videoName, chapterName;
    /**
     * videoDir is built in initData; dubFilePath is derived from dubUrl inside videoDir by
     * loadDubAudio, and dubUrl is set by a rank list click.
     */
    private String videoDir, dubFilePath,dubUrl;

    /**
     * Both are nulled by cancelProgressTimer and recreated on demand, because a cancelled Timer
     * cannot be scheduled again.
     */
    protected Timer progressTimer;
    protected TimerTask progressTimerTask;
    /**
     * Filled by loadRankList. The list is kept across orientation changes so initViews can reuse
     * it instead of fetching again.
     */
    private List<DubRank> rankList;

    /**
     * Toggles the play and fullscreen buttons on each finger-down. The listener always returns
     * false, so the event is not consumed by this listener.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isPreparing) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isControlsVisible) {
                    hideControls();
                } else {
                    showControls();
                    // Auto-hide is scheduled only while the video plays, so a paused video keeps
                    // its controls on screen. Any earlier pending hide is removed first so the
                    // 5000 ms count restarts from this touch.
                    if (isVideoPlaying) {
                        handler.removeMessages(MSG_HIDE_CONTROLS);
                        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000);
                    }
                }
            }
            return false;

        }
    };
    /**
     * Switches playback to the tapped recording. Position i indexes rankList directly, the same
     * list the adapter was built from in showRankList.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Log.info(tag,"onItemClick");
            if (isPreparing) {
                return;
            }
            // Without an initialized application, a login prompt is shown instead of loading the
            // dub.
            if (MyApplication.isInitialized) {
                DubRank rank = rankList.get(i);
                if (rank != null) {
                    //暂停当前配音
                    pauseVideo();
                    pauseDub();
                    // A chosen recording is played audibly, so the dub track is unmuted and the
                    // video's own sound is muted from the start.
                    isOriginalAudio = true;
                    toggleDubTextView.setText("听原音");
                    dubUrl = rank.recordUrl;
                    // Resetting the position makes the new dub and the video start from the
                    // beginning once onPrepared seeks both players.
                    playPosition = 0;
                    loadDubAudio();
                }
            } else {
                GlobalToast.showMessage(context, "请登录");
            }
        }
    };
    /**
     * Two private message codes: MSG_PROGRESS refreshes the progress bar and MSG_HIDE_CONTROLS,
     * one higher, hides the controls.
     */
    private static final int MSG_PROGRESS = 4096;
    private static final int MSG_HIDE_CONTROLS = MSG_PROGRESS + 1;
    /**
     * Bound to the main looper, so ProgressTimerTask can post from its timer thread while all view
     * changes here run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any code other than MSG_PROGRESS hides the controls. In practice that is
            // MSG_HIDE_CONTROLS, sent by the touch listener.
            if (msg.what == MSG_PROGRESS) {
                if (videoPlayer != null && videoPlayer.isPlaying()) {
                    trackSeekBar.setProgress(videoPlayer.getCurrentPosition());
                    // Positions are milliseconds and the bar's max is the duration in
                    // milliseconds; the text is fed whole seconds, so 75999 ms becomes 75 by
                    // integer division.
                    String progressText = TimeUtils.formatTime(videoPlayer.getCurrentPosition() / 1000);
                    String durationText = TimeUtils.formatTime(videoPlayer.getDuration() / 1000);
                    progressTextView.setText(progressText);
                    durationTextView.setText(durationText);
                }
            } else {
                hideControls();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * The dub track can end before the video; this only marks the end so the play button will
     * restart both from position 0.
     */
    private final MediaPlayer.OnCompletionListener dubCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            isPlayEnded = true;

        }
    };
    /**
     * Returns false. Under MediaPlayer's contract that makes the dub player call its completion
     * listener next, which marks playback ended.
     */
    private final MediaPlayer.OnErrorListener dubErrorListener = (mediaPlayer, what, extra) -> onDubError(mediaPlayer, what, extra);
    /**
     * Second link of the load chain: once the dub is ready, loading clears and the video is
     * prepared, so the video is never started before its dub.
     */
    private final MediaPlayer.OnPreparedListener dubPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.info(tag, "音频准备好播放");
            isPreparing = false;
            hideLoading();
            prepareVideoPlayer();
        }
    };
    /**
     * Starts the dub only after a seek has landed, whether it came from onPrepared, the play
     * button or a replay. A dub that is already playing is left alone.
     */
    private final MediaPlayer.OnSeekCompleteListener dubSeekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            if (!dubPlayer.isPlaying()) {
                startDubPlayback();
            }
        }
    };

    /**
     * Downloads params[0] to the file path params[1] and returns "1" on success or "0" on any
     * failure. It holds the activity weakly so a pending download does not keep a closed screen
     * alive.
     */
    private static class DownloadTask extends AsyncTask<String, Integer, String> {
        private final WeakReference<DubPreviewActivity> activityRef;

        DownloadTask(DubPreviewActivity activity) {
            this.activityRef = new WeakReference<>(activity);

        }

        @Override
        protected void onPreExecute() {
            //在doInBackground 执行之前执行
            super.onPreExecute();

        }

        /**
         * Returns null without touching the network if the activity is already gone or finishing.
         * onPostExecute rechecks the same condition before reading the result.
         */
        @Override
        protected String doInBackground(String... params) {
            //后台任务
            DubPreviewActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // The default result is "0", so a non-200 response, a failed connection or any thrown
            // exception all report failure.
            String result = "0";
            HttpURLConnection httpURLConnection = null;
            try {
                //实例化URL
                URL url = new URL(params[0]);
                //调用openConnection（）连接网络
                httpURLConnection = (HttpURLConnection) url.openConnection();
                if (httpURLConnection == null) {
                    return result;
                }
                // Only an HTTP 200 creates the target file; any other status leaves no file behind
                // and returns "0".
                if (httpURLConnection.getResponseCode() == 200) {
                    File file = new File(params[1]);
                    // Copies the body in 1024-byte chunks. try-with-resources closes both streams
                    // even when a read or write fails.
                    try (InputStream is = httpURLConnection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] bs = new byte[1024];
                        int len;
                        while ((len = is.read(bs)) != -1) {
                            fos.write(bs, 0, len);
                        }
                    } catch (Exception e) {
                        // A partial file is deleted so loadDubAudio will not later treat it as a
                        // cached download. Rethrowing skips the success flag, and the outer catch
                        // turns the error into "0".
                        file.delete();
                        throw e;
                    }
                    result = "1";
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {

        }

        /**
         * Runs on the UI thread. Success continues the chain with prepareDubPlayer; failure only
         * clears the preparing state and the spinner, so neither player is started.
         */
        @Override
        protected void onPostExecute(String result) {
            //后台执行完毕
            super.onPostExecute(result);
            DubPreviewActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (result.equals("1")) {
                    activity.prepareDubPlayer();
                } else {
                    activity.isPreparing = false;
                    activity.hideLoading();
                }

            }


        }
    }

    /**
     * Fetches the ranking for the current book, chapter and video through TopListLoader. A failure
     * is only logged and leaves any list already on screen unchanged.
     */
    private void loadRankList() {
        RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String baseUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        TopListLoader loader = new TopListLoader(baseUrl, requestParams, bookId, chapterId, videoId);
        HttpHelper.get(loader.request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.error(tag, "获取排名失败");
            }

            @Override
            public void onSuccess(String s, Call call) {
                // Responses for calls that were cancelled are dropped before parsing.
                if (call.isCanceled()) {
                    return;
                }
                List<DubRank> list = loader.parseResponse(s);
                Log.info(tag, "获取排名成功");
                // An empty or unparseable response does not replace an existing rankList.
                if (list != null && list.size() > 0) {
                    rankList = list;
                    showRankList();
                }
            }
        });
    }

    /**
     * Hides only the play and fullscreen buttons; the seek bar and time labels stay visible.
     */
    private void hideControls() {
        isControlsVisible = false;
        playButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
    }

    /**
     * Builds the dub player once and attaches its listeners; after that it reuses the same
     * instance.
     */
    private void resetDubPlayer() {
        if (dubPlayer == null) {
            dubPlayer = new MediaPlayer();
            AudioAttributes.Builder attributes = new AudioAttributes.Builder();
            attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            dubPlayer.setAudioAttributes(attributes.build());
            dubPlayer.setOnCompletionListener(dubCompletionListener);
            dubPlayer.setOnErrorListener(dubErrorListener);
            dubPlayer.setOnPreparedListener(dubPreparedListener);
            dubPlayer.setOnSeekCompleteListener(dubSeekListener);
        } else {
            dubPlayer.stop();
            dubPlayer.reset();
        }
    }

    /**
     * On a video error both players are halted. Returning true marks the error handled, so
     * MediaPlayer does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.error(tag, "video onError.........." + what);
        stopVideo();
        pauseDub();
        return true;
    }

    /**
     * When buffering ends the controls are hidden so they do not stay over the video. Returning
     * false leaves the info event unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.info(tag, "onInfo" + what);
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            hideControls();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        Log.info(tag, "onBufferingUpdate" + i);
    }

    /**
     * Starts the video after a seek completes, unless it is already playing. This is how playback
     * begins after onPrepared and after the replay path of the play button.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (!videoPlayer.isPlaying()) {
            startVideoPlayback();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (width > 0) {
            handleVideoSize(width, height);
        }
    }

    public void handleVideoSize(int mVideoWidth, int mVideoHeight) {
        Log.info(tag, "onVideoSizeChanged.........." + mVideoWidth + ":" + mVideoHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.info(tag, "surfaceChanged..........");
    }

    /**
     * The video player loses its display with the surface, so it is stopped rather than paused.
     * surfaceCreated rebuilds it when a new surface appears.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.info(tag, "surfaceDestroyed..........");
        stopVideo();
        pauseDub();
    }

    /**
     * Entry point of the load chain once a drawing surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        //创建完成回调
        this.surfaceHolder = surfaceHolder;
        Log.info(tag, "surfaceCreated............");
        // With a dub selected, the video is prepared only after the dub is ready. Without one the
        // video starts alone.
        if (FileUtils.isNotEmpty(dubUrl)) {
            loadDubAudio();
        } else {
            prepareVideoPlayer();
        }
    }

    /**
     * Schedules progress updates once per second after a 1000 ms delay. It is skipped in
     * full-screen, which has no seek bar, and when a task is already scheduled, so ticks are never
     * doubled.
     */
    private void scheduleProgressTimer() {
        if (!isFullScreen && progressTimerTask == null) {
            progressTimerTask = new ProgressTimerTask();
            if (progressTimer == null) {
                progressTimer = new Timer();
            }
            progressTimer.schedule(progressTimerTask, 1000, 1000);
        }
    }

    /**
     * Same pattern as resetDubPlayer, but the activity itself receives every video callback.
     */
    private void resetVideoPlayer() {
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
     * A dub error halts the video so the picture does not keep running without its audio.
     */
    private boolean onDubError(MediaPlayer player, int what, int extra) {
        pauseVideo();
        return false;
    }

    /**
     * Tears down playback before leaving. Removing the surface callback first means surface
     * destruction during exit does not reach surfaceDestroyed.
     */
    private void exitPage() {
        pauseVideo();
        pauseDub();
        releaseVideoPlayer();
        hideControls();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        surfaceHolder = null;
        onBackPressed();
    }

    /**
     * Does nothing when dubUrl is empty. A file that is already cached is prepared directly;
     * otherwise the download runs first and showLoading marks the wait.
     */
    private void loadDubAudio() {
        if (FileUtils.isNotEmpty(dubUrl)) {
            // The cached file is named after the last path segment of the URL, so ".../rec/a1.mp3"
            // becomes videoDir/a1.mp3. A URL without "/" uses the whole string, because
            // lastIndexOf returns -1 and -1 + 1 is 0.
            dubFilePath = videoDir + File.separator + dubUrl.substring(dubUrl.lastIndexOf("/") + 1);
            File dubExists = new File(dubFilePath);
            if (dubExists.exists()) {
                prepareDubPlayer();
            } else {
                isPreparing = true;
                showLoading();
                new DownloadTask(DubPreviewActivity.this).execute(new String[]{dubUrl, dubFilePath});

            }
        }
    }

    private void pauseDub() {
        if (dubPlayer != null && dubPlayer.isPlaying()) {
            dubPlayer.pause();
            Log.info(tag, "暂停音频");
        }
    }

    /**
     * Records the current position before pausing. onPrepared seeks to it, so a player rebuilt
     * after onPause or a rotation resumes at the same spot.
     */
    private void pauseVideo() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            playPosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
            isVideoPlaying = false;
            Log.info(tag, "暂停视频");
        }
    }

    /**
     * Applies the isOriginalAudio volume just before starting, in case the flag changed while the
     * dub was paused.
     */
    private void startDubPlayback() {
        if (dubPlayer != null && !dubPlayer.isPlaying()) {
            if (isOriginalAudio) {
                dubPlayer.setVolume(1.0f, 1.0f);
            } else {
                dubPlayer.setVolume(0.0f, 0.0f);

            }
            dubPlayer.start();
            Log.info(tag, "播放音频");
        }
    }

    /**
     * Sets the volume opposite to the dub's, so the two tracks are never both audible. It hides
     * the controls because playback has begun.
     */
    private void startVideoPlayback() {
        if (videoPlayer != null) {
            isVideoPlaying = true;
            if (isOriginalAudio) {
                videoPlayer.setVolume(0f, 0f);
            } else {
                videoPlayer.setVolume(1f, 1f);
            }
            videoPlayer.start();
            hideControls();
        }
    }

    /**
     * Second half of the load chain. A missing video.mp4 leaves the screen without playback and
     * without any message.
     */
    private void prepareVideoPlayer() {
        if (isFinishing()) {
            return;
        }
        String playVideoPath = videoDir + File.separator + "video.mp4";
        File videoExists = new File(playVideoPath);
        if (videoExists.exists()) {
            resetVideoPlayer();
            try {
                Log.error(tag, playVideoPath);
                videoPlayer.setDataSource(playVideoPath);
                // Keeps the CPU awake through MediaPlayer's wake-lock support while the video
                // plays.
                videoPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                if (isOriginalAudio) {
                    videoPlayer.setVolume(0f, 0f);
                } else {
                    videoPlayer.setVolume(1f, 1f);
                }
                videoPlayer.setDisplay(surfaceHolder);
                videoPlayer.setScreenOnWhilePlaying(true);
                // prepare() is synchronous. Errors here are only printed, which leaves the player
                // unprepared and onPrepared not reached.
                videoPlayer.prepare();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }



    /**
     * Fully frees the dub player and nulls it, so the next resetDubPlayer builds a fresh instance
     * with its listeners attached.
     */
    private void releaseDubPlayer() {
        if (dubPlayer != null) {
            dubPlayer.stop();
            dubPlayer.reset();
            dubPlayer.release();
            dubPlayer = null;
        }
    }

    /**
     * Clears isVideoPlaying along with the player, so the touch listener and controls no longer
     * treat the video as running.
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
     * Negative positions and a missing player are ignored. The seek-complete listener does the
     * actual start.
     */
    private void seekDub(int position) {
        if (dubPlayer != null && position >= 0) {
            dubPlayer.seekTo(position);
        }
    }

    private void seekVideo(int position) {
        if (videoPlayer != null && position >= 0) {
            videoPlayer.seekTo(position);
        }
    }

    /**
     * Chooses the play or pause icon from isVideoPlaying, and the fullscreen or small-screen icon
     * from isFullScreen.
     */
    private void showControls() {
        isControlsVisible = true;
        playButton.setVisibility(View.VISIBLE);
        if (isVideoPlaying) {
            playButton.setBackgroundResource(R.drawable.icon_pause);
        } else {
            playButton.setBackgroundResource(R.drawable.dub_icon_play);
        }
        fullscreenButton.setVisibility(View.VISIBLE);
        if (isFullScreen) {
            fullscreenButton.setBackgroundResource(R.drawable.icon_smallscreen);
        } else {
            fullscreenButton.setBackgroundResource(R.drawable.icon_fullscreen);
        }
    }

    /**
     * Opens the editor with the same five bundle keys that initArguments reads.
     */
    private void openEditPage() {
        Intent intent = new Intent(context, DubEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("videoName", videoName);
        bundle.putString("chapterName", chapterName);
        bundle.putString("videoID", videoId);
        bundle.putString("bookID", bookId);
        bundle.putString("chapterID", chapterId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Back is handled by exitPage after 300 ms. Returning false reports the key as not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Handler().postDelayed(() -> exitPage(), 300);
        }
        return false;
    }

    /**
     * Runs only outside full-screen, because loadingImageView is looked up only in the normal
     * layout by findViews.
     */
    public void showLoading() {
        if (!isFullScreen) {
            loadingImageView.setVisibility(View.VISIBLE);
            if (loadingImageView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) loadingImageView.getDrawable()).start();
            }
        }
    }

    public void hideLoading() {
        if (!isFullScreen) {
            loadingImageView.setVisibility(View.GONE);
            if (loadingImageView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) loadingImageView.getDrawable()).stop();
            }
        }
    }

    /**
     * Cancels both the task and the timer and nulls them, since a cancelled Timer cannot take new
     * tasks. scheduleProgressTimer then builds new ones.
     */
    private void cancelProgressTimer() {
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
        if (progressTimer != null) {
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * When the video ends the dub is paused, even if it has more audio. The controls are shown so
     * the play button can offer a replay.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.info(tag, "video onCompletion..........");
        pauseDub();
        isPlayEnded = true;
        isVideoPlaying = false;
        showControls();
    }

    /**
     * Sets the seek-bar max only outside full-screen, where trackSeekBar exists. It then seeks
     * both players to playPosition; their seek-complete callbacks start playback, keeping the
     * video and the dub aligned.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.info(tag, "video onPrepared..........");
        if (!isFullScreen) {
            trackSeekBar.setMax(videoPlayer.getDuration());
        }
        isPlayEnded = false;
        seekVideo(playPosition);
        seekDub(playPosition);
        scheduleProgressTimer();

    }

    /**
     * stop() leaves the player needing prepare before it can play again. The instance is not
     * released here.
     */
    private void stopVideo() {
        if (videoPlayer != null) {
            isVideoPlaying = false;
            videoPlayer.stop();
        }
    }

    /**
     * Full-screen binds only the four views its layout uses. Code that touches the other views
     * checks isFullScreen first, as in showLoading, showRankList and onPrepared.
     */
    @Override
    protected void findViews() {
        if (isFullScreen) {
            surfaceView = findViewById(R.id.surfaceView);
            playButton = findViewById(R.id.playButton);
            fullscreenButton = findViewById(R.id.fullscreenButton);
            toggleDubTextView = findViewById(R.id.toggleDubTextView);
        } else {
            headLeftView = findViewById(R.id.head_left);
            headRightView = findViewById(R.id.head_right);
            headTitleView = findViewById(R.id.head_title);
            trackSeekBar = findViewById(R.id.trackSeekBar);
            surfaceView = findViewById(R.id.surfaceView);
            loadingImageView = findViewById(R.id.loadingImageView);
            progressTextView = findViewById(R.id.progressTextView);
            durationTextView = findViewById(R.id.durationTextView);
            listView = findViewById(R.id.listView);
            toggleDubTextView = findViewById(R.id.toggleDubTextView);
            playButton = findViewById(R.id.playButton);
            fullscreenButton = findViewById(R.id.fullscreenButton);
            editButton = findViewById(R.id.editButton);
        }
    }

    /**
     * Saved state takes precedence over intent extras, and both use the keys written by
     * onSaveInstanceState and openEditPage.
     */
    @Override
    protected void initArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookID");
            chapterId = savedInstanceState.getString("chapterID");
            videoId = savedInstanceState.getString("videoID");
            videoName = savedInstanceState.getString("videoName");
            chapterName = savedInstanceState.getString("chapterName");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                bookId = extras.getString("bookID");
                chapterId = extras.getString("chapterID");
                videoId = extras.getString("videoID");
                videoName = extras.getString("videoName");
                chapterName = extras.getString("chapterName");
            }
        }
    }

    /**
     * The base class's onClick is still called after the switch, for every view.
     */
    @SuppressLint({"SourceLockedOrientationActivity", "NonConstantResourceId"})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same teardown as exitPage without hiding the controls, then leaves via
            // onBackPressed.
            case R.id.head_left:
                pauseVideo();
                pauseDub();
                releaseVideoPlayer();
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
                onBackPressed();
                break;
            case R.id.editButton:
                openEditPage();
                break;
            // Three states: after the end it seeks both to 0 and the seek callbacks restart them;
            // while playing it pauses both and cancels the auto-hide; otherwise it resumes.
            case R.id.playButton:
                if (isPlayEnded) {
                    seekVideo(0);
                    seekDub(0);
                    isPlayEnded = false;
                    hideControls();
                } else if (isVideoPlaying) {
                    //暂停播放
                    pauseDub();
                    pauseVideo();
                    handler.removeMessages(MSG_HIDE_CONTROLS);
                    playButton.setBackgroundResource(R.drawable.dub_icon_play);
                } else {
                    // The video starts first, then the dub is seeked to the video's current
                    // position, so the dub starts in its seek callback already aligned.
                    hideControls();
                    startVideoPlayback();
                    if (videoPlayer != null) {
                        seekDub(videoPlayer.getCurrentPosition());
                    }
                }
                break;
            // Swaps which track is audible, updating both players at once so one is always muted.
            case R.id.toggleDubTextView:
                if (isOriginalAudio) {
                    isOriginalAudio = false;
                    toggleDubTextView.setText("听配音");
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(1f, 1f);
                    }
                    if (dubPlayer != null) {
                        dubPlayer.setVolume(0f, 0f);
                    }
                } else {
                    isOriginalAudio = true;
                    toggleDubTextView.setText("听原音");
                    if (dubPlayer != null) {
                        dubPlayer.setVolume(1f, 1f);
                    }
                    if (videoPlayer != null) {
                        videoPlayer.setVolume(0f, 0f);
                    }
                }
                break;
            // Releases the video player and detaches the surface before rotating. After the layout
            // is rebuilt, initViews and surfaceCreated reload playback from the saved
            // playPosition.
            case R.id.fullscreenButton:
                pauseVideo();
                pauseDub();
                releaseVideoPlayer();
                hideControls();
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
                // Flips between landscape full-screen and portrait, setting or clearing the window
                // flags to match. Any other orientation leaves everything unchanged.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(attrs);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    isFullScreen = false;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    getWindow().setAttributes(attrs);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    isFullScreen = true;
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * Writes the identifiers read back by initArguments, plus videoDir under its own key.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bookID", bookId);
        outState.putString("chapterID", chapterId);
        outState.putString("videoID", videoId);
        outState.putString("videoName", videoName);
        outState.putString("chapterName", chapterName);
        outState.putString("videoIDPath", videoDir);
    }

    /**
     * Builds a new adapter from rankList each time. The list only exists in the normal layout, so
     * full-screen skips this.
     */
    private void showRankList() {
        if (!isFullScreen) {
            if (rankList != null && rankList.size() >= 1) {
                DubRankAdapter adapter = new DubRankAdapter(context, rankList);
                listView.setAdapter(adapter);
            }

        }
    }

    /**
     * Keeps the screen on for the whole activity, not only while a player is running.
     */
    @Override
    protected void initData() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Per-video folder: root, then bookId, then chapterId, then the value of
        // AppConstants.getSeparator() joined directly to videoId without a path separator. Both
        // video.mp4 and the cached dub files live in it.
        videoDir = StorageUtils.getRootDir() + File.separator + bookId + File.separator + chapterId + File.separator + AppConstants.getSeparator() + videoId;
    }

    /**
     * Registering the surface callback triggers surfaceCreated, which starts the load chain.
     * Full-screen does only this step.
     */
    @Override
    protected void initViews() {
        if (isFullScreen) {
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        } else {
            headRightView.setVisibility(View.GONE);
            headTitleView.setText(videoName);
            // Five times the default scroll friction makes flings on the rank list stop sooner.
            listView.setFriction(ViewConfiguration.getScrollFriction() * 5);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // A list kept from before a rotation is shown again instead of being fetched again.
            if (rankList != null && rankList.size() > 0) {
                showRankList();
            } else {
                loadRankList();
            }
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.dub_activity_preview);
    }

    /**
     * Mirrors findViews: only views bound for the current layout get listeners.
     */
    @Override
    protected void setListeners() {
        if (isFullScreen) {
            surfaceView.setOnTouchListener(touchListener);
            playButton.setOnClickListener(this);
            toggleDubTextView.setOnClickListener(this);
            fullscreenButton.setOnClickListener(this);
        } else {
            listView.setOnItemClickListener(itemClickListener);
            surfaceView.setOnTouchListener(touchListener);
            playButton.setOnClickListener(this);
            headLeftView.setOnClickListener(this);
            headRightView.setOnClickListener(this);
            toggleDubTextView.setOnClickListener(this);
            fullscreenButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
        }
    }

    /**
     * Rebuilds the video after onPause released it, but only when no download is running and the
     * surface is already valid. Otherwise surfaceCreated or the download will do it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (videoPlayer == null && !isPreparing && surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            prepareVideoPlayer();
        }
    }

    /**
     * Pauses both players, saving the video position, then releases only the video player. The
     * paused dub player is kept until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseDub();
        pauseVideo();
        cancelProgressTimer();
        releaseVideoPlayer();
        // Drops pending progress and auto-hide messages so none run against the released player.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases both players and the timer, and clears the ranking, so no callback outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPreparing = false;
        releaseDubPlayer();
        releaseVideoPlayer();
        cancelProgressTimer();
        if (rankList != null) {
            rankList.clear();
        }
        rankList = null;
        handler.removeCallbacksAndMessages(null);
        Log.info(tag, "onDestroy");

    }

    /**
     * isFullScreen is set from the new orientation before the layout is rebuilt, so findViews and
     * setListeners pick the matching view set.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isFullScreen = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFullScreen = true;
        }
        // Inflating the content again gives a new SurfaceView. initViews hooks it, and its
        // surfaceCreated reloads the dub and the video.
        setContentLayout();
        findViews();
        setListeners();
        initViews();
    }

    /**
     * Called directly for a cached dub, or from DownloadTask after a download. Nothing happens if
     * the file is missing.
     */
    public void prepareDubPlayer() {
        if (isFinishing()) {
            return;
        }
        isPreparing = false;
        hideLoading();
        File dubExists = new File(dubFilePath);
        if (dubExists.exists()) {
            resetDubPlayer();
            try {
                Log.error(tag, dubFilePath);
                dubPlayer.setDataSource(dubFilePath);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                if (isOriginalAudio) {
                    dubPlayer.setVolume(1f, 1f);
                } else {
                    dubPlayer.setVolume(0f, 0f);
                }
                dubPlayer.prepare();
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the dub cannot be loaded it is discarded, a message is shown, and the video
                // is prepared on its own so the page still plays.
                dubPlayer.release();
                dubPlayer = null;
                GlobalToast.showMessage(context, "配音加载失败");
                prepareVideoPlayer();
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so it only posts MSG_PROGRESS; the handler does the
     * view updates on the UI thread.
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // Posts only while a video plays outside full-screen, so no update is queued when
            // there is no seek bar or nothing moving.
            if (videoPlayer != null) {
                if (isVideoPlaying) {
                    if (!isFullScreen) {
                        handler.sendEmptyMessage(MSG_PROGRESS);
                    }
                }
            }
        }
    }
}
