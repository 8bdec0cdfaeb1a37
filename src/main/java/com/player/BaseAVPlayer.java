/*
 * Defines an abstract audio/video player whose subclasses supply the actual playback through the
 * abstract start, stop, prepare, playLocal, playRemote, pause, reset and seekTo methods. loadLocal
 * and loadRemote store the source, call reset, and if the player is not yet prepared they start a
 * once-per-second timer, call prepare and hand the source to the subclass. The timer runs on a
 * background thread and posts to a main-looper handler, which forwards ticks to the tick listener
 * and hides the controls through the play-state listener. A shared touch listener turns horizontal
 * drags into seek fractions and vertical drags into stream volume changes. The isSeeking and
 * isAdjustingVolume flags let only one of these two gestures act during a drag.
 */
package com.player;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import app.log.Log;

import listener.PlayStateListener;
import listener.SeekListener;

import com.utils.FileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

abstract public class BaseAVPlayer {
    private static final String TAG = "BaseAVPlayUI";
    public boolean isReady = false;
    public boolean isPlaying = false;
    public boolean isPaused = false;
    /**
     * Set once a vertical drag starts changing volume, so the same drag cannot also start seeking;
     * cleared on ACTION_UP.
     */
    private boolean isAdjustingVolume = false;
    /**
     * Set once a horizontal drag starts seeking; it blocks volume changes and decides whether
     * onSeekEnd fires on release.
     */
    private boolean isSeeking = false;
    /**
     * loadLocal and loadRemote do nothing after reset while this is true, and progress ticks are
     * posted only while it is true.
     */
    public boolean isPrepared = false;
    protected Activity activity;
    protected AudioManager audioManager;
    protected SurfaceHolder surfaceHolder;
    protected SurfaceView surfaceView;
    protected ProgressBar progressBar;
    protected String remoteUrl;
    protected String localPath;
    protected int position = 0;
    protected int duration = 0;
    protected int maxVolume;
    protected ErrorListener errorListener;
    protected CloseListener closeListener;
    protected CompletionListener completionListener;
    private SeekListener seekListener;
    private PlayStateListener playStateListener;
    private TickListener tickListener;
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * A value of -1 means no volume baseline has been captured for the current drag; ACTION_DOWN
     * resets it to -1.
     */
    private int savedVolume = -1;
    /**
     * Coordinates of the last ACTION_DOWN; every move and up offset is measured from them.
     */
    protected float downX = 0;
    protected float downY = 0;
    private static final int MSG_UPDATE_PROGRESS = 0x1000;
    private static final int MSG_HIDE_CONTROLS = 0x20000;

    /**
     * Bound to the main looper so that listener callbacks triggered from the Timer thread run on
     * the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (tickListener != null) {
                        tickListener.onTick();
                    }
                    break;
                case MSG_HIDE_CONTROLS:
                    // Controls are hidden only while actively playing, so a paused player keeps
                    // them visible.
                    if (isPlaying && !isPaused) {
                        if (playStateListener != null) {
                            playStateListener.onStateChanged(false);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public abstract void start();

    public abstract void fitVideoToScreen(int width, int height);

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setSeekListener(SeekListener listener) {
        this.seekListener = listener;
    }

    public void setPlayStateListener(PlayStateListener listener) {
        this.playStateListener = listener;
    }

    public void setTickListener(TickListener listener) {
        this.tickListener = listener;
    }

    public abstract void stop();

    public abstract int getDuration();

    public abstract void prepare();

    public abstract void playLocal(String localPath);

    public abstract  void playRemote(String remoteUrl);

    public abstract void pause();

    public abstract void reset();

    public abstract void seekTo(int position);

    /**
     * Stops playback first, then cancels the timers so no further ticks are posted.
     */
    public void stopAll() {
        this.stop();
        cancelTimers();
    }

    /**
     * Both fields are nulled because a cancelled Timer or TimerTask cannot be scheduled again;
     * startProgressTimer then creates fresh ones.
     */
    protected void cancelTimers() {
        if (this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.purge();
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Schedules only when no task exists, so repeated loads do not stack timers; the first tick
     * comes after 1 s and then every 1 s.
     */
    private void startProgressTimer() {
        if (this.progressTask == null) {
            this.progressTask = new ProgressTask();
            if (this.progressTimer == null) {
                this.progressTimer = new Timer();
            }
            this.progressTimer.schedule(this.progressTask, 1000L, 1000L);
        }
    }

    public int getPosition() {
        return this.position;
    }

    public SurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    /**
     * reset runs before the isPrepared check, so the subclass can clear state first; the timer and
     * prepare still run when the file is missing, but no source is played.
     */
    protected void loadLocal(String localPath) {
        this.localPath = localPath;
        reset();
        if (!this.isPrepared) {
            this.isReady = false;
            startProgressTimer();
            prepare();
            if (FileUtils.isNotEmpty(this.localPath)) {
                if (new File(this.localPath).exists()) {
                    Log.info(TAG, "从本地加载音视频");
                    playLocal(this.localPath);
                }
            }
        }
    }

    /**
     * Unlike loadLocal, the URL is passed to playRemote without any check.
     */
    protected void loadRemote(String remotePath) {
        this.remoteUrl = remotePath;
        reset();
        if (!this.isPrepared) {
            this.isReady = false;
            startProgressTimer();
            prepare();
            playRemote(this.remoteUrl);
        }
    }

    /**
     * With handler null, scheduleHideControls and ProgressTask both skip their posts; the seek,
     * play-state and tick listeners are left as they are.
     */
    public void release() {
        this.activity = null;
        this.handler = null;
        this.completionListener = null;
        this.errorListener = null;
        this.closeListener = null;
        cancelTimers();
    }

    //不操作控制面板将在5秒后隐藏控制面板
    public void scheduleHideControls() {
        if (this.handler != null) {
            this.handler.removeMessages(MSG_HIDE_CONTROLS);
            // Removing the pending message first restarts the countdown, so only the latest call
            // decides when the controls hide.
            this.handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 5000L);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // The handler field is read once into a local, so the null check and the send use the
            // same reference even if release runs concurrently.
            Handler h = BaseAVPlayer.this.handler;
            if (h != null && BaseAVPlayer.this.isPrepared && BaseAVPlayer.this.isPlaying && !BaseAVPlayer.this.isPaused) {
                h.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }
        }
    }

    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Screen size is used to turn pixel drags into fractions; this requires activity to be
            // set, and release clears it.
            DisplayMetrics displayMetrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    savedVolume = -1;
                    break;
                case MotionEvent.ACTION_UP:
                    // A touch that moves less than 5 px on both axes counts as a tap and reports
                    // the controls as shown.
                    if (Math.abs(downX - event.getX()) < 5 && Math.abs(downY - event.getY()) < 5) {
                        isPaused = false;
                        if (playStateListener != null) {
                            playStateListener.onStateChanged(true);
                            isSeeking = false;
                        }
                    }
                    // onSeekEnd fires only when this drag actually seeked, while onTouchEnd below
                    // fires on every release.
                    if (isSeeking) {
                        seekListener.onSeekEnd();
                    } else {
                        isPaused = false;
                    }
                    seekListener.onTouchEnd();
                    isSeeking = false;
                    isAdjustingVolume = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX() - downX;
                    // Inverted so an upward drag is positive and raises the volume.
                    float y = downY - event.getY();

                    float absX = Math.abs(x);
                    float absY = Math.abs(y);

                    //若滑动x轴大于y轴则进行更改时间操作,否则进行更改声音操作
                    if (absX > absY) {
                        //判断是否在视频播放的上方三分之二部分，因为下面的时间条也会引发更改视频时间，在此进行校正
                        if (Math.abs(downY) < height * 2.0 / 3.0 && !isAdjustingVolume) {
                            // Drags of 20 px or less are ignored; for example, 270 px to the right
                            // on a 1080 px wide screen gives onSeek(0.25).
                            if (absX > 20) {
                                isSeeking = true;
                                seekListener.onSeek(x / width);
                            }
                        }
                    } else if (absX < absY) {
                        // For example, dragging up 480 px on a 1920 px high screen gives 0.25,
                        // which with maxVolume 15 adds (int) 3.75 = 3 to the baseline.
                        if (!isSeeking) {
                            if (absY > 20) {
                                isAdjustingVolume = true;
                                adjustVolume(y / height);
                            }
                        }
                    }
                    break;
            }
            // Returning true consumes every event, so this view receives the rest of each gesture.
            return true;
        }
    };

    /**
     * The baseline volume is captured at the first adjustment of each drag and is reset when a new
     * touch begins. The drag offsets from that baseline, for example maxVolume 15, baseline 6, percent
     * 0.4 gives 6 + 6 = 12, and percent -0.6 gives -3, which is clamped to 0.
     */
    private void adjustVolume(float percent) {
        if (audioManager == null) {
            return;
        }
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (savedVolume < 0) {
                savedVolume = 0;
            }
        }
        int volumeIndex = savedVolume + (int) (maxVolume * percent);

        if (volumeIndex > maxVolume) {
            volumeIndex = maxVolume;
        } else if (volumeIndex < 0) {
            volumeIndex = 0;
        }

        // FLAG_SHOW_UI makes the system show its volume panel while dragging.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Called on the main thread about once per second, but only while prepared, playing and not
     * paused.
     */
    public interface TickListener {
        void onTick();
    }

    public interface CompletionListener {
        void onCompletion();
    }

    public interface ErrorListener {
        boolean onError(int what);
    }

    public interface CloseListener {
        void onClose();
    }
}
