/*
 * Plays a picture book's audio.mp3 while showing its page images in a pager and turning pages to
 * follow the audio. loadData reads time.lrc into timed entries, whose count sets pageCount, then
 * builds the pager's image views and prepares a MediaPlayer. The prepared callback seeks to the
 * saved page's start time and starts playing. A Timer task fires every 3 seconds off the main
 * thread and posts messages to PlayerHandler, which refreshes the seek bar and time label and
 * moves the pager to the entry holding the current audio position. The pageChanging and isLocked
 * flags hold off these automatic updates during a page turn or a touch or seek-bar drag, and
 * release saves the current page before tearing everything down.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.player.BasePlayer;
import com.utils.StorageUtils;
import com.utils.TimeUtils;
import com.view.MyViewPager;
import app.log.Log;
import app.book.Book;
import ui.SessionTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HuibenAudioPlayer extends BasePlayer implements ViewPager.OnPageChangeListener {

    /**
     * One ImageView per pager page, pageCount - 1 of them; loadPageImage fills the view at a
     * position with its bitmap, and release recycles them.
     */
    private List<ImageView> pageViews;
    private MyViewPager pageViewPager;
    private BookPagerAdapter pageAdapter;

    private Book book;
    private String bookDir;
    /**
     * Timed entries parsed from time.lrc; entry i holds the start and end of page i, compared
     * directly with MediaPlayer positions in milliseconds.
     */
    private List<LyricLine> timeEntries;
    private List<String> pageNames;
    /**
     * Set to the entry count, or to the number of files in bookDir when there are no entries; the
     * pager holds pageCount - 1 pages, so page indices run from 0 to pageCount - 2. Example: 10
     * entries give pages 0 to 8.
     */
    private int pageCount;
    /**
     * Index of the page the pager shows or is moving to; release saves it per book, and
     * findCurrentLineIndex falls back to it.
     */
    private int currentPage;

    private MediaPlayer mediaPlayer;
    /**
     * Set by startPlayback and cleared by pause, reset, completion and error; the timer task, the
     * handler and the label update all check it.
     */
    private boolean playing = false;
    /**
     * Formatted total length, set in onPrepared and shown after the slash in the time label.
     */
    private String durationText;

    /**
     * Created on the main thread with the activity, so its messages are handled there; the timer
     * thread only posts to it.
     */
    private final Handler handler = new PlayerHandler(this);

    private static final int MSG_UPDATE_PROGRESS = 0x1000;
    private static final int MSG_SYNC_TIME_LABEL = 0x3000;
    private static final int MSG_HIDE_CONTROLS = 0x20000;

    /**
     * Both are null when stopped; startProgressTimer creates them again because a cancelled Timer
     * cannot schedule new tasks.
     */
    private TimerTask progressTask;
    private Timer progressTimer;
    /**
     * Touch-down point and audio position, used by ACTION_MOVE to turn a horizontal drag into a
     * seek relative to where the finger went down.
     */
    private float touchDownX = 0, touchDownY = 0;
    private int touchDownPosition = 0;
    private ImageView nextButton, previousButton;

    private SessionTracker sessionTracker;

    /**
     * True from the start of a page turn, through goToPage or a pager drag, until the pager
     * reports idle; while set, progress updates, control hiding and play-button icon changes are
     * skipped.
     */
    private boolean pageChanging = false;

    /**
     * Holds the player only through a WeakReference, so pending messages do not keep a finished
     * activity alive; messages arriving after it is collected are dropped.
     */
    private static class PlayerHandler extends Handler {
        private final WeakReference<HuibenAudioPlayer> playerRef;

        PlayerHandler(HuibenAudioPlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            HuibenAudioPlayer player = playerRef.get();
            if (player == null) return;
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    player.syncProgress();
                    break;
                case MSG_SYNC_TIME_LABEL:
                    // The line index is computed here, on the main thread.
                    int index = player.findCurrentLineIndex();
                    // goToPageIfPlaying ignores an index equal to the current page or out of
                    // range, so a repeated sync with the same index does nothing.
                    player.goToPageIfPlaying(index);
                    break;
                case MSG_HIDE_CONTROLS:
                    // Checked again on delivery because six seconds have passed since showControls
                    // queued the message, and playback may have stopped or a page turn begun.
                    if (player.playing && !player.pageChanging) {
                        player.hideControls();
                    }
                    break;
            }
        }
    }

    // TimerTask to update play progress periodically
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Update progress bar
            if (playing && !pageChanging && resumeOnPlug) {
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }

            // Sync page with audio position
            if (playing && timeEntries != null && pageCount - 1 > 0 && !isLocked && !pageChanging) {
                Message msg = new Message();
                msg.what = MSG_SYNC_TIME_LABEL;
                // Removing any queued sync first keeps at most one pending, so a busy main thread
                // does not replay stale page jumps.
                handler.removeMessages(MSG_SYNC_TIME_LABEL);
                handler.sendMessage(msg);
            }
        }
    }

    private void syncProgress() {
        if (pageChanging || !resumeOnPlug) return;
        if (mediaPlayer != null) {
            setSeekProgress(mediaPlayer.getCurrentPosition());
            updateTimeLabel(mediaPlayer.getCurrentPosition());
        }
    }

    /**
     * Formats the millisecond position as whole seconds, e.g. 65400 becomes formatTime(65), and
     * shows it before the total; nothing changes while paused.
     */
    private void updateTimeLabel(int position) {
        if (playing) {
            String currentTime = TimeUtils.formatTime(position / 1000);
            progressText.setText(currentTime + "/" + durationText);
        }
    }

    private void setSeekProgress(int progress) {
        // The max is the duration in milliseconds set in onPrepared, so negative positions and
        // those at or past the end are ignored.
        if (progress >= 0 && progress < seekBar.getMax()) {
            seekBar.setProgress(progress);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) { }

    @Override
    public void onPageSelected(int arg0) { }

    /**
     * In ViewPager's scroll states 1 is dragging and 0 is idle; dragging marks a page change, and
     * idle ends it, restoring the focus and click handling that the page-turn methods switched off
     * and hiding the controls.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
        Log.info(tag, "onPageScrollStateChanged" + arg0);
        if (arg0 == 1) pageChanging = true;
        if (arg0 == 0) {
            context.getWindow().getDecorView().setFocusable(true);
            context.getWindow().getDecorView().setClickable(true);
            pageChanging = false;
            hideControls();
        }
    }

    /**
     * The steps depend on their order: the page is saved while book is still set, the player is
     * paused and reset before it is released, and the timer is cancelled before the screen closes
     * through onBackPressed.
     */
    private void release() {
        playing = false;

        // 清理 viewPager
        if (pageViewPager != null) {
            pageViewPager.setOnPageChangeListener(null);
        }

        // 清理页面图片
        if (pageViews != null) {
            for (ImageView view : pageViews) {
                if (view.getDrawable() instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                    // Each bitmap is recycled and then detached, so the view does not draw a
                    // recycled bitmap.
                    bitmap.recycle();
                    view.setImageDrawable(null);
                }
            }
            if (pageAdapter != null) {
                pageAdapter.clear();
            }
        }

        // 清理 adapter
        pageAdapter = null;

        // 清理 viewPager
        if (pageViewPager != null) {
            pageViewPager.removeAllViews();
        }
        pageViewPager = null;

        // 保存当前页
        if (book != null) {
            AppConfig.getInstance().savePage(book.getBookId(), currentPage);
        }

        // 清理数据
        if (pageNames != null) {
            pageNames.clear();
        }
        pageNames = null;
        if (timeEntries != null) {
            timeEntries.clear();
        }
        timeEntries = null;

        // 停止并重置 media player
        pausePlayback();
        resetPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        book = null;

        // 取消 TimerTask 但保持 handler
        cancelProgressTimer();

        // 主动建议 GC
        System.gc();
        onBackPressed();
    }


    /**
     * Counts every entry in bookDir, not only images; used only when time.lrc gave no entries.
     */
    private int countPageImages() {
        File dir = new File(bookDir);
        if (dir.exists()) {
            File[] images = dir.listFiles();
            return images.length;
        } else {
            return 0;
        }
    }

    /**
     * Returns the index of the entry whose [start, end) range holds the playback position, or the
     * current page when none matches. Only the first pageCount - 1 entries are checked. Example: with [0,4000)
     * and [4000,9000), position 5000 gives 1.
     */
    private int findCurrentLineIndex() {
        if (timeEntries == null) return 0;
        for (int i = 0; i < pageCount - 1; i++) {
            if (timeEntries != null) {
                LyricLine entry = timeEntries.get(i);
                if (entry != null) {
                    if (entry.getStartTime() <= mediaPlayer.getCurrentPosition() &&
                            entry.getEndTime() > mediaPlayer.getCurrentPosition()) {
                        return i;
                    }
                }
            }
        }
        return currentPage;
    }

    /**
     * Start time in milliseconds of the entry at the index, or 0 when the index is not below
     * pageCount or the entry is missing; the page buttons treat 0 as no seek. Example: entries
     * starting at 0 and 4000 give 4000 for index 1.
     */
    private float getTimeAt(int currentPage) {
        if (pageCount > currentPage) {
            if (timeEntries != null) {
                LyricLine entry = timeEntries.get(currentPage);
                if (entry != null) {
                    return entry.getStartTime();
                }
            }
        }
        return 0;
    }

    /**
     * Hides the top and bottom bars through sessionTracker only when resumeOnPlug shows them as
     * visible, and does nothing during a page turn.
     */
    private void hideControls() {
        if (pageChanging) return;
        if (resumeOnPlug) {
            resumeOnPlug = false;
            sessionTracker.hide();
        }
    }

    /**
     * Without audio.mp3 it returns before the progress timer starts, so no page syncing runs. The
     * player and its listeners are made once and reused; reset returns it to the idle state, where
     * setDataSource is allowed. prepare blocks until the file is ready, and a failure is only
     * printed.
     */
    private void loadAudio() {
        String audioPath = bookDir + File.separator + "audio.mp3";
        File audioFile = new File(audioPath);
        if (!audioFile.exists()) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            AudioAttributes.Builder attributes = new AudioAttributes.Builder();
            attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setAudioAttributes(attributes.build());
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(errorListener);
        }
        resetPlayer();
        Log.info(tag, "音频地址：" + audioPath);
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startProgressTimer();
    }

    /**
     * pageCount follows the parsed list size so later bounds checks match the entries; if the file
     * is missing or parsing gives null, pageCount keeps its old value.
     */
    private void loadTimeEntries() {
        String timeFilePath = bookDir + File.separator + "time.lrc";
        File timeFile = new File(timeFilePath);
        if (!timeFile.exists()) {
            return;
        }
        timeEntries = BookXmlParser.parseLrc(timeFilePath);
        if (timeEntries != null) {
            pageCount = timeEntries.size();
        }
    }

    /**
     * Builds pageCount - 1 empty views, which loadPageImage fills later; with 10 entries that is 9
     * views. With no entries and no files in bookDir, no adapter is set.
     */
    private void initPageViews() {
        pageViews = new ArrayList<>();
        if (pageCount <= 0) {
            pageCount = countPageImages();
        }
        if (pageCount <= 0) return;
        for (int i = 0; i < pageCount - 1; i++) {
            ImageView imageView = new ImageView(this);
            pageViews.add(imageView);
        }
        pageAdapter = new BookPagerAdapter(pageViews, this);
        pageAdapter.resetLoaded();
        pageViewPager.setAdapter(pageAdapter);
        pageViewPager.setCurrentItem(currentPage);
    }

    /**
     * Sets the seek bar range to the duration in milliseconds, then resumes at the page saved for
     * this book by seeking to that entry's start time, or 0 when there is no such entry, and
     * starting playback. Example: a saved page 3 whose entry starts at 21000 resumes at 21 s.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer arg0) {
            durationText = TimeUtils.formatTime(arg0.getDuration() / 1000);
            seekBar.setMax(arg0.getDuration());

            int page = AppConfig.getInstance().getPage(book.getBookId());

            int startTime = 0;
            if (timeEntries != null && timeEntries.size() > page) {
                LyricLine entry = timeEntries.get(page);
                if (entry != null) {
                    startTime = (int) entry.getStartTime();
                }
            }

            seekAudioTo(startTime);
            startPlayback();
            hideControls();
        }
    };

    /**
     * While a task exists a new call schedules nothing, so onResume after loadAudio does not add a
     * second task. The first tick comes 3 seconds after scheduling, then one every 3 seconds.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new ProgressTask();
            progressTimer.schedule(progressTask, 3000, 3000);
        }
    }

    /**
     * Returns the player to the idle state and clears playing; an exception from reset is printed
     * and ignored.
     */
    private void resetPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                playing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timer-driven page turn: unlike goToPage it also requires playback and skips the current
     * page. Targets run from 0 to pageCount - 2. It sets pageChanging and switches off focus and
     * clicks on the window's decor view until onPageScrollStateChanged sees the pager idle.
     */
    private void goToPageIfPlaying(int targetIndex) {
        if (!playing || isLocked || pageChanging || pageViewPager == null || pageCount - 1 <= targetIndex || targetIndex == currentPage || targetIndex < 0) {
            return;
        }
        Log.info("HuibenAudioPlayer", "跳转至" + targetIndex);
        pageChanging = true;
        this.currentPage = targetIndex;
        context.getWindow().getDecorView().clearFocus();
        context.getWindow().getDecorView().setFocusable(false);
        context.getWindow().getDecorView().setClickable(false);
        pageViewPager.setCurrentItem(currentPage);
    }

    /**
     * Button-driven page turn with the same bounds and locking as goToPageIfPlaying, but it also
     * runs while paused and does not skip the current index.
     */
    private void goToPage(int targetIndex) {
        if (isLocked || pageChanging || pageViewPager == null || pageCount - 1 <= targetIndex || targetIndex < 0) {
            return;
        }
        Log.info("HuibenAudioPlayer", "跳转至" + targetIndex);
        pageChanging = true;
        this.currentPage = targetIndex;
        context.getWindow().getDecorView().clearFocus();
        context.getWindow().getDecorView().setFocusable(false);
        context.getWindow().getDecorView().setClickable(false);
        pageViewPager.setCurrentItem(currentPage);
    }

    /**
     * The play icon is left unchanged during a page turn.
     */
    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playing = false;
            if (!pageChanging) {
                playButton.setBackgroundResource(R.drawable.vod_play_button);
            }
        }
    }

    private void startPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            playing = true;
            if (!pageChanging) {
                playButton.setBackgroundResource(R.drawable.vod_pause_button);
            }
        }
    }

    /**
     * Shows the bars once and queues MSG_HIDE_CONTROLS 6000 ms later, replacing any earlier one,
     * so the bars hide six seconds after appearing unless hidden sooner.
     */
    private void showControls() {
        if (pageChanging) return;
        if (!resumeOnPlug) {
            resumeOnPlug = true;
            sessionTracker.show();
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 6000);
        }
    }

    /**
     * The value is compared with getDuration and passed to seekTo, so it is a position in
     * milliseconds; positions at or past the end are ignored, and a failed seek resets the player.
     * The seek-complete listener then restarts a paused player.
     */
    private void seekAudioTo(int seconds) {
        if (mediaPlayer == null || pageCount <= 0) return;
        try {
            int position = seconds;
            if (position < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    /**
     * Pausing switches the button to the play icon, and the controls are shown so playback can be
     * restarted.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            playing = false;
            pausePlayback();
            showControls();
        }
    };

    /**
     * Returning false makes MediaPlayer call the completion listener as well. After the reset a
     * new data source must be set before the player can play again.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.error(tag, "播放错误：" + what + " " + extra);
            playing = false;
            pausePlayback();
            showControls();
            resetPlayer();
            return false;
        }
    };

    /**
     * Any finished seek restarts a paused player, so seeking from the drag, the page buttons or
     * the seek bar also resumes playback.
     */
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                startPlayback();
            }
        }
    };

    /**
     * The task is cancelled before the Timer, and the Timer is dropped because a cancelled Timer
     * cannot be reused.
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

    @Override
    protected void initViews() {
        super.initViews();
        pageViewPager = (MyViewPager) this.findViewById(R.id.pptViewPaper);
        nextButton = (ImageView) this.findViewById(R.id.nextButton);
        previousButton = (ImageView) this.findViewById(R.id.previousButton);
        // setScrollble(false) is applied to the pager, and the seek bar takes no clicks or focus.
        pageViewPager.setScrollble(false);
        seekBar.setClickable(false);
        seekBar.setFocusable(false);
    }

    /**
     * Prefers the saved-state bundle written by onSaveInstanceState and falls back to the starting
     * intent's extras.
     */
    @Override
    protected void readArguments(Bundle bundle) {
        if (bundle != null) {
            this.book = (Book) bundle.getSerializable("book");
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                this.book = (Book) b.getSerializable("book");
            }
        }
    }

    @Override
    protected void initDownloader() {
        super.initDownloader();
        // Needs book already set by readArguments; the book's files are read from a folder named
        // by its id under the storage root.
        this.bookDir = StorageUtils.getRootDir() + File.separator + this.book.getBookId();
        sessionTracker = new SessionTracker();
        sessionTracker.setViews(topControls, bottomControls);
    }

    /**
     * Order matters: the entries set pageCount, which initPageViews needs, and the prepared
     * callback reads the entries to pick the start time.
     */
    @Override
    protected void loadData() {
        this.titleText.setText(book.getBookName());
        loadTimeEntries();
        initPageViews();
        loadAudio();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.huiben_player_activity);
    }

    /**
     * Position 0 maps to page1.jpg. RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and
     * inTempStorage gives a 61440-byte decode buffer. A missing file or failed decode leaves the
     * view empty.
     */
    public void loadPageImage(int position) {
        String imagePath = bookDir + "/page" + (position + 1) + ".jpg";
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            ImageView imageView = pageViews.get(position);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 0;
            options.inTempStorage = new byte[5 * 12 * 1024];
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(controlsListener);
        nextButton.setOnClickListener(nextPageListener);
        previousButton.setOnClickListener(previousPageListener);
        playButton.setOnClickListener(playToggleListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        sessionTracker.setViews(topControls, bottomControls);
        pageViewPager.setOnTouchListener(touchListener);
        pageViewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onHeadsetPlugged() {
        startPlayback();
        hideControls();
    }

    @Override
    protected void onHeadsetUnplugged() {
        pausePlayback();
        showControls();
    }

    /**
     * Returns true, consuming every touch on the pager. Touch-down locks page syncing and shows
     * the controls, and lifting unlocks. A move seeks only when it is mostly horizontal, longer
     * than 20 px, and started in the upper two thirds of the screen.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isLocked = true;
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    if (mediaPlayer != null) {
                        touchDownPosition = mediaPlayer.getCurrentPosition();
                    }
                    showControls();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float diffX = event.getX() - touchDownX;
                    float diffY = touchDownY - event.getY();
                    float absDiffX = Math.abs(diffX);
                    float absDiffY = Math.abs(diffY);
                    if (mediaPlayer != null && absDiffX > absDiffY && absDiffX > 20 && Math.abs(touchDownY) < screenHeight * 2.00 / (3.00)) {
                        isLocked = true;
                        // A full screen-width drag moves 1/25 of the duration. Example: width
                        // 1000, drag 500 and duration 200000 give 0.5 / 25 * 200000 = 4000, so 4 s
                        // past the touch-down position.
                        int targetPosition = (int) (diffX / screenWidth / 25 * mediaPlayer.getDuration()) + touchDownPosition;
                        if (targetPosition >= 0 && targetPosition < mediaPlayer.getDuration()) {
                            setSeekProgress(targetPosition);
                            updateTimeLabel(targetPosition);
                            seekAudioTo(targetPosition);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isLocked = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Moves forward only while the next index stays below pageCount - 1; with 10 entries page 7
     * may go to 8, but 8 stays. The audio jumps to the new page's start unless that start is 0.
     */
    private View.OnClickListener nextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pageCount - 1 > (currentPage + 1) && !pageChanging) {
                currentPage = currentPage + 1;
                goToPage(currentPage);
                int startTime = (int) getTimeAt(currentPage);
                if (startTime > 0) {
                    seekAudioTo(startTime);
                    playButton.setBackgroundResource(R.drawable.vod_pause_button);
                }
            }
        }
    };

    /**
     * Moves back while above page 0, and seeking is skipped when the new page starts at 0.
     */
    private View.OnClickListener previousPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentPage > 0 && !pageChanging) {
                currentPage = currentPage - 1;
                goToPage(currentPage);
                int startTime = (int) getTimeAt(currentPage);
                if (startTime > 0) {
                    seekAudioTo(startTime);
                    playButton.setBackgroundResource(R.drawable.vod_pause_button);
                }
            }
        }
    };

    /**
     * The back button closes through release, so the current page is saved first.
     */
    private View.OnClickListener controlsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            release();
        }
    };

    private View.OnClickListener playToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playing) {
                pausePlayback();
            } else {
                startPlayback();
            }
            hideControls();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            isLocked = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            int value = arg0.getProgress();
            seekAudioTo(value);
            startPlayback();
            hideControls();
            isLocked = false;
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            // The label shows the player's position, not the dragged value.
            if (mediaPlayer != null) {
                String currentTime = TimeUtils.formatTime(mediaPlayer.getCurrentPosition() / 1000);
                progressText.setText(currentTime + "/" + durationText);
            }
        }
    };

    /**
     * Back schedules release 300 ms later on a new main-thread Handler and returns false, so the
     * key is not reported as handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                }, 300);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Clears playing and stops the timer; onResume restarts only the timer, so playback stays
     * paused until started again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (playing) {
            pausePlayback();
        }
        playing = false;
        cancelProgressTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startProgressTimer();
    }

    /**
     * Stores the book so readArguments can restore it after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("book", this.book);
    }
}
