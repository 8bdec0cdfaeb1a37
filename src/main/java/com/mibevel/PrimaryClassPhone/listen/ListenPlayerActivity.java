/*
 * Runs the listening screen for one unit of a book. It sends commands to ListenPlayerService as
 * startService intents with a "cmd" extra. It gets status back through a broadcast receiver that
 * exists only between onResume and onPause. Each broadcast becomes an ActivityHandler message, so
 * the widgets are updated from the handler rather than inside onReceive. Progress messages move
 * the seek bar, load the unit's lyric chapters on demand and scroll the chapter list to the part
 * being played; with no lyric file, a rotating cover and the book name show instead. The flags
 * touchScrolling and seekingTrack make incoming progress be ignored while the user drags the list
 * or the seek bar.
 */
package com.mibevel.PrimaryClassPhone.listen;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.listen.adapter.BookContentAdapter;
import com.mibevel.PrimaryClassPhone.listen.adapter.PlayerAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.BitmapUtils;
import com.utils.DensityUtils;
import com.utils.DialogUtils;
import com.utils.StorageUtils;
import com.utils.TimeUtils;
import com.view.GlobalToast;
import app.book.Book;
import app.book.BookDao;
import app.log.Log;
import chapter.Chapter;
import chapter.ChapterList;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Each button registers this activity as its click listener in initListener, so every click lands
 * in onClick, which also passes it on to BaseActivity.onClick after its own handling.
 */
public class ListenPlayerActivity extends BaseActivity {

    /** 隐藏中间的视图 */
    private static final int MSG_HIDE_MIDDLE_VIEW = 1000;

    // 更新暂停的图标
    private static final int MSG_SHOW_PAUSE = 601;
    // 更新播放图标
    private static final int MSG_SHOW_PLAY = 602;
    // 更新播放进度
    private static final int MSG_UPDATE_PROGRESS = 603;
    // 重置播放器
    private static final int MSG_RESET_PLAYER = 604;

    /**
     * Overlay with middleDurationText and middleSmallButton that lets the user jump to the chapter
     * at the centre of the list; it is hidden again by MSG_HIDE_MIDDLE_VIEW.
     */
    private ViewGroup middleView;
    private Button closeButton;
    private TextView titleTextView;
    private Button loopButton;
    private Button previousButton;
    private Button playButton;
    private Button nextButton;
    private ListView listView;
    private SeekBar trackSeekBar;
    private TextView progressTextView;
    private TextView durationTextView;
    private TextView middleDurationText;
    private Button middleSmallButton;
    private Button contentButton;
    private PopupWindow contentPopup;
    private Button clockButton;

    private View coverAndNameView;
    private TextView bookNameText;
    private ImageView coverImageView;

    /**
     * Parsed chapters of the current unit. It is null until loadChapters finds the lyric file, and
     * clearChapters sets it back to null whenever the unit changes, so the next progress update
     * parses the new unit's file.
     */
    private ChapterList chapterList;
    /**
     * Built on the first updateChapterList call that has a loaded list, then reused; it is dropped
     * together with chapterList.
     */
    private PlayerAdapter chapterAdapter;

    /** 列表中间可见项的索引 */
    private int scrollIndex;
    /** 拖动进度条中 */
    private boolean seekingTrack;
    /** 触摸滚动歌词 */
    private boolean touchScrolling;
    /** 记录滚动歌词位置 */
    private float startY;
    /** 播放列表高亮的索引 */
    private int currentIndex;
    /** 总的播放列表数量 */
    private int chapterCount;
    /** 顶部第一行滚动的偏移 */
    private int scrollOffset;
    /** 中间的view显示的时间 */
    private int middleTime;
    /** 歌词文件已经就绪 */
    private boolean bookFileReady;
    /** 是否顺序循环 */
    private boolean loopAll;

    private IntentFilter receiverFilter;
    private PlayServiceCommandReceiver playServiceReceiver;
    /**
     * True from onResume until onPause or stopUpdates; updateProgress drops every update while it
     * is false.
     */
    private boolean resumed;
    /**
     * Created while the activity is constructed, so it runs on that thread's looper. It holds the
     * activity only weakly, so delayed messages do not keep a finished screen reachable.
     */
    private final Handler handler = new ActivityHandler(this);

    private Animation operatingAnim;
    private Book book;

    /**
     * Item clicks from the popup's list. A position beyond the session's units is ignored and
     * leaves the popup open. Any other click closes the popup, and picking the unit already
     * playing stops there. Otherwise the unit's url and index go to ListenSession.setUnitByIndex,
     * and CMD_RESUME is sent to the service.
     */
    private final AdapterView.OnItemClickListener playlistItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (ListenSession.getInstance().units.size() <= position) return;

            if (contentPopup != null) {
                contentPopup.dismiss();
            }
            contentPopup = null;

            if (position == ListenSession.getInstance().unitIndex) return;

            String url = ListenSession.getInstance().units.get(position);
            ListenSession.getInstance().setUnitByIndex(url, position);

            requestPlayerStatus();
        }
    };

    /**
     * Returning false lets the ListView still scroll normally. touchScrolling stays true from the
     * first DOWN or MOVE until hideMiddleView runs, and during that time progress broadcasts and
     * auto-scrolling are suppressed.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // 滑动中
                case MotionEvent.ACTION_MOVE: {
                    touchScrolling = true;
                    break;
                }
                // 触摸屏幕
                case MotionEvent.ACTION_DOWN: {
                    startY = event.getY();
                    touchScrolling = true;

                    middleView.setVisibility(View.VISIBLE);
                    break;
                }
                // 触摸结束
                case MotionEvent.ACTION_UP: {
                    float endY = event.getY();
                    // A drag of more than 80 px, for example a finger from y 30 to y 150, shows
                    // the chapter jump for the centred row. A shorter touch only schedules the
                    // overlay to hide after 2 s.
                    if (touchScrolling && Math.abs(endY - startY) > 80) {
                        showMiddleView();
                    } else {
                        handler.removeMessages(MSG_HIDE_MIDDLE_VIEW);
                        handler.sendEmptyMessageDelayed(MSG_HIDE_MIDDLE_VIEW, 2000);
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    private final AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Index of the row in the list's centre, for example first visible 4 with 7 visible
            // gives 4 + 3 = 7.
            scrollIndex = firstVisibleItem + (visibleItemCount / 2);
            Log.info(tag, "onScroll:" + scrollIndex);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * seekingTrack blocks progress broadcasts while the thumb is held, so the bar isn't moved
     * under the finger. One seek is sent, on release only.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            seekTo(progress);
            seekingTrack = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekingTrack = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int arg1, boolean fromUser) {
        }
    };

    /**
     * Forgets the current unit's chapters so the next loadChapters parses again and
     * updateChapterList builds a new adapter; currentIndex and chapterCount are left as they are.
     */
    private void clearChapters() {
        if (chapterList != null) {
            chapterList.getChapters().clear();
        }
        chapterList = null;
        chapterAdapter = null;
    }

    @Override
    protected void initView() {
        closeButton = (Button) findViewById(R.id.closeButton);
        titleTextView = (TextView) findViewById(R.id.titleTextView);

        loopButton = (Button) findViewById(R.id.loopButton);
        previousButton = (Button) findViewById(R.id.previousButton);
        playButton = (Button) findViewById(R.id.playButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        listView = (ListView) findViewById(R.id.listView);
        trackSeekBar = (SeekBar) findViewById(R.id.trackSeekBar);
        progressTextView = (TextView) findViewById(R.id.progressTextView);
        durationTextView = (TextView) findViewById(R.id.durationTextView);
        middleView = (ViewGroup) findViewById(R.id.middleView);
        middleDurationText = (TextView) findViewById(R.id.middleDurationText);
        middleSmallButton = (Button) findViewById(R.id.middleSmallButton);
        contentButton = (Button) findViewById(R.id.contentButton);

        coverAndNameView = findViewById(R.id.coverAndNameView);
        bookNameText = (TextView) findViewById(R.id.bookNameText);
        coverImageView = (ImageView) findViewById(R.id.coverImageView);

        clockButton = (Button) findViewById(R.id.clockButton);
    }

    @Override
    protected void initBundle(Bundle savedInstanceState) {
    }

    @Override
    protected void initData() {
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // May find no book; refreshCover checks for null before using its name.
        book = BookDao.findBook(ListenSession.getInstance().bookId);

        currentIndex = 0;
        clearChapters();
    }

    @Override
    protected void initViewData() {
        titleTextView.setText(ListenSession.getInstance().getUnitName());
        // Sends the same CMD_RESUME command that a unit choice in the popup sends.
        requestPlayerStatus();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.listen_player_activity);
    }

    @Override
    protected void initListener() {
        closeButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        middleSmallButton.setOnClickListener(this);
        clockButton.setOnClickListener(this);
        contentButton.setOnClickListener(this);

        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(onScroll);
        trackSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeButton: {
                // Cancels pending handler messages, such as a delayed hide, before leaving.
                stopUpdates();
                onBackPressed();
                break;
            }
            case R.id.loopButton: {
                toggleLoopMode();
                break;
            }
            case R.id.previousButton: {
                playPreviousTrack();
                break;
            }
            case R.id.playButton: {
                togglePlay();
                break;
            }
            case R.id.nextButton: {
                playNextTrack();
                break;
            }
            case R.id.middleSmallButton: {
                // Seeks to the centred chapter's start and scrolls it to the usual offset. It also
                // sets the bar at once instead of waiting for the next progress broadcast.
                seekTo(middleTime);
                listView.smoothScrollToPositionFromTop(scrollIndex, scrollOffset);
                trackSeekBar.setProgress(middleTime);
                break;
            }
            case R.id.clockButton: {
                showSleepTimerDialog();
                break;
            }
            case R.id.contentButton: {
                showContentPopup();
                break;
            }
            default:
                break;
        }
        super.onClick(view);
    }

    /**
     * Sends CMD_TIMING with the tag as "timeTag"; the dialog passes 0 for its first button, 1 for
     * the ten-minute button and 2 for its cancel button.
     */
    public void sendSleepTimer(int tag) {
        Intent intent = new Intent(activity, ListenPlayerService.class);
        intent.putExtra("cmd", ListenConstants.CMD_TIMING);
        intent.putExtra("timeTag", tag);
        activity.startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopUpdates();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopUpdates();
                        onBackPressed();
                    }
                }, 300);
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (this.playServiceReceiver != null) {
            unregisterReceiver(this.playServiceReceiver);
        }
        this.playServiceReceiver = null;

        stopCoverRotation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        this.registerPlayReceiver();
        this.updateChapterList();
        this.refreshCover();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Clearing touchScrolling here is what lets progress updates and auto-scrolling resume after a
     * touch.
     */
    private void hideMiddleView() {
        touchScrolling = false;
        middleView.setVisibility(View.GONE);
    }

    /**
     * The overlay stays up only for an in-range row of a loaded list whose chapter starts after 0
     * ms. For example, a start of 65000 ms shows formatTime(65) and hides after 5 s. A chapter at
     * 0 ms or an index out of range hides the overlay at once.
     */
    private void showMiddleView() {
        if (scrollIndex >= 0 && scrollIndex < chapterCount && chapterList != null && chapterList.getChapters() != null) {
            Chapter chapter = chapterList.getChapters().get(scrollIndex);
            if (chapter != null) {
                middleTime = chapter.getStartTime();
                if (middleTime > 0) {
                    middleDurationText.setText(TimeUtils.formatTime(middleTime / 1000));
                    handler.removeMessages(MSG_HIDE_MIDDLE_VIEW);
                    handler.sendEmptyMessageDelayed(MSG_HIDE_MIDDLE_VIEW, 5000);
                    return;
                }
            }
        }
        hideMiddleView();
    }

    /**
     * Acts only when the lyric file is missing. It switches to the cover, the book name and a
     * thumbnail.png under the book's folder, then restarts the rotation. When the file exists it
     * changes nothing, and the next loadChapters shows the list.
     */
    private void refreshCover() {
        String lyricPath = ListenSession.getInstance().getLyricPath();
        File file = new File(lyricPath);
        if (!file.exists()) {
            this.stopCoverRotation();
            bookFileReady = false;
            listView.setVisibility(View.GONE);
            middleView.setVisibility(View.GONE);
            coverAndNameView.setVisibility(View.VISIBLE);
            if (book != null) {
                bookNameText.setText(book.getBookName());
            }

            Bitmap bimap = BitmapUtils.decodeFile(
                    StorageUtils.getRootPath() + File.separator + "listen" + File.separator + AppConstants.getSeparator() +
                            ListenSession.getInstance().bookId + File.separator + "thumbnail.png", 0);
            coverImageView.setImageBitmap(bimap);

            this.startCoverRotation();
        }
    }

    /**
     * Runs on every progress update but parses only while chapterList is null. If loadLyrics
     * returns null, chapterCount keeps its old value and the parse is tried again on the next
     * update.
     */
    private void loadChapters() {
        String lyricPath = ListenSession.getInstance().getLyricPath();
        File file = new File(lyricPath);
        if (file.exists()) {
            bookFileReady = true;
            listView.setVisibility(View.VISIBLE);
            coverAndNameView.setVisibility(View.GONE);
            if (chapterList == null) {
                currentIndex = 0;
                chapterList = BookFileReader.loadLyrics(lyricPath);
                if (chapterList != null) {
                    chapterCount = chapterList.getChapters().size();
                }
            }
        }
    }

    /**
     * Flips the mode, swaps the button image, shows a toast and sends the new value with CMD_LOOP.
     */
    private void toggleLoopMode() {
        if (loopAll) {
            loopAll = false;
            loopButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_single_loop));
            GlobalToast.showMessage(activity, "将单曲循环播放");
        } else {
            loopAll = true;
            loopButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_all_loop));
            GlobalToast.showMessage(activity, "将顺序循环播放");
        }

        Intent intent = new Intent(activity, ListenPlayerService.class);
        intent.putExtra("cmd", ListenConstants.CMD_LOOP);
        intent.putExtra("loop", loopAll);
        activity.startService(intent);
    }

    /**
     * Accepts only the "listen.playUpdate" action, from senders holding the named permission. An
     * IllegalArgumentException from registering is printed and otherwise ignored.
     */
    private void registerPlayReceiver() {
        if (this.playServiceReceiver == null) {
            this.playServiceReceiver = new PlayServiceCommandReceiver();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("listen.playUpdate");
        }
        try {
            this.registerReceiver(this.playServiceReceiver, receiverFilter, "primaryclass.permission.privatepermission",
                    null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only when the session moves forward does it send CMD_LOAD, drop the old chapters and show
     * the new unit title; at the end of the units only a toast appears.
     */
    private void playNextTrack() {
        if (ListenSession.getInstance().nextUnit()) {
            Intent intent = new Intent(activity, ListenPlayerService.class);
            intent.putExtra("cmd", ListenConstants.CMD_LOAD);
            activity.startService(intent);

            this.clearChapters();
            titleTextView.setText(ListenSession.getInstance().getUnitName());
        } else {
            GlobalToast.showMessage(activity, "后面没有了");
        }
    }

    private void stopCoverRotation() {
        coverImageView.clearAnimation();
    }

    private void togglePlay() {
        Intent intent = new Intent(activity, ListenPlayerService.class);
        intent.putExtra("cmd", ListenConstants.CMD_DEFAULT_TOGGLE);
        activity.startService(intent);
    }

    /**
     * Same steps as playNextTrack, moving backwards through the session's units.
     */
    private void playPreviousTrack() {
        if (ListenSession.getInstance().previousUnit()) {
            Intent intent = new Intent(activity, ListenPlayerService.class);
            intent.putExtra("cmd", ListenConstants.CMD_LOAD);
            activity.startService(intent);

            this.clearChapters();
            titleTextView.setText(ListenSession.getInstance().getUnitName());
        } else {
            GlobalToast.showMessage(activity, "前面没有了");
        }
    }

    /**
     * Passing null removes every pending message and callback of the handler, including a delayed
     * hide.
     */
    private void stopUpdates() {
        resumed = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Turns message codes into UI calls and drops each message once the activity has been
     * collected; progress arrives as arg1 for the position and arg2 for the length.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<ListenPlayerActivity> activityRef;

        ActivityHandler(ListenPlayerActivity activity) {
            this.activityRef = new WeakReference<ListenPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_HIDE_MIDDLE_VIEW:
                    activityRef.get().hideMiddleView();
                    break;
                case MSG_SHOW_PAUSE:
                    activityRef.get().showPauseIcon();
                    break;
                case MSG_SHOW_PLAY:
                    activityRef.get().showPlayIcon();
                    break;
                case MSG_UPDATE_PROGRESS:
                    activityRef.get().updateProgress(msg.arg1, msg.arg2);
                    break;
                case MSG_RESET_PLAYER:
                    activityRef.get().resetPlayer();
                    break;
            }
        }
    }

    /**
     * Builds a new popup on every press. Focusable and outside-touchable, plus a background
     * drawable, let a tap outside dismiss it. The window is dimmed to alpha 0.7 while it shows,
     * and the dismiss listener brings alpha back to 1.
     */
    @SuppressLint("InflateParams")
    private void showContentPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_listen_content, null, false);
        contentPopup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentPopup.setFocusable(true);
        contentPopup.setBackgroundDrawable(new ColorDrawable(0));
        contentPopup.setOutsideTouchable(true);
        contentPopup.setTouchable(true);
        contentPopup.setAnimationStyle(R.style.PopupAnimation);

        ListView listView = (ListView) view.findViewById(R.id.contentListView);
        listView.setOnItemClickListener(playlistItemClickListener);
        // 设置菜单外其他地方变暗
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);

        listView.setAdapter(new BookContentAdapter(this, ListenSession.getInstance().units));

        contentPopup.setClippingEnabled(false);
        contentPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        contentPopup.update();
        contentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 恢复背景透明度
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Refreshes the highlighted row only when the lyric file is ready and parsed. scrollOffset is
     * half the list height minus half of 120dp: with a 1000 px list and 120dp at 360 px it is 500
     * − 180 = 320. Before layout the height is 0, which gives −180, so the value is computed again
     * on a later call.
     */
    private void updateChapterList() {
        if (bookFileReady && this.chapterList != null) {
            if (this.chapterAdapter == null) {
                this.chapterAdapter = new PlayerAdapter(this, this.chapterList);
                this.chapterAdapter.highlightIndex = currentIndex;
                this.listView.setAdapter(this.chapterAdapter);
            } else {
                this.chapterAdapter.highlightIndex = currentIndex;
                this.chapterAdapter.notifyDataSetChanged();
            }
        }

        if (scrollOffset <= 0) {
            scrollOffset = this.listView.getHeight() / 2 - DensityUtils.dpToPxStatic(120.0F) / 2;
        }
    }

    private void showPlayIcon() {
        playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_play));
    }

    private void showPauseIcon() {
        playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_pause));
    }

    /**
     * The rotation is loaded once and reused; the linear interpolator keeps the speed even.
     */
    private void startCoverRotation() {
        if (operatingAnim == null) {
            operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
        }
        coverImageView.startAnimation(operatingAnim);
    }

    /**
     * Times arrive in ms and formatTime gets seconds, for example 125000 gives 125. After the bar
     * and labels are updated, the chapter list is loaded if needed and the playing chapter is
     * scrolled into view.
     */
    private void updateProgress(int current, int max) {
        if (resumed) {
            this.trackSeekBar.setProgress(current);
            this.progressTextView.setText(TimeUtils.formatTime(current / 1000));

            this.trackSeekBar.setMax(max);
            this.durationTextView.setText(TimeUtils.formatTime(max / 1000));

            this.loadChapters();
            this.scrollToPlaying(current);
        }
    }

    /**
     * Runs when the service reports CMD_PREPARED. It drops the old chapters, picks cover or list
     * mode again and shows the unit name.
     */
    private void resetPlayer() {
        this.clearChapters();
        this.refreshCover();
        titleTextView.setText(ListenSession.getInstance().getUnitName());
    }

    /**
     * Maps service commands to handler messages. Progress is forwarded only while no seek-bar drag
     * or list touch is active. CMD_ERROR and CMD_PAUSED both bring back the play icon, and
     * CMD_STARTED shows the pause icon.
     */
    public class PlayServiceCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            int cmd = intent.getIntExtra("cmd", 0);

            switch (cmd) {
                case ListenConstants.CMD_PROGRESS: {
                    if (!seekingTrack && !touchScrolling) {
                        // 正常播放进度
                        int currentTime = intent.getIntExtra("position", 0);
                        int duration = intent.getIntExtra("duration", 0);

                        Message msg = Message.obtain();
                        msg.what = MSG_UPDATE_PROGRESS;
                        msg.arg1 = currentTime;
                        msg.arg2 = duration;
                        handler.sendMessage(msg);
                    }
                    break;
                }
                case ListenConstants.CMD_ERROR:
                case ListenConstants.CMD_PAUSED: {
                    handler.sendEmptyMessage(MSG_SHOW_PLAY);
                    break;
                }
                case ListenConstants.CMD_STARTED: {
                    handler.sendEmptyMessage(MSG_SHOW_PAUSE);
                    break;
                }
                case ListenConstants.CMD_PREPARED: {
                    handler.sendEmptyMessage(MSG_RESET_PLAYER);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sends CMD_SEEK with the target position in ms as "position".
     */
    public void seekTo(int millis) {
        Intent intent = new Intent(activity, ListenPlayerService.class);
        intent.putExtra("cmd", ListenConstants.CMD_SEEK);
        intent.putExtra("position", millis);
        activity.startService(intent);
    }

    public void requestPlayerStatus() {
        Intent intent = new Intent(activity, ListenPlayerService.class);
        intent.putExtra("cmd", ListenConstants.CMD_RESUME);
        activity.startService(intent);
    }

    /**
     * Walks backwards to the last chapter that starts strictly before the current time. With
     * starts at 0, 30000 and 90000 ms and a time of 45000, index 1 wins. A time of 0 matches no
     * chapter, so the highlight stays as it was.
     */
    private void scrollToPlaying(int currentTime) {
        if (touchScrolling || !bookFileReady || chapterList == null || chapterCount <= 0 || chapterList.getChapters() == null) return;

        for (int i = this.chapterCount - 1; i >= 0; i--) {
            Chapter chapter = chapterList.getChapters().get(i);
            if (chapter != null && chapter.getStartTime() < currentTime) {
                currentIndex = i;
                this.updateChapterList();
                this.listView.smoothScrollToPositionFromTop(currentIndex, scrollOffset);
                break;
            }
        }
    }

    /**
     * Each of the three buttons dismisses the dialog and sends its own tag to sendSleepTimer.
     * DialogUtils.applyStyle is called after show.
     */
    private void showSleepTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("定时停止播放");
        builder.setPositiveButton("播完本节", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendSleepTimer(0);
            }
        });
        builder.setNeutralButton("10分钟后", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendSleepTimer(1);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendSleepTimer(2);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        DialogUtils.applyStyle(dialog);
    }
}
