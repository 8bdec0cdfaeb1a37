/*
 * Player screen for the current audio track. It reads the playlist, index, title and book id from
 * the FMListenPlayManager singleton, and sends every user action to FMListenPlayerService as a
 * startService intent carrying a "cmd" code. A receiver, registered in onResume and removed in
 * onPause, turns the service's state broadcasts into Handler messages, and those messages update
 * the play icon, title, seek bar and cover rotation. While the user drags the seek bar, progress
 * broadcasts are dropped, so the thumb is not pulled back.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.tool.fm.adapter.BookContentAdapter;
import com.utils.BitmapUtils;
import com.utils.DialogUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.utils.TimeUtils;
import com.view.GlobalToast;

import app.listen.db.ListenAudio;

import java.io.File;
import java.lang.ref.WeakReference;

public class FMListenPlayerActivity extends BaseActivity {

    /**
     * Loaded on the first startCoverRotation call and reused after that, so the animation resource
     * is inflated once.
     */
    private Animation rotateAnimation;

    /**
     * Message codes used only between PlayServiceCommandReceiver and PlayerHandler; they are
     * separate from the FMConstants codes.
     */
    private static final int MSG_SHOW_PAUSE = 601;

    private static final int MSG_SHOW_PLAY = 602;

    private static final int MSG_UPDATE_PROGRESS = 603;

    private static final int MSG_UPDATE_TITLE = 604;

    /**
     * Holds the activity only through a weak reference, so queued messages don't keep a finished
     * activity reachable; the queue is also emptied on close and in onDestroy.
     */
    private final Handler handler = new PlayerHandler(this);

    private SeekBar trackSeekBar;

    private ImageView coverImageView;

    /**
     * Comes from saved state or the launching intent; it is only displayed in the header.
     */
    private String bookName;

    private TextView bookNameText;

    private TextView audioNameText;

    /**
     * Loop mode as this screen knows it; it starts false, and each toggle sends the new value to
     * the service.
     */
    private boolean loopAll;

    /**
     * Stops the animation from restarting on every progress tick.
     */
    private boolean coverRotating;

    private TextView progressTextView;

    private TextView durationTextView;

    private Button closeButton;

    private Button loopButton;

    private Button previousButton;

    private Button playButton;

    private Button nextButton;

    private Button addButton;

    private Button contentButton;

    private Button clockButton;

    /**
     * Set each time the popup is shown; cleared when a playlist item is picked.
     */
    private PopupWindow playlistPopup;


    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, the receiver
     * ignores progress broadcasts.
     */
    private boolean userSeeking;

    /**
     * Non-null only between onResume and onPause, so unregistering happens at most once per
     * registration.
     */
    private PlayServiceCommandReceiver commandReceiver;

    @Override
    protected void findViews() {
        closeButton = findViewById(R.id.closeButton);
        bookNameText = findViewById(R.id.bookNameText);
        audioNameText = findViewById(R.id.audioNameText);

        loopButton = findViewById(R.id.loopButton);
        previousButton = findViewById(R.id.previousButton);
        playButton = findViewById(R.id.playButton);
        nextButton = findViewById(R.id.nextButton);
        trackSeekBar = findViewById(R.id.trackSeekBar);
        progressTextView = findViewById(R.id.progressTextView);
        durationTextView = findViewById(R.id.durationTextView);

        addButton = findViewById(R.id.addButton);
        contentButton = findViewById(R.id.contentButton);
        clockButton = findViewById(R.id.clockButton);

        coverImageView = findViewById(R.id.coverImageView);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // Saved state comes first, so the name survives recreation even when the intent is stale.
        if (savedInstanceState != null) {
            bookName = savedInstanceState.getString("bookName");
        } else {
            bookName = getIntent().getStringExtra("bookName");
        }
    }

    @Override
    protected void initObject() {
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void loadData() {
        bookNameText.setText(bookName);
        audioNameText.setText(FMListenPlayManager.getInstance().audioName);

        // The title comes from the manager, not the intent. CMD_REFRESH_PLAYLIST lets the service
        // decide whether to resume or load the current track.
        loadCover();
        refreshPlaylist();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.fm_listen_player_activity);
    }

    @Override
    protected void setListeners() {
        closeButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        contentButton.setOnClickListener(this);
        clockButton.setOnClickListener(this);

        trackSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Stops the rotation and drops pending UI messages before leaving, so no queued update
            // reaches a closing screen.
            case R.id.closeButton:
                stopCoverRotation();
                clearHandlerMessages();
                onBackPressed();
                break;
            case R.id.loopButton:
                toggleLoopMode();
                break;
            case R.id.previousButton:
                playPrevious();
                break;
            case R.id.playButton:
                togglePlayPause();
                break;
            case R.id.nextButton:
                playNext();
                break;
            case R.id.addButton:
                // The log is saved only when a non-empty uid is stored; otherwise the user is
                // asked to log in.
                String uid = AppConfig.getInstance().getString("uid");
                if (StringUtils.isNotEmpty(uid)) {
                    FMListenPlayManager.getInstance().saveLog(uid);
                    GlobalToast.showMessage(context, "已添加至书架");
                } else {
                    GlobalToast.showMessage(context, "请登录");
                }
                break;
            case R.id.contentButton:
                showPlaylistPopup();
                break;
            case R.id.clockButton:
                showTimerDialog();
                break;
            default:
                break;
        }
        // Runs after the switch for every view, including ids not handled here.
        super.onClick(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears anything still queued; the handler's weak reference covers messages that arrive
        // later.
        clearHandlerMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, no broadcasts arrive, so the cover stops. The next progress tick after
        // onResume restarts it through updateProgress.
        stopCoverRotation();
        if (commandReceiver != null) {
            unregisterReceiver(this.commandReceiver);
        }
        commandReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPlayReceiver();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable String; readArguments reads it back with getString.
        outState.putSerializable("bookName", bookName);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private AdapterView.OnItemClickListener playlistItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A position beyond the current playlist is ignored, and the popup stays open.
            if (FMListenPlayManager.getInstance().playList.size() <= position) {
                return;
            }
            if (playlistPopup != null) {
                // Dismissing triggers the dismiss listener, which removes the window dimming.
                playlistPopup.dismiss();
            }
            playlistPopup = null;
            // Picking the track that is already playing only closes the popup.
            if (position == FMListenPlayManager.getInstance().playIndex) {
                return;
            }
            ListenAudio audioFile = FMListenPlayManager.getInstance().playList.get(position);
            if (audioFile != null) {
                // The manager is updated first, because the service reads the current track from
                // it when refreshPlaylist sends CMD_REFRESH_PLAYLIST.
                FMListenPlayManager.getInstance().play(audioFile.bookId, audioFile.audioId, position, audioFile.audioName, audioFile.audioUrl);
                refreshPlaylist();
            }
        }
    };

    private static class PlayerHandler extends Handler {
        private final WeakReference<FMListenPlayerActivity> activityRef;

        PlayerHandler(FMListenPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity has been collected, so the message is dropped.
            if (activityRef.get() == null)
                return;

            switch (msg.what) {
                case MSG_SHOW_PAUSE:
                    activityRef.get().showPauseIcon();
                    break;
                case MSG_SHOW_PLAY:
                    activityRef.get().showPlayIcon();
                    break;
                case MSG_UPDATE_PROGRESS:
                    activityRef.get().updateProgress(msg.arg1, msg.arg2);
                    break;
                case MSG_UPDATE_TITLE:
                    activityRef.get().updateTitle();
                    break;
                default:break;
            }
        }
    }

    /**
     * 读取封面
     */
    private void loadCover() {
        // Path is storage root, then "fm", then AppConstants.getSeparator() joined directly to the
        // manager's bookId, then the thumbnail name. If the file is absent, the image view keeps
        // its layout default.
        String filePath = StorageUtils.getStoragePath() + File.separator + FMConstants.FM_CHANNEL + File.separator
                + AppConstants.getSeparator() + FMListenPlayManager.getInstance().bookId + File.separator + FMConstants.THUMBNAIL_FILE_NAME;

        File thumbFile = new File(filePath);
        if (thumbFile.exists()) {
            Bitmap originBitmap = BitmapUtils.decodeFile(filePath, 0);
            coverImageView.setImageBitmap(originBitmap);
        }
    }


    /**
     * 修改循环模式
     */
    private void toggleLoopMode() {
        // Flips the flag, swaps the icon and toasts the mode. The service is told the new value in
        // every case, as the "loop" boolean extra.
        if (loopAll) {
            loopAll = false;
            loopButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_single_loop));
            GlobalToast.showMessage(context, "将单曲循环播放");
        } else {
            loopAll = true;
            loopButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_all_loop));
            GlobalToast.showMessage(context, "将顺序循环播放");
        }

        Intent intent = new Intent(context, FMListenPlayerService.class);
        intent.putExtra("cmd", FMConstants.CMD_SET_LOOP);
        intent.putExtra("loop", loopAll);
        context.startService(intent);
    }

    /**
     * 播放下一首
     */
    private void playNext() {
        // The manager moves its index first. CMD_SKIP is sent only when it reports success,
        // because the service reloads whatever track the manager now points at.
        if (FMListenPlayManager.getInstance().playNext()) {
            Intent intent = new Intent(context, FMListenPlayerService.class);
            intent.putExtra("cmd", FMConstants.CMD_SKIP);
            context.startService(intent);
        } else {
            GlobalToast.showMessage(context, "后面没有了");
        }
    }

    /**
     * 停止封面旋转动画
     */
    private void stopCoverRotation() {
        // Clearing the flag lets the next startCoverRotation start the animation again.
        coverImageView.clearAnimation();
        coverRotating = false;
    }

    /**
     * 播放或暂停
     */
    private void togglePlayPause() {
        // The service pauses if it is playing, or starts if it is prepared; if neither holds,
        // nothing happens. The icon changes only when the service's broadcast comes back.
        Intent intent = new Intent(context, FMListenPlayerService.class);
        intent.putExtra("cmd", FMConstants.CMD_PLAY);
        context.startService(intent);
    }

    /**
     * 播放上一首
     */
    private void playPrevious() {
        // Mirrors playNext: the manager steps back first, then the service reloads its current
        // track.
        if (FMListenPlayManager.getInstance().playPrevious()) {
            Intent intent = new Intent(context, FMListenPlayerService.class);
            intent.putExtra("cmd", FMConstants.CMD_SKIP);
            context.startService(intent);
        } else {
            GlobalToast.showMessage(context, "前面没有了");
        }
    }

    /**
     * 注册服务接收器
     */
    private void registerPlayReceiver() {
        commandReceiver = new PlayServiceCommandReceiver();

        IntentFilter playServiceFilter = new IntentFilter();
        playServiceFilter.addAction(FMListenPlayerService.ACTION_PLAY_UPDATE);
        try {
            // The permission string matches the one the service passes to sendBroadcast, so only
            // holders of that permission reach this receiver. A failed registration is logged, and
            // commandReceiver stays set.
            registerReceiver(commandReceiver, playServiceFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收播放服务的状态广播
     */
    public class PlayServiceCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // A missing "cmd" reads as 0, which falls to default.
            int cmd = intent.getIntExtra("cmd", 0);
            switch (cmd) {
                case FMConstants.CMD_PREPARED:
                    handler.sendEmptyMessage(MSG_UPDATE_TITLE);
                    break;
                case FMConstants.CMD_PAUSED:
                // An error is shown the same way as a pause: play icon, cover stopped.
                case FMConstants.CMD_ERROR:
                    handler.sendEmptyMessage(MSG_SHOW_PLAY);
                    break;
                case FMConstants.CMD_STARTED:
                    handler.sendEmptyMessage(MSG_SHOW_PAUSE);
                    break;
                case FMConstants.CMD_PROGRESS:
                    // Dropped while the user drags, so the thumb follows the finger rather than
                    // the player.
                    if (userSeeking)
                        break;

                    int position = intent.getIntExtra("position", 0);
                    int duration = intent.getIntExtra("duration", 0);

                    // Position and duration, both in milliseconds, ride in arg1 and arg2, so no
                    // extra object is needed.
                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_PROGRESS;
                    msg.arg1 = position;
                    msg.arg2 = duration;
                    handler.sendMessage(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 清除handler消息
     */
    private void clearHandlerMessages() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 开始旋转
     */
    private void startCoverRotation() {
        // updateProgress calls this every second, so without the flag the cover would jump back to
        // its start angle on each tick.
        if (!coverRotating) {
            coverImageView.clearAnimation();

            if (rotateAnimation == null) {
                rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
                // A linear interpolator gives a constant spin speed instead of easing at each
                // repeat.
                LinearInterpolator lir = new LinearInterpolator();
                rotateAnimation.setInterpolator(lir);
            }

            coverImageView.startAnimation(rotateAnimation);
            coverRotating = true;
        }
    }


    /**
     * 定时弹窗
     */
    private void showTimerDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle("定时停止播放");
        // The three buttons send timeTag 0 (stop after the current track), 1 (stop after ten
        // minutes) and 2 (cancel), which are the values the service checks.
        dialogBuilder.setPositiveButton("播完本节", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setSleepTimer(0);
            }
        });
        dialogBuilder.setNeutralButton("10分钟后", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setSleepTimer(1);
            }
        });
        dialogBuilder.setNegativeButton("不开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setSleepTimer(2);
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        DialogUtils.styleDialog(dialog);
    }

    /**
     * 播放列表弹窗
     */
    @SuppressLint("InflateParams")
    private void showPlaylistPopup() {
        // A new popup and adapter are built on each open, so the list reflects the manager's
        // playlist at that moment.
        LayoutInflater inflater = LayoutInflater.from(this);
        View articleFeedsPopupWindow = inflater.inflate(R.layout.pop_listen_content, null, false);
        playlistPopup = new PopupWindow(articleFeedsPopupWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playlistPopup.setFocusable(true);
        // Transparent background; together with focusable and outside-touchable, a tap outside
        // closes the popup.
        playlistPopup.setBackgroundDrawable(new ColorDrawable(0));
        playlistPopup.setOutsideTouchable(true);
        playlistPopup.setTouchable(true);
        playlistPopup.setAnimationStyle(R.style.PopupAnimation);
        ListView listView = (ListView) articleFeedsPopupWindow.findViewById(R.id.contentListView);
        listView.setOnItemClickListener(playlistItemClickListener);

        //设置背景色半透明
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the screen behind the popup; onDismiss restores alpha 1 and clears FLAG_DIM_BEHIND.
        lp.alpha = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
        listView.setAdapter(new BookContentAdapter(this, FMListenPlayManager.getInstance().playList));
        playlistPopup.setClippingEnabled(false);
        playlistPopup.showAtLocation(articleFeedsPopupWindow, Gravity.BOTTOM, 0, 0);
        playlistPopup.update();

        //这里消失时设置半透明为正常状态
        playlistPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                android.view.WindowManager.LayoutParams lp = context.getWindow().getAttributes();
                lp.alpha = 1f;
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                context.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Shown when playback has paused or failed, so the cover stops with it.
     */
    private void showPlayIcon() {
        stopCoverRotation();
        playButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_play));
    }

    /**
     * Shown when playback has started, so the cover spins.
     */
    private void showPauseIcon() {
        startCoverRotation();
        playButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_pause));
    }

    /**
     * 进度刷新
     *
     * @param position
     * @param duration
     */
    private void updateProgress(int position, int duration) {
        // Both values are in milliseconds. The labels use whole seconds: for example, 65000 of
        // 180000 is formatted as 65 and 180.
        trackSeekBar.setProgress(position);
        progressTextView.setText(TimeUtils.formatTime(position / 1000));
        // The seek bar's max is the track duration in milliseconds, so its progress can be sent to
        // the service unchanged as a seek position.
        trackSeekBar.setMax(duration);
        durationTextView.setText(TimeUtils.formatTime(duration / 1000));

        // Resumes the spin after onPause stopped it, once ticks arrive again.
        startCoverRotation();
    }

    private void updateTitle() {
        audioNameText.setText(FMListenPlayManager.getInstance().audioName);
    }

    /**
     * 调整进度
     */
    public void seekTo(int position) {
        // The position is in milliseconds, on the seek bar's scale. The service ignores positions
        // at or beyond the duration.
        Intent intent = new Intent(context, FMListenPlayerService.class);
        intent.putExtra("cmd", FMConstants.CMD_SEEK);
        intent.putExtra("position", position);
        context.startService(intent);
    }

    /**
     * 通知服务刷新播放列表
     */
    public void refreshPlaylist() {
        Intent intent = new Intent(context, FMListenPlayerService.class);
        intent.putExtra("cmd", FMConstants.CMD_REFRESH_PLAYLIST);
        context.startService(intent);
    }

    public void setSleepTimer(final int timeTag) {
        // timeTag takes only the values 0, 1 or 2 sent from showTimerDialog.
        Intent intent = new Intent(context, FMListenPlayerService.class);
        intent.putExtra("cmd", FMConstants.CMD_SET_SLEEP_TIMER);
        intent.putExtra("timeTag", timeTag);
        context.startService(intent);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // From here on, progress broadcasts are ignored until the finger lifts.
            userSeeking = true;// 滚动条开始滚动
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 滚动条停止滚动
            seekTo(seekBar.getProgress());
            // Cleared only after the seek intent is sent, so no tick arrives in between to move
            // the thumb back.
            userSeeking = false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };
}
