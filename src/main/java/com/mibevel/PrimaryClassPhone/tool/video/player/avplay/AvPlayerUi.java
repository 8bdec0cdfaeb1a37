/*
 * Wraps an Android MediaPlayer for the player activity. It looks up the surface, buffering bar and
 * subtitle views in the activity's layout and drives playback once the surface exists. Creating
 * the surface loads basePath plus the video's file name and .mp4. playRemote prepares
 * asynchronously behind a loading dialog, and onPrepared marks the player ready, stores the media
 * length, hands control to the close listener and then fetches subtitles on a background thread.
 * The isPrepared, isPlaying and isPaused flags shared with BaseAVPlayer gate start, pause and
 * seek, and error, stop, reset and release each clear MediaPlayer state in their own way.
 */
package com.mibevel.PrimaryClassPhone.tool.video.player.avplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.video.VideoInfo;
import com.player.BaseAVPlayer;
import com.utils.BitmapUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;

import java.io.File;

import app.log.Log;

public class AvPlayerUi extends BaseAVPlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, SurfaceHolder.Callback {

    private static final String tag = "AVPlayUI";
    /**
     * Passed to the error listener when the surface goes away; it is this class's own code, not a
     * MediaPlayer one.
     */
    private static final int ERROR_SURFACE_LOST = -2;
    /**
     * Media and subtitle locations are this value plus the file name and an extension.
     */
    private String basePath;
    private AlertDialog progressDialog;
    private MediaPlayer mediaPlayer;
    private VideoInfo videoInfo;
    private TextView chineseText;
    private TextView englishText;

    /**
     * The activity must already have its content view, since every view is looked up by id here;
     * the surface callback registered at the end is what triggers loading.
     */
    public AvPlayerUi(Activity activity,
                      VideoInfo videoInfo,
                      String basePath) {
        this.activity = activity;
        this.videoInfo = videoInfo;
        this.basePath = basePath;
        audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceView);
        progressBar = (ProgressBar) activity.findViewById(R.id.bufferView);
        View sv = activity.findViewById(R.id.srtView);
        englishText = (TextView) activity.findViewById(R.id.englishTextView);
        chineseText = (TextView) activity.findViewById(R.id.chineseTextView);
        sv.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        surfaceView.setOnTouchListener(touchListener);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this); // 为SurfaceView的句柄添加一个回调函数
    }

    // 保持视频宽高比适配屏幕
    @Override
    public void fitVideoToScreen(int width, int height) {
        float w, h, rw, rh;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dev_h = metrics.heightPixels;
        int dev_w = metrics.widthPixels;

        // When the screen is wider than the video, the frame is scaled by the height ratio,
        // otherwise by the width ratio, so the whole frame fits. For example, a 1920x1080 screen
        // and a 640x480 video give 1.78 > 1.33 and rh = 2.25, so the view becomes 1440x1080.
        if ((float) dev_w / dev_h > (float) width / height) {
            rw = (float) dev_w / width;
            rh = (float) dev_h / height;
            w = width * rh;
            h = height * rh;
        } else {
            rw = (float) dev_w / width;
            rh = (float) dev_h / height;
            w = width * rw;
            h = height * rw;
        }


        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) w;
        lp.height = (int) h;
        surfaceView.setLayoutParams(lp);
        Log.info(tag, "onVideoSizeChanged..........");
    }

    @Override
    public void start() {
        // Does nothing until prepared, so a start before onPrepared is dropped rather than queued.
        if (isPrepared && (mediaPlayer != null)) {
            isPlaying = true;
            mediaPlayer.start();
        }
    }

    @Override
    public void stop() {
        dismissProgressDialog();
        if (mediaPlayer != null) {
            isPlaying = false;
            // Clearing isPrepared makes later start, pause and seekTo calls do nothing until a new
            // preparation completes.
            isPrepared = false;
            mediaPlayer.stop();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when no dialog is showing, so callers may dismiss repeatedly.
        progressDialog = null;
    }

    public void showProgressDialog(String msg) {
        progressDialog = new AlertDialog.Builder(activity, R.style.CustomProgressDialog).create();
        View rootView = LayoutInflater.from(activity).inflate(R.layout.custom_progress_dialog_view, null);
        progressDialog.setView(rootView, 0, 0, 0, 0);
        progressDialog.setCanceledOnTouchOutside(false);
        TextView tvTip = rootView.findViewById(R.id.tvTip);
        tvTip.setText(msg);
        progressDialog.show();
    }

    public void seekAndPlay(int msec) {
        if (mediaPlayer != null) {
            // A position at or past the length skips the seek, so playback starts from where it
            // is.
            if (msec < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(msec);
            }
            dismissProgressDialog();
            scheduleHideControls();
            start();
        }
    }

    /** The media length, kept in position since onPrepared. */
    public int getTotalDuration() {
        return getPosition();
    }

    /** Drops the screen and the handler, as BaseAVPlayer's release does. */
    public void destroy() {
        super.release();
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            // This is the current playback position in ms, also cached in duration; it is 0 when
            // no player exists.
            duration = mediaPlayer.getCurrentPosition();
            return duration;
        } else {
            return 0;
        }
    }

    @Override
    public void prepare() {
        // Builds and wires the MediaPlayer only once; later calls keep the existing instance and
        // its listeners.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);

            mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                    // A null or empty cue hides both lines, which clears the previous subtitle
                    // when its time ends.
                    if (text == null || !StringUtils.isNotEmpty(text.getText()))
                    {
                        chineseText.setVisibility(View.GONE);
                        englishText.setVisibility(View.GONE);
                        return;
                    }

                    String src = text.getText();
                    Log.debug("AVPlayUI", "src = " + src);

                    // 字幕格式：英文@中文
                    if(!src.contains("@")){
                        chineseText.setVisibility(View.GONE);
                        englishText.setVisibility(View.VISIBLE);
                        englishText.setText(text.getText());
                    }else{
                        // String.split drops trailing empty parts, so "text@" yields one element
                        // and the Chinese view is hidden.
                        String[] lines=src.split("@");
                        // For example, "Hello@你好" shows Hello on the English line and 你好 on the
                        // Chinese line; anything after a second @ is ignored.
                        englishText.setVisibility(View.VISIBLE);
                        englishText.setText(lines[0]);
                        if(lines.length>1){
                            chineseText.setVisibility(View.VISIBLE);
                            chineseText.setText(lines[1]);
                        } else {
                            chineseText.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        // Timers stop first so no tick reaches a player that is being freed. The listeners are
        // nulled so later callbacks no longer reach the activity.
        cancelTimers();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        completionListener = null;
        errorListener = null;
        closeListener = null;
    }

    @Override
    public void reset() {
        // Back to idle, so a new source can be set (after a stop or the end of a video).
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        isPlaying = false;
        isPrepared = false;
        isPaused = false;
        dismissProgressDialog();
    }

    @Override
    public void playLocal(String filePath) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (StringUtils.isEmpty(filePath)) {
            return;
        }

        try {
            if (mediaPlayer == null) {
                prepare();
            }

            // setDataSource works only on an idle player, so any earlier source must have been
            // cleared by reset; otherwise the exception lands in the catch.
            mediaPlayer.setDataSource(filePath);
            // The partial wake lock keeps the CPU running during playback and requires the
            // WAKE_LOCK permission.
            mediaPlayer.setWakeMode(activity.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDisplay(surfaceHolder);
            // Synchronous prepare. Failures are printed and reported to the error listener.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        }

    }

    @Override
    public void seekTo(int msec) {
        // Negative targets and unprepared players are ignored. isPaused stays set until
        // onSeekComplete clears it.
        if (isPrepared && mediaPlayer != null && msec >= 0) {
            isPaused = true;
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.info(tag, "onBufferingUpdate" + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.info("AVPlayUI", "onCompletion..........");
        isReady = true;
        isPlaying = false;
        if (completionListener != null) {
            completionListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.error(tag, "onError.........." + what);
        // Returning true keeps MediaPlayer from calling onCompletion after an error. Other errors
        // also release the player, and later calls hit the null guards.
        if (what == -38 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            // These two codes only stop the player, keeping the instance so it can be reset and
            // given a new source.
            stop();
            if (errorListener != null) {
                errorListener.onError(what);
            }
        } else {
            cancelTimers();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            isPlaying = false;
            isPrepared = false;
            isPaused = false;
            dismissProgressDialog();
            if (errorListener != null) {
                errorListener.onError(what);
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.info("AVPlayUI", "onInfo" + what);
        // Shows the buffering spinner between buffering start and end; returning false leaves the
        // info otherwise unhandled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.info("AVPlayUI", "onPrepared..........");

        isPrepared = true;
        // At this point MediaPlayer.getDuration is the media length, and it is kept in position
        // for getTotalDuration.
        position = mediaPlayer.getDuration();
        closeListener.onClose();
        // Subtitles are fetched only after playback has been handed off, so the video does not
        // wait for the download.
        loadSubtitles();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Ends the seek mark, resumes playback if it had stopped or not yet started, and then lets
        // the controls auto-hide.
        isPaused = false;
        if (!isPlaying) {
            start();
        }
        scheduleHideControls();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A width of 0 means the size is not yet known; skipping it avoids a division by zero in
        // fitVideoToScreen.
        if (width > 0) {
            fitVideoToScreen(width, height);
        }
    }

    @Override
    public void playRemote(String url) {
        // The URL is recorded before the checks, so it is kept even when playback is skipped.
        remoteUrl = url;
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (StringUtils.isEmpty(url)) {
            dismissProgressDialog();
            Log.error(tag, "播放地址是空的" + url);
            return;
        }

        try {
            if (mediaPlayer == null) {
                prepare();
            }

            // If setting the source fails, the method returns without showing the dialog or
            // preparing, and no error listener is called.
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
            return;
        }

        // The dialog stays up until seekAndPlay, pause, stop or reset dismisses it.
        showProgressDialog("正在加载...");

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        // Routes audio as music so the hardware volume keys control the stream being played.
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setAudioAttributes(builder.build());
        mediaPlayer.setDisplay(surfaceHolder);
        // Returns at once; onPrepared or onError follows later.
        mediaPlayer.prepareAsync();// 异步
    }

    @Override
    public void pause() {
        dismissProgressDialog();
        if (isPrepared && (mediaPlayer != null)) {
            isPlaying = false;
            mediaPlayer.pause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.info(tag, "surfaceChanged..........");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Loading runs each time a surface is created, not only the first time.
        surfaceHolder = holder;
        Log.info(tag, "surfaceCreated............");
        loadRemote(basePath + videoInfo.getFileName() + ".mp4");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(tag, "surfaceDestroyed..........");
        // The activity's error handler does not exit for this code, so only stop follows.
        if (errorListener != null) {
            errorListener.onError(ERROR_SURFACE_LOST);
        }
        stop();
    }

    private void loadSubtitles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper for calls made during the download; it is quit
                // before loop, so loop returns at once and the thread ends.
                Looper.prepare();
                if (null != videoInfo) {
                    String url = basePath + videoInfo.getFileName() + ".srt";
                    // The cached file uses the last path segment of the file name, so
                    // lessons/unit1 becomes unit1.srt in the cache directory, while the URL keeps
                    // the full name.
                    String path = StorageUtils.getCacheDirPath() + File.separator + videoInfo.getFileName() + ".srt";
                    if (videoInfo.getFileName().contains("/")) {
                        String[] array = videoInfo.getFileName().split("/");
                        String tempFileName = array[array.length - 1];
                        path = StorageUtils.getCacheDirPath() + File.separator + tempFileName + ".srt";
                    }
                    // A failed download leaves the video without subtitles.
                    boolean success = BitmapUtils.downloadToFile(url, path);
                    if (success) {
                        attachSubtitleTrack(path);
                    }
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    private void attachSubtitleTrack(String path) {
        // The player may have been released while the download ran.
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            if (trackInfo != null && trackInfo.length > 0) {
                // Each timed-text track found is selected, including the one just added; failures
                // are only printed.
                for (int i = 0; i < trackInfo.length; i++) {
                    if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                        mediaPlayer.selectTrack(i);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
