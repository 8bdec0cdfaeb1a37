/*
 * Runs a full-screen video activity on top of BasePlayer. It reads the video, its base URL and a
 * resume key from saved state or intent extras, builds an AvPlayerUi over the layout's surface,
 * and connects the buttons, seek bar and swipe gestures to it. Playback begins when the player
 * reports it is prepared, resuming from a position stored in AppConfig under tagName; leaving
 * through the back button or back key stores the position again. Here the inherited resumeOnPlug
 * flag serves as the controls-visible flag shared by showControls, hideControls and the state
 * listener, while player.isPaused marks a seek in progress.
 */
package com.mibevel.PrimaryClassPhone.tool.video.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.video.VideoInfo;
import com.mibevel.PrimaryClassPhone.tool.video.player.avplay.AvPlayerUi;
import com.player.BaseAVPlayer;
import com.player.BasePlayer;
import com.utils.StringUtils;
import com.utils.TimeUtils;

import controls.ControlBarController;

import listener.PlayStateListener;
import listener.SeekListener;

import app.log.Log;

public class VideoPlayer extends BasePlayer {

    private VideoInfo video;
    private ControlBarController controller;
    private AvPlayerUi player;
    /**
     * -1 means no swipe is in progress; any other value is the position in ms where the current
     * swipe began.
     */
    private int startPosition = -1;
    /**
     * Target position in ms, computed by onSeek and applied in onSeekEnd.
     */
    private int seekTarget;
    /**
     * AppConfig key for the resume position; when it is empty, the position is neither restored
     * nor saved.
     */
    private String tagName;
    private String videoUrl;

    @Override
    protected void onStart() {
        Log.info(tag, "onStart");
        // The player must already exist from initObject, since it is dereferenced here; before
        // preparation this call does nothing.
        onHeadsetPlugged();
        super.onStart();
    }

    private void exit() {
        finish();
    }

    private void hideControls() {
        // Acts only while the controls are shown. While player.isPaused marks a seek, it schedules
        // a delayed hide instead of hiding at once, so the bar stays up during the drag.
        if (resumeOnPlug) {
            if (player.isPaused) {
                player.scheduleHideControls();
            } else {
                resumeOnPlug = false;
                controller.hide();
            }
        }
    }

    protected void releasePlayer() {
        player.release();
    }

    private void pausePlayback() {
        player.pause();
        playButton.setBackgroundResource(R.drawable.vod_play_button);
    }

    private void resumePlayback() {
        player.start();
        playButton.setBackgroundResource(R.drawable.vod_pause_button);
    }

    private void updateSeekBar(int position) {
        int total = player.getTotalDuration();
        // A zero length, as before the media reports one, falls back to 180000 ms (three minutes)
        // so the bar still has a usable range.
        if (total == 0) {
            total = 180000;
        }
        seekBar.setMax(total);
        // Negative positions and positions at or past the max are ignored, so the bar keeps its
        // previous progress.
        if (position >= 0) {
            if (position < seekBar.getMax()) {
                seekBar.setProgress(position);
            }
        }
    }


    private void showControls() {
        if (!resumeOnPlug) {
            resumeOnPlug = true;
            controller.show();
            player.scheduleHideControls();
        }
    }

    private void updateProgress() {
        // Refreshes only while playing, so a paused player keeps its last text. Here getDuration
        // is the current position in ms and getTotalDuration the length; 65000 and 180000 ms are
        // shown as formatTime(65)/formatTime(180).
        if (player.isPlaying) {
            int position = player.getDuration();

            updateSeekBar(position);

            String progress = TimeUtils.formatTime(player.getDuration() / 1000);
            String total = TimeUtils.formatTime(player.getTotalDuration() / 1000);

            progressText.setText(progress + "/" + total);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones readArguments reads back.
        outState.putSerializable("video", video);
        outState.putString("videoURL", videoUrl);
        outState.putString("tagName", tagName);
    }

    @Override
    protected void readArguments(Bundle extras) {
        // Saved state, when present, takes priority over the launching intent's extras; if neither
        // exists, all three fields stay null.
        if (extras != null) {
            video = (VideoInfo) extras.getSerializable("video");
            videoUrl = extras.getString("videoURL");
            tagName = extras.getString("tagName");
        } else {
            extras = getIntent().getExtras();
            if (extras != null) {
                video = (VideoInfo) extras.getSerializable("video");
                videoUrl = extras.getString("videoURL");
                tagName = extras.getString("tagName");
            }
        }
    }

    @Override
    protected void initObject() {
        super.initObject();
        controller = new ControlBarController();
        controller.bind(topControls, bottomControls);
        // videoUrl becomes the player's base path, and the media and subtitle locations are built
        // from it plus the video's file name.
        player = new AvPlayerUi(activity, video, videoUrl);
    }

    @Override
    protected void setupViews() {
        if (video != null) {
            titleText.setText(video.getTitle());
        }
        controller.bind(topControls, bottomControls);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.vod_player_activity);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(exitClickListener);
        playButton.setOnClickListener(playButtonListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        player.setCompletionListener(completionListener);
        player.setErrorListener(errorListener);
        player.setPlayStateListener(stateListener);
        player.setTickListener(progressListener);
        // This CloseListener's onClose is called from AvPlayerUi.onPrepared and starts
        // playback.
        player.setCloseListener(prepareListener);
        player.setSeekListener(gestureListener);
    }

    private BaseAVPlayer.CloseListener prepareListener = new BaseAVPlayer.CloseListener() {
        @Override
        public void onClose() {
            String key = tagName;
            int position = 0;
            // With no key, playback starts at 0. seekAndPlay seeks only when the value is below
            // the media length, then starts playing.
            if (StringUtils.isNotEmpty(key)) {
                position = AppConfig.getInstance().getInt(key);
            }
            player.seekAndPlay(position);
            playButton.setBackgroundResource(R.drawable.vod_pause_button);
            player.getSurfaceView().invalidate();
        }
    };

    private BaseAVPlayer.TickListener progressListener = new BaseAVPlayer.TickListener() {

        @Override
        public void onTick() {
            updateProgress();
        }

    };

    private PlayStateListener stateListener = new PlayStateListener() {
        @Override
        public void onStateChanged(boolean plugged) {
            // Toggles the controls on every state change; the plugged argument is not consulted.
            if (resumeOnPlug) {
                hideControls();
            } else {
                showControls();
            }
        }
    };

    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored until the media is prepared, because start and pause do nothing
            // before then.
            if (!player.isPrepared) {
                return;
            }
            if (player.isPlaying) {
                pausePlayback();
            } else {
                resumePlayback();
            }
            hideControls();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            progressText.setText(TimeUtils.formatTime(progress / 1000) + "/" + TimeUtils.formatTime(player.getTotalDuration() / 1000));
            progressText.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Marks a seek in progress so hideControls keeps the bar visible while the thumb is
            // dragged.
            player.isPaused = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Before preparation the drag is dropped and the mark cleared, because seekTo would do
            // nothing and onSeekComplete would never clear it.
            if (!player.isPrepared) {
                player.isPaused = false;
                return;
            }
            // The player's seek-complete callback restarts playback and clears isPaused.
            player.seekTo(seekBar.getProgress());
        }
    };

    private BaseAVPlayer.CompletionListener completionListener = new BaseAVPlayer.CompletionListener() {
        @Override
        public void onCompletion() {
            pausePlayback();
            showControls();
        }
    };

    private BaseAVPlayer.ErrorListener errorListener = new BaseAVPlayer.ErrorListener() {
        @Override
        public boolean onError(int code) {
            // Code 1 equals MediaPlayer.MEDIA_ERROR_UNKNOWN, which the player also reports when a
            // local prepare throws. Other codes, such as the player's lost-surface code, leave the
            // activity open. The returned value is not used by the player.
            if (code == 1 || code == -38) {
                Log.warn(tag, "无法播放视频将退出播放器");
                exit();
            }
            return false;
        }
    };

    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StringUtils.isNotEmpty(tagName)) {
                int current = player.getDuration();
                int total = player.getTotalDuration();

                // Only a position strictly inside the video is kept, for example 42000 of 180000
                // ms; at 0 or at the end, -1 is stored instead.
                if (current > 0 && current < total) {
                    AppConfig.getInstance().putInt(tagName, current);
                } else {
                    AppConfig.getInstance().putInt(tagName, -1);
                }
            }
            // Pauses, then releases, which also drops the player's completion, error and close
            // listeners, before finishing.
            player.pause();
            player.release();
            exit();
        }
    };

    @Override
    protected void onHeadsetPlugged() {
        if (player.isPrepared) {
            resumePlayback();
            hideControls();
        }
    }

    @Override
    protected void onHeadsetUnplugged() {
        // Both headset handlers act only once the media is prepared; unplugging pauses and shows
        // the controls so the user can resume.
        if (player.isPrepared) {
            pausePlayback();
            showControls();
        }
    }

    @Override
    protected void onDestroy() {
        Log.info(tag, "onDestroy");
        // destroy runs the base player's release first; release then stops and frees the
        // MediaPlayer.
        player.destroy();
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The exit click runs 300 ms later with a null view, which it does not read. Returning
            // false leaves the key to default handling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitClickListener.onClick(null);
                }
            }, 300);
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while playing, which also switches the button to its play icon.
        if (player.isPlaying) {
            pausePlayback();
        }
    }

    private SeekListener gestureListener = new SeekListener() {
        @Override
        public void onSeekEnd() {
            // Clears the mark before seeking; the player sets it again until the seek completes.
            player.isPaused = false;
            player.seekTo(seekTarget);
            hideControls();
        }

        @Override
        public void onSeek(float totalX) {
            showControls();
            // startPosition is captured once per gesture and cleared in onTouchEnd.
            if (startPosition == -1) {
                startPosition = player.getDuration();
                if (startPosition < 0) {
                    startPosition = 0;
                }
            }

            // A horizontal distance of 25 units spans the whole video. For example, totalX 5, a
            // length of 200000 ms and a start of 30000 ms give 5/25*200000+30000 = 70000 ms.
            float unit = 25.0f;
            seekTarget = (int) ((totalX / unit) * player.getTotalDuration()) + startPosition;

            // Targets at or past the end are pulled back to 5000 ms before it, and negative
            // targets clamp to 0.
            if (seekTarget >= player.getTotalDuration()) {
                seekTarget = player.getTotalDuration() - 5000;
            } else if (seekTarget < 0) {
                seekTarget = 0;
            }

            // Keeps the controls from auto-hiding while the swipe continues.
            player.isPaused = true;
            seekBar.setProgress(seekTarget);
            seekBar.invalidate();

            String progress = TimeUtils.formatTime(seekTarget / 1000);
            String total = TimeUtils.formatTime(player.getTotalDuration() / 1000);

            progressText.setText(progress + "/" + total);
            progressText.invalidate();
        }

        @Override
        public void onTouchEnd() {
            player.isPaused = false;
            startPosition = -1;
        }

    };

}
