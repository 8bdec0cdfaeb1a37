/*
 * Activity built on BasePlayer that plays a chapter video through VodAVPlayer and wires the
 * player's callbacks to the inherited views (playButton, seekBar, progressText, titleText).
 * readArguments loads the book id, indices, isFree and chapter list. initObject builds the
 * PlaybackPosition, ControlsManager and player, and initListeners dereferences player, so it
 * relies on initObject having run. enterPausedState sets resumeOnPlug and starts the controls, and
 * leavePausedState clears both once the player is not paused. The tick callback refreshes the seek
 * bar only while that flag is set. closePlayer saves progress and study history, releases the
 * player and finishes.
 */
package com.mibevel.PrimaryClassPhone.vod.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import app.log.Log;
import app.playback.PlaybackPosition;
import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.vod.player.avplay.VodAVPlayer;
import com.player.BaseAVPlayer;
import com.player.BasePlayer;
import com.utils.TimeUtils;
import com.view.GlobalToast;

import data.UserStudyHistoryDao;
import database.Chapter;
import database.VideoDownloadDao;

import listener.PlayStateListener;
import listener.SeekListener;
import controls.ControlsManager;

import java.util.ArrayList;

/**
 * ----------------------------------------
 * 功能描述：视频播放器
 * ----------------------------------------
 *
 */

public class VideoPlayer extends BasePlayer {

    private VodAVPlayer player;
    private ControlsManager controlsManager;

    // 视频信息
    private String bookId;
    private String isFree = null;
    private ArrayList<Chapter> chapters = null;

    private PlaybackPosition playbackPosition;
    private int groupIndex;
    private int childIndex;

    private int seekBase = -1;
    private int seekTarget;

    private BaseAVPlayer.CloseListener closeListener = new BaseAVPlayer.CloseListener() {
        @Override
        public void onClose() {
            // Reloads the stored position of the current video from the DAO, resets the button to
            // the pause drawable and redraws the surface.
            int position = VideoDownloadDao.getPosition(playbackPosition.current.getBookId(), playbackPosition.current.getChapterId(), playbackPosition.current.getVideoId());
            player.restorePosition(position);
            playButton.setBackgroundResource(R.drawable.vod_pause_button);
            player.getSurfaceView().invalidate();
        }
    };

    private BaseAVPlayer.TickListener tickListener = new BaseAVPlayer.TickListener() {
        @Override
        public void onTick() {
            updateProgress();
        }
    };

    private PlayStateListener playStateListener = new PlayStateListener() {
        @Override
        public void onStateChanged(boolean playing) {
            // A true state goes to enterPausedState and a false one to leavePausedState, exactly
            // as passed.
            if (playing) {
                enterPausedState();
            } else {
                leavePausedState();
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before preparation are ignored. After toggling, leavePausedState stops the
            // controls unless the player is still marked paused.
            if (!player.isPrepared)
                return;

            if (player.isPlaying) {
                pausePlayback();
            } else {
                startPlayback();
            }

            leavePausedState();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Both values are milliseconds divided into whole seconds: bar progress on the left,
            // player.getPosition() on the right.
            progressText.setText(TimeUtils.formatTime(progress / 1000) + "/" + TimeUtils.formatTime(player.getPosition() / 1000));
            progressText.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Marks the player paused for the drag; onStopTrackingTouch clears it and schedules
            // hiding before the prepared check, so hiding is scheduled even when the seek is
            // skipped.
            player.isPaused = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player.isPaused = false;
            player.scheduleHideControls();

            if (!player.isPrepared)
                return;

            // The bar progress is in milliseconds, the same unit updateSeekBar sets it in.
            player.seekTo(seekBar.getProgress());
        }
    };

    private BaseAVPlayer.CompletionListener completionListener = new BaseAVPlayer.CompletionListener() {
        @Override
        public void onCompletion() {
            GlobalToast.showMessage(context, "本小节已学完了");
            pausePlayback();
            enterPausedState();
        }
    };

    private BaseAVPlayer.ErrorListener errorListener = new BaseAVPlayer.ErrorListener() {
        @Override
        public boolean onError(int what) {
            // Codes 1 and -38 close the player; every code returns false.
            if (what == 1 || what == -38) {
                Log.warn(TAG, "无法播放视频将退出播放器");
                closePlayer();
            }

            return false;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pausing first stops playback before closePlayer saves the position and releases the
            // player.
            player.pause();

            closePlayer();
        }
    };

    private SeekListener seekListener = new SeekListener() {
        @Override
        public void onSeekEnd() {
            player.isPaused = false;
            player.seekTo(seekTarget);

            leavePausedState();
        }

        @Override
        public void onTouchEnd() {
            player.isPaused = false;

            // Resetting to -1 makes the next gesture capture a fresh base in onSeek.
            seekBase = -1;
        }

        @Override
        public void onSeek(float distance) {    // 视频时间处于拖动滑块状态
            enterPausedState();

            // 计算当前时间 = 拖动时间 + 基础时间
            if (seekBase == -1) {
                // The base is taken once per gesture and clamped to 0 if negative.
                seekBase = player.getDuration();

                if (seekBase < 0) {
                    seekBase = 0;
                }
            }
            // Example: distance 50, getPosition 120000, base 30000 gives 50/25*120000+30000 =
            // 270000, which is not below 120000, so it becomes 115000; distance -10 gives
            // -48000+30000 = -18000, clamped to 0.
            seekTarget = (int) (distance / 25 * player.getPosition()) + seekBase;

            if (seekTarget >= player.getPosition()) {
                seekTarget = player.getPosition() - 5000;
            } else if (seekTarget < 0) {
                seekTarget = 0;
            }
            // The paused mark stays set until onSeekEnd or onTouchEnd clears it.
            player.isPaused = true;

            seekBar.setProgress(seekTarget);
            seekBar.invalidate();
            progressText.setText(TimeUtils.formatTime(seekTarget / 1000) + "/" + TimeUtils.formatTime(player.getPosition() / 1000));
            progressText.invalidate();
        }
    };


    private void closePlayer() {
        // Saving must come before release, since savePlaybackState reads the player's flags and
        // positions.
        savePlaybackState();
        player.release();
        finish();
    }

    private void leavePausedState() {
        // Does nothing unless the flag is set. While the player is marked paused it only
        // reschedules hiding; otherwise it clears the flag and stops the controls.
        if (!resumeOnPlug || player == null)
            return;

        if (player.isPaused) {
            player.scheduleHideControls();
        } else {
            resumeOnPlug = false;
            controlsManager.stop();
        }
    }

    // 保存播放状态，主要包括：1、保存当前小节视频的进度；2、保存最后一次观看记录
    private void savePlaybackState() {
        if (playbackPosition.current == null)
            return;

        // When isReady is set the saved duration stays 0; otherwise a non-positive getDuration
        // returns before either record is written.
        int duration = 0;
        if (!player.isReady) {
            duration = player.getDuration();

            if (duration <= 0) {
                return;
            }
        }

        // 存储当前小节的视频进度
        if (player.isPrepared || player.isReady) {
            // 保存视频时长和播放时长
            VideoDownloadDao.updatePositionAndDuration(bookId, playbackPosition.current.getChapterId(),
                    playbackPosition.current.getVideoId(), duration, player.getPosition());
        }

        // 存储最后一次的学习记录
        if (isFree.equals("n")) {
            // The record id joins the two indices with a bar, e.g. group 2 and item 5 give "2|5";
            // it is saved only when isFree equals "n".
            String id = playbackPosition.groupIndex + "|" + playbackPosition.itemIndex;
            String uid = AppConfig.getInstance().getString("uid");

            UserStudyHistoryDao.saveStudyHistory(uid, bookId, id);
        }

    }

    private void pausePlayback() {
        player.pause();
        playButton.setBackgroundResource(R.drawable.vod_play_button);
    }

    private void startPlayback() {
        player.start();
        playButton.setBackgroundResource(R.drawable.vod_pause_button);
    }

    private void updateSeekBar(int duration2) {
        // player.getPosition() is used as the bar maximum, with 180000 ms when it is 0.
        int duration = player.getPosition();

        if (duration == 0) {
            duration = 180000;
        }

        seekBar.setMax(duration);

        // Out-of-range values leave the bar unchanged; e.g. 200000 against a maximum of 180000 is
        // not applied.
        if (duration2 >= 0 && duration2 < seekBar.getMax()) {
            seekBar.setProgress(duration2);
        }
    }

    private void enterPausedState() {
        // Only the first call after leavePausedState acts; repeated calls are no-ops while the
        // flag is set.
        if (!resumeOnPlug) {
            resumeOnPlug = true;
            controlsManager.start();
            player.scheduleHideControls();
        }
    }

    private void updateProgress() {
        // Bar and text refresh only while playing with the flag set; the system time updates
        // whenever the flag is set.
        if (player != null && player.isPlaying && resumeOnPlug) {
            updateSeekBar(player.getDuration());
            String current = TimeUtils.formatTime(player.getDuration() / 1000);
            String total = TimeUtils.formatTime(player.getPosition() / 1000);
            progressText.setText(current + "/" + total);
        }

        if (resumeOnPlug) {
            updateSysTime();
        }
    }

    @Override
    protected void readArguments(Bundle extras) {
        // The passed bundle wins; otherwise intent extras are used, and if both are null the
        // fields keep their values.
        if (extras != null) {
            bookId = extras.getString("bookID");
            groupIndex = extras.getInt("groupIndex");
            childIndex = extras.getInt("childIndex");
            isFree = extras.getString("isFree");
            chapters = (ArrayList<Chapter>) extras.getSerializable("chapters");
        } else {
            extras = getIntent().getExtras();
            if (extras != null) {
                bookId = extras.getString("bookID");
                groupIndex = extras.getInt("groupIndex");
                childIndex = extras.getInt("childIndex");
                isFree = extras.getString("isFree");
                chapters = (ArrayList<Chapter>) extras.getSerializable("chapters");
            }
        }
    }

    @Override
    protected void initObject() {
        this.playbackPosition = new PlaybackPosition(groupIndex, childIndex, chapters);
        controlsManager = new ControlsManager();
        controlsManager.bind(topControls, bottomControls);
        player = new VodAVPlayer(context, playbackPosition, bookId);
    }

    @Override
    protected void setupViews() {

        if (playbackPosition.current != null) {
            try {
                // The title is set only when groupIndex indexes into items; any exception is
                // printed and the title is left as is.
                if (playbackPosition.groupIndex < playbackPosition.items.size()) {
                    String chapter = playbackPosition.items.get(playbackPosition.groupIndex).getChapterName();
                    String video = playbackPosition.current.getVideoName();
                    titleText.setText(chapter + " > " + video);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 顶部和底部菜单
        controlsManager.bind(topControls, bottomControls);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.vod_player_activity);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(backClickListener);
        playButton.setOnClickListener(playClickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        player.setCompletionListener(completionListener);
        player.setErrorListener(errorListener);
        player.setPlayStateListener(playStateListener);
        player.setTickListener(tickListener);
        player.setCloseListener(closeListener);
        player.setSeekListener(seekListener);
    }

    @Override
    protected void onHeadsetPlugged() {
        // Playback resumes only once prepared; onStart also calls this, so each start resumes a
        // prepared video.
        if (player.isPrepared) {
            startPlayback();
            leavePausedState();
        }
    }

    @Override
    protected void onHeadsetUnplugged() {
        // Unplugging pauses a prepared video and shows the controls.
        if (player.isPrepared) {
            pausePlayback();
            enterPausedState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "VideoPlayer onDestroy");

        // The chapter list is cleared before the reference is dropped, then the player is stopped,
        // released and set to null.
        playbackPosition = null;
        if (chapters != null) {
            chapters.clear();
        }
        chapters = null;
        player.stopAll();
        player.release();
        player = null;
    }

    /**
     * 重写：返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back action runs 300 ms later through backClickListener with a null view, which
            // that listener does not read.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backClickListener.onClick(null);
                }
            }, 300);
        }

        // Returns false for every key, leaving the event unconsumed.
        return false;
    }

    /**
     * 程序onPause时暂停播放
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses only when playing, so an already paused video keeps its button drawable.
        if (player.isPlaying) {
            pausePlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves under the same keys readArguments reads, so a recreated activity restores the same
        // book and position.
        outState.putString("bookID", bookId);
        outState.putInt("groupIndex", groupIndex);
        outState.putInt("childIndex", childIndex);
        outState.putString("isFree", isFree);
        outState.putSerializable("chapters", chapters);
    }

    @Override
    protected void onStart() {
        Log.info(TAG, "onStart");
        // Called before super.onStart, so a prepared video restarts and leaves the paused state on
        // every start.
        onHeadsetPlugged();

        super.onStart();
    }

}
