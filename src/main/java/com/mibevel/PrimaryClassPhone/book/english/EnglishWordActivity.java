/*
 * Shows one unit of an English word book as a list, plays each word's book audio, and scores the
 * learner's spoken repetition with the iFlytek speech evaluator in a bottom popup. Units are
 * parsed from the book's XML on demand and cached by unit index. playAudioFile prepares the shared
 * word player, and the prepared listener starts it. When a word ends, onWordPlayCompleted branches
 * on state. In evaluate mode it configures the evaluator and, through WordHandler, starts
 * recording 400 ms later while a Timer ticks the progress bar; in continuous mode it queues the
 * next word two seconds later. cancelPendingPlayback clears all queued handler messages, and the
 * navigation, dismiss and exit paths call it first.
 */
package com.mibevel.PrimaryClassPhone.book.english;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.FinalResult;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.english.adapter.EnglishWordAdapter;
import com.scwang.wave.MultiWaveHeader;
import com.utils.ActivityUtils;
import com.utils.DeviceUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.view.GlobalToast;
import app.log.Log;
import app.word.Track;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EnglishWordActivity extends BaseActivity {

    /** 状态：闲置（不评测） */
    private static final int STATE_IDLE = 0;
    /** 状态：评测中 */
    private static final int STATE_EVALUATE = 4;
    /** 状态：连读 */
    private static final int STATE_CONTINUOUS = 5;
    /** 正常倍速 */
    private final static float PLAYBACK_SPEED_NORMAL = 1.0f;

    /** 波纹高度（空闲） */
    private final static int WAVE_HEIGHT_NORMAL = 20;
    /** 波纹高度（录音） */
    private final static int WAVE_HEIGHT_RECORDING = 30;

    /**
     * Message codes handled by WordHandler; MSG_WORD_COMPLETE leads to the same
     * onWordPlayCompleted that the word player's completion listener calls.
     */
    private final static int MSG_WORD_COMPLETE = 105;

    /**
     * Gap between the end of one word and the start of the next in continuous reading, applied by
     * posting MSG_NEXT_CONTINUOUS with this delay.
     */
    private final static int CONTINUOUS_DELAY_MS = 2000;

    /**
     * Posted from the Timer thread on each progress tick, so the progress bar is updated on the
     * handler's thread instead.
     */
    private final static int MSG_PROGRESS = 108;

    private final static int MSG_NEXT_CONTINUOUS = 120;

    /**
     * Extra time added to the word's playback length. It sets the progress bar maximum, sets the
     * point where the timer stops recording, and pads the shown duration; a 2300 ms word gives a
     * limit of 3300 ms and shows 3 seconds.
     */
    private final static int DURATION_PADDING_MS = 1000;

    /**
     * Posted 400 ms after the evaluator is configured; beginEvaluation runs when it arrives, and
     * cancelPendingPlayback can drop it before recording begins.
     */
    private final static int MSG_BEGIN_EVALUATE = 124;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the microphone
     * request.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * Index of the unit in the book file, used in the lesson id, the cache key and the recording
     * file name; the shown unit number is this minus unitOffset.
     */
    private int unitIndex;
    private int bookVolume;
    /**
     * Position of the current word in wordList, shared by the list, the popup navigation,
     * continuous reading and the recording file name.
     */
    private int wordIndex = 0;
    /**
     * Count of missing unit indices skipped while moving forward. Example: skipping a missing
     * index 4 after unit 3 loads index 5 with offset 1, and the title still reads unit 4.
     */
    private int unitOffset = 0;
    /**
     * Speed applied each time startPlayback runs: 1.0, or 0.8 while the popup's speed box is
     * checked.
     */
    private float playbackSpeed;
    private String bookID;
    private String bookPath;
    /**
     * True while recordPlayer plays the learner's saved recording; it blocks starting an
     * evaluation and makes the my-recording button act as stop.
     */
    private boolean originalPlaying;
    /**
     * True while the word player plays book audio; set by startPlayback, cleared on pause,
     * completion or error, and it blocks starting an evaluation.
     */
    private boolean wordAudioPlaying;

    /**
     * Parsed word lists keyed by unitIndex, holding only successful parses. The same Track objects
     * come back each time, so played flags and scores set on them persist when the learner leaves
     * a unit and returns.
     */
    private SparseArray<List<Track>> wordListCache;
    private List<Track> wordList;

    /**
     * One of STATE_IDLE, STATE_EVALUATE or STATE_CONTINUOUS; it decides what onWordPlayCompleted
     * does when a word ends, and it blocks list taps during continuous reading.
     */
    private int state;
    /**
     * True from beginEvaluation until a final result, an error, the progress timer's limit or a
     * cancel; word navigation and playback toggles are ignored while it is set.
     */
    private boolean evaluating;
    /**
     * Text sent to the evaluator; startEvaluatingCurrent trims it and prefixes a section header.
     */
    private String evaluateText;
    /**
     * Last volume reported by the evaluator, so the wave speed changes only when the level
     * changes.
     */
    private int volume;

    private EnglishWordAdapter wordAdapter;

    private Timer timer;
    private ProgressTimerTask progressTask;

    /**
     * Milliseconds counted by the progress task since recording began, in 300 ms steps.
     */
    private int evaluateElapsed;

    /**
     * Non-null while the evaluation popup is open; dismissEvaluatePopup tests it and clears it, so
     * its teardown runs once per popup.
     */
    private PopupWindow evaluatePopup;

    // PageUI
    private TextView titleText;
    private Button closeButton;
    private Button previousButton;
    private Button nextButton;
    private Button continueButton;
    private ListView wordListView;

    // Popup PageUI
    private ImageButton myRecordButton;
    private ImageButton popRecordButton;
    private TextView scoreMessageText;
    private TextView durationText;
    private TextView englishContentText;
    private ProgressBar progressBar;
    private MultiWaveHeader waveHeader;

    // Player
    private MediaPlayer wordPlayer;
    /**
     * Separate from wordPlayer; created anew for each replay of the learner's recording and
     * released by stopMyRecordPlayback.
     */
    private MediaPlayer recordPlayer;

    // Evaluate
    private SpeechEvaluator evaluator;
    private SpeechUtility speechUtility;

    /**
     * Receives delayed and cross-thread messages on the thread that created the activity; it holds
     * the activity only weakly, so queued messages do not keep a destroyed activity reachable.
     */
    private final Handler handler = new WordHandler(this);

    // Popup listeners
    private final View.OnClickListener originalClickListener = this::onOriginalClick;
    private final View.OnClickListener myRecordClickListener = this::onMyRecordClick;
    private final View.OnClickListener popRecordClickListener = this::onPopRecordClick;
    private final View.OnClickListener previousClickListener = this::onPreviousClick;
    private final View.OnClickListener nextClickListener = this::onNextClick;
    private final CompoundButton.OnCheckedChangeListener speedCheckListener = this::onSpeedChecked;
    /**
     * Static because it only writes the shared auto-evaluation setting, which later decides
     * whether opening the popup or moving between words starts playback for evaluation.
     */
    private final CompoundButton.OnCheckedChangeListener autoEvaluateCheckListener = EnglishWordActivity::onAutoEvaluateChecked;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.english_word_activity);
    }

    @Override
    protected void initViews() {
        closeButton = findViewById(R.id.closeButton);
        titleText = findViewById(R.id.head_title);

        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.previousButton);
        continueButton = findViewById(R.id.continueButton);
        wordListView = findViewById(R.id.wordListView);
    }

    @Override
    protected void bindListeners() {
        // The activity handles these clicks itself in onClick, which dispatches by view id.
        closeButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {

        // A saved state takes priority over the launch extras; both are read with the same four
        // keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            unitIndex = (Integer) savedInstanceState.getSerializable("unitIndex");
            bookID = (String) savedInstanceState.getSerializable("bookID");
            bookPath = (String) savedInstanceState.getSerializable("bookPath");
            bookVolume = (Integer) savedInstanceState.getSerializable("bookVolume");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                unitIndex = (Integer) extras.getSerializable("unitIndex");
                bookID = (String) extras.getSerializable("bookID");
                bookPath = (String) extras.getSerializable("bookPath");
                bookVolume = (Integer) extras.getSerializable("bookVolume");
            }
        }

    }

    @Override
    protected void initFields() {
        // Starts with an empty cache, idle state, no evaluation running and normal speed.
        wordListCache = new SparseArray<>();
        evaluating = false;
        state = STATE_IDLE;
        playbackSpeed = PLAYBACK_SPEED_NORMAL;
    }

    @Override
    protected void loadNextUnitOrRetry() {
        // If the current index has no lesson, it tries the next index and counts the skip in
        // unitOffset; if that also fails, it restarts at unit 1 with no offset. Example: index 4
        // missing and 5 present loads 5 and titles it unit 4.
        if (!loadUnitWords()) {
            unitIndex++;
            unitOffset++;
            if (!loadUnitWords()) {
                unitIndex = 1;
                unitOffset = 0;
                loadUnitWords();
            }
        }
    }

    /**
     * @param view 被点击的视图
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {

        // Close stops queued playback and any running evaluation before leaving, so neither a
        // queued message nor a recording carries on while the screen closes.
        switch (view.getId()) {
            case R.id.closeButton:
                cancelPendingPlayback();
                cancelEvaluating();
                onBackPressed();
                break;
            case R.id.previousButton:
                previousUnit();
                break;
            case R.id.nextButton:
                nextUnit();
                break;
            case R.id.continueButton:
                toggleContinuousReading();
                break;
            default:
                break;
        }
        // The base class still receives every click after the local switch.
        super.onClick(view);
    }

    /**
     * Runs 300 ms after the back key and does the same cleanup as the close button.
     */
    private void exitFromKey() {
        cancelPendingPlayback();
        cancelEvaluating();
        this.onBackPressed();
    }

    @SuppressLint("InflateParams")
    private void showEvaluatePopup() {

        // Inflated with a null parent; the PopupWindow constructor sets its size to full width and
        // content height.
        View popupView = LayoutInflater.from(this).inflate(R.layout.pop_english_evaluate, null, false);
        evaluatePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a transparent background, so tapping outside closes
        // the popup and onPopupDismissed runs.
        evaluatePopup.setFocusable(true);
        evaluatePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        evaluatePopup.setOutsideTouchable(true);
        evaluatePopup.setTouchable(true);
        evaluatePopup.setAnimationStyle(R.style.PopupAnimation);

        scoreMessageText = popupView.findViewById(R.id.scoreMessageText);
        waveHeader = popupView.findViewById(R.id.waveHeader);
        CheckBox speedCheckbox = popupView.findViewById(R.id.speedCheckbox);
        CheckBox evaluateCheckbox = popupView.findViewById(R.id.evaluateCheckbox);
        ImageButton originalButton = popupView.findViewById(R.id.originalButton);
        popRecordButton = popupView.findViewById(R.id.popRecordButton);
        ImageButton previousButton = popupView.findViewById(R.id.previousButton);
        ImageButton nextButton = popupView.findViewById(R.id.nextButton);
        myRecordButton = popupView.findViewById(R.id.myRecordButton);
        progressBar = popupView.findViewById(R.id.progressBar);
        durationText = popupView.findViewById(R.id.durationText);
        englishContentText = popupView.findViewById(R.id.englishContentText);

        originalButton.setOnClickListener(originalClickListener);
        previousButton.setOnClickListener(previousClickListener);
        myRecordButton.setOnClickListener(myRecordClickListener);
        popRecordButton.setOnClickListener(popRecordClickListener);
        nextButton.setOnClickListener(nextClickListener);

        nextButton.setOnClickListener(nextClickListener);
        speedCheckbox.setOnCheckedChangeListener(speedCheckListener);
        evaluateCheckbox.setOnCheckedChangeListener(autoEvaluateCheckListener);

        // Dims the activity window while the popup is shown; onPopupDismissed restores alpha 1 and
        // clears the flag.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);

        evaluatePopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        evaluatePopup.update();

        // The wave is flipped vertically and starts at the idle height of 20. Evaluation raises it
        // to 30 while recording, and the result handler lowers it back.
        waveHeader.setScaleY(-1f);
        waveHeader.setWaveHeight(WAVE_HEIGHT_NORMAL);
        waveHeader.setVelocity(1f);
        waveHeader.e();

        // Shows whether a recording already exists for this word, then syncs the checkbox with the
        // stored auto-evaluation setting.
        updateRecordButton();
        evaluateCheckbox.setChecked(AppConfig.getInstance().getBoolean("book_auto_evaluation"));
        evaluatePopup.setOnDismissListener(this::onPopupDismissed);
    }

    /**
     * Undoes the window dimming from showEvaluatePopup, then resets evaluation and playback state
     * through dismissEvaluatePopup.
     */
    private void onPopupDismissed() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
        dismissEvaluatePopup();
    }

    private void onOriginalClick(View v) {
        toggleOriginalPlayback();
    }

    /**
     * Ignored while recording. Otherwise it stops the current word, moves one forward and resets
     * the popup; with auto-evaluation on, it plays the word in evaluate mode so its completion
     * starts recording. Example: with five words, index 4 is the last, so the call only shows the
     * no-more message.
     */
    private void nextWordForEvaluate() {
        if (evaluating) return;

        if (wordIndex >= wordList.size() - 1) {
            scoreMessageText.setText("没有了");
            return;
        }
        cancelPendingPlayback();
        wordAudioPlaying = false;
        originalPlaying = false;
        wordIndex += 1;
        Track track = wordList.get(wordIndex);
        if (track != null) {
            updateRecordButton();
            progressBar.setProgress(0);
            englishContentText.setText(track.getText());
            scoreMessageText.setText("请听原声");
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly);

            boolean autoEvaluate = AppConfig.getInstance().getBoolean("book_auto_evaluation");
            if (!autoEvaluate) return;

            state = STATE_EVALUATE;
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly_doing);
            playWordAudio(track);
        } else {
            GlobalToast.showMessage(activity, "没有了");
        }
    }

    /**
     * Mirror of nextWordForEvaluate going backwards; index 0 is the lower bound.
     */
    private void previousWordForEvaluate() {
        if (evaluating) return;

        if (wordIndex < 1) {
            scoreMessageText.setText("没有了");
            return;
        }
        cancelPendingPlayback();
        wordAudioPlaying = false;
        originalPlaying = false;
        wordIndex -= 1;
        Track track = wordList.get(wordIndex);
        if (track != null) {
            updateRecordButton();
            progressBar.setProgress(0);
            englishContentText.setText(track.getText());
            scoreMessageText.setText("请听原声");
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly);
            boolean autoEvaluate = AppConfig.getInstance().getBoolean("book_auto_evaluation");
            if (!autoEvaluate) return;

            state = STATE_EVALUATE;
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly_doing);
            playWordAudio(track);
        } else {
            scoreMessageText.setText("没有了");
        }
    }

    /**
     * Refuses while recording or while either player is active. The book audio is played first in
     * evaluate mode, and recording begins only after that audio completes.
     */
    private void startEvaluateWithRecord() {
        if (evaluating || originalPlaying || wordAudioPlaying) return;
        Track track = wordList.get(wordIndex);
        if (track != null && FileUtils.isNotEmpty(track.getText())) {
            englishContentText.setText(track.getText());
            scoreMessageText.setText("请听原声");
            progressBar.setProgress(0);
            state = STATE_EVALUATE;
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly_doing);
            playWordAudio(track);
        }
    }

    /**
     * Acts as a stop button while the word plays; otherwise it plays the word in idle state, so
     * its completion does not start an evaluation.
     */
    private void toggleOriginalPlayback() {
        if (evaluating) return;
        if (wordAudioPlaying) {
            cancelPendingPlayback();
            return;
        }
        Track track = wordList.get(wordIndex);
        if (track != null && FileUtils.isNotEmpty(track.getText())) {
            wordAudioPlaying = true;
            englishContentText.setText(track.getText());
            scoreMessageText.setText("请听原声");
            state = STATE_IDLE;
            playWordAudio(track);
        }
    }

    private void onPreviousClick(View view) {
        previousWordForEvaluate();
    }

    private void onNextClick(View view) {
        nextWordForEvaluate();
    }

    private void onMyRecordClick(View v) {
        toggleMyRecordPlayback();
    }

    private void onPopRecordClick(View v) {
        startEvaluateWithRecord();
    }

    /**
     * @param buttonView 按钮
     * @param isChecked  是否勾选
     */
    private void onSpeedChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The slower speed takes effect at the next startPlayback, not on audio already
            // playing.
            playbackSpeed = 0.8f;
        } else {
            playbackSpeed = PLAYBACK_SPEED_NORMAL;
        }

    }

    /**
     * @param buttonView 按钮
     * @param isChecked  是否勾选
     */
    private static void onAutoEvaluateChecked(CompoundButton buttonView, boolean isChecked) {
        AppConfig.getInstance().putBoolean("book_auto_evaluation", isChecked);
    }

    /**
     * Clears the replay flag and restores the play-recording icon when the learner's recording
     * ends.
     */
    private void onOriginalCompleted(MediaPlayer mp) {
        originalPlaying = false;
        myRecordButton.setBackgroundResource(R.drawable.evaluate_my_1);
    }

    /**
     * Returning false means MediaPlayer also calls the completion callback after the error, per
     * its documented contract.
     */
    private boolean onOriginalError(MediaPlayer mp, int what, int extra) {
        originalPlaying = false;
        return false;
    }

    /**
     * Playback begins here, after prepare. The popup shows the length plus the one-second padding
     * in whole seconds; for example, 2300 ms shows 3.
     */
    private void onPlayerPrepared(MediaPlayer mp) {
        Log.info(tag, "onPrepared");
        if (evaluatePopup != null) {
            durationText.setText(((mp.getDuration() + DURATION_PADDING_MS) / 1000) + " 秒");
        }
        startPlayback();
    }

    /**
     * Resets the word player so the next playAudioFile can set a new source; returning false lets
     * MediaPlayer go on to call the completion listener.
     */
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        Log.error(tag, "播放错误：" + what + " " + extra);
        wordAudioPlaying = false;
        resetWordPlayer();
        return false;
    }

    /**
     * Uses a new player, created from a raw resource, for each feedback sound.
     */
    private void playRawSound(int resId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, resId);
        mediaPlayer.start();
    }

    /**
     * Toggles replay of the learner's recording for the current unit and word; for example, unit 3
     * word 2 reads book_word3_2.wav under the book path. Nothing plays if that file is absent or
     * cannot be prepared.
     */
    private void toggleMyRecordPlayback() {
        if (originalPlaying) {
            stopMyRecordPlayback();
            myRecordButton.setBackgroundResource(R.drawable.evaluate_my_1);
        } else {
            String soundPath = "/book_word" + unitIndex + "_" + wordIndex + ".wav";
            File file = new File(bookPath, soundPath);
            if (file.exists()) {
                recordPlayer = new MediaPlayer();
                recordPlayer.setOnCompletionListener(this::onOriginalCompleted);
                recordPlayer.setOnErrorListener(this::onOriginalError);
                try {
                    recordPlayer.setDataSource(file.getAbsolutePath());
                    recordPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                originalPlaying = true;
                myRecordButton.setBackgroundResource(R.drawable.evaluate_my_2);
                recordPlayer.start();
            }
        }
    }

    /**
     * Drops every queued handler message, including a pending recording start, the next continuous
     * word and progress updates, then pauses the word player.
     */
    private void cancelPendingPlayback() {
        handler.removeCallbacksAndMessages(null);
        pausePlayback();
    }

    /**
     * Called from onDestroy. It tears down popup state, frees the word player and the evaluator,
     * stops the timer, and drops the listener and activity references.
     */
    private void releaseResources() {
        dismissEvaluatePopup();
        releaseWordPlayer();
        cancelProgressTimer();
        releaseEvaluator();
        completionListener = null;
        errorListener = null;
        activity = null;
    }

    /**
     * Acts only in continuous mode; the unit changers call it so the loop does not carry on into
     * the new list.
     */
    private void stopContinuousReading() {
        if (state == STATE_CONTINUOUS) {
            cancelPendingPlayback();
            state = STATE_IDLE;
            continueButton.setBackgroundResource(R.drawable.book_button_continue);
        }
    }

    /**
     * The body runs only while evaluatePopup is set, and the field is cleared at the end, so a
     * second call does nothing. It nulls the popup's views and releases the evaluator, which
     * initEvaluator recreates on the next evaluation.
     */
    private void dismissEvaluatePopup() {
        if (evaluatePopup != null) {
            // Redraws the list so that scores and played marks set while the popup was open
            // appear.
            refreshWordList(false);
            state = STATE_IDLE;
            stopMyRecordPlayback();
            cancelPendingPlayback();
            if (waveHeader != null) {
                waveHeader.f();
            }
            progressBar = null;
            englishContentText = null;
            scoreMessageText = null;
            waveHeader = null;
            wordAudioPlaying = false;
            originalPlaying = false;
            cancelProgressTimer();
            releaseEvaluator();
        }
        evaluatePopup = null;
    }

    /**
     * Stops, resets and releases recordPlayer, swallowing player-state exceptions, and leaves the
     * field null on every path.
     */
    private void stopMyRecordPlayback() {
        originalPlaying = false;
        try {
            if (recordPlayer != null) {
                if (recordPlayer.isPlaying()) {
                    recordPlayer.stop();
                }
                recordPlayer.reset();
                recordPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordPlayer = null;
    }

    /**
     * Turns continuous reading off, or starts it from the first word. Each completed word then
     * schedules playNextInContinuous two seconds later. Starting also marks the first word played
     * and scrolls the list to it.
     */
    private void toggleContinuousReading() {
        cancelPendingPlayback();
        if (state == STATE_CONTINUOUS) {
            state = STATE_IDLE;
            GlobalToast.showMessage(activity, "已关闭连读");
            continueButton.setBackgroundResource(R.drawable.book_button_continue);
        } else if (wordList.size() > 0) {
            wordIndex = 0;
            Track track = wordList.get(wordIndex);
            if (track != null) {
                continueButton.setBackgroundResource(R.drawable.book_button_continue_selected);
                state = STATE_CONTINUOUS;
                GlobalToast.showMessage(activity, "已开启连读");
                String soundPath = bookPath + File.separator + "sound" + File.separator + track.getText() + ".mp3";
                File soundFile = new File(soundPath);
                if (soundFile.exists()) {
                    playAudioFile(soundPath);
                }
                if (!track.isPlayed()) {
                    track.setPlayed(true);
                    refreshWordList(false);
                }
                wordListView.smoothScrollToPosition(wordIndex);
            }
        }
    }

    /**
     * Ignored during continuous reading; otherwise it makes the position current and runs the
     * network, device and permission checks that lead to the evaluation popup.
     */
    public void selectWord(int position) {
        if (state == STATE_CONTINUOUS) return;
        wordIndex = position;
        onRecordClick();
    }

    /**
     * Plays a word by its sound name rather than its text, without marking it played; ignored in
     * continuous mode.
     */
    public void playWordAtPosition(int position) {
        if (state == STATE_CONTINUOUS) return;
        Track track = wordList.get(position);
        if (track != null) {
            String soundPath = bookPath + File.separator + "sound" + File.separator + track.getSoundName() + ".mp3";
            File soundFile = new File(soundPath);
            if (soundFile.exists()) {
                playAudioFile(soundPath);
            }
        }
    }

    /**
     * 标记单词为已播放并播放其音频
     * @param position 单词位置
     */
    public void playWordAndMarkRead(int position) {
        if (state == STATE_CONTINUOUS) return;
        Track track = wordList.get(position);
        if (track != null) {
            // Only the first play changes the flag, so the list is redrawn once per word.
            if (!track.isPlayed()) {
                track.setPlayed(true);
                refreshWordList(false);
            }
            String soundPath = bookPath + File.separator + "sound" + File.separator + track.getText() + ".mp3";
            File soundFile = new File(soundPath);
            if (soundFile.exists()) {
                playAudioFile(soundPath);
            }
        }
    }

    /**
     * The task and the Timer are both nulled after cancelling, because a cancelled java.util.Timer
     * or TimerTask cannot be scheduled again; startProgressTimer then creates new ones.
     */
    void cancelProgressTimer() {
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
     * 开始评测
     */
    void beginEvaluation() {
        // Runs on the handler when MSG_BEGIN_EVALUATE arrives. The progress range is the word's
        // length plus one second; a 1500 ms word gives 2500, which the 300 ms count passes on the
        // ninth tick, when the timer stops the evaluator.
        evaluating = true;
        evaluateElapsed = 0;
        progressBar.setProgress(0);
        progressBar.setMax(wordPlayer.getDuration() + DURATION_PADDING_MS);
        startProgressTimer();
        evaluator.startEvaluating(evaluateText, null, evaluatorListener);
    }

    /**
     * 更新评测时长
     */
    void updateEvaluateProgress() {
        // Runs on the handler thread after each timer tick; beginEvaluation already set the bar's
        // maximum.
        progressBar.setProgress(evaluateElapsed);
    }

    /**
     * 停止评测
     */
    private void stopEvaluating() {
        // Ends recording through stopEvaluating, unlike cancelEvaluating, which calls cancel; the
        // timer thread calls it when the time limit passes.
        if (evaluator != null) {
            try {
                evaluator.stopEvaluating();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        evaluating = false;
    }

    /**
     * 单词播放结束后：评测模式开始评测，连读模式延时播放下一个
     */
    void onWordPlayCompleted() {
        // Pauses first so that wordAudioPlaying is cleared. In evaluate mode recording follows, in
        // continuous mode the next word is queued two seconds later, and in idle mode nothing
        // follows.
        Log.info(tag, "单词播放结束");
        pausePlayback();
        if (state == STATE_IDLE) return;
        if (state == STATE_EVALUATE) {
            startEvaluatingCurrent();
        }
        if (state == STATE_CONTINUOUS) {
            handler.sendEmptyMessageDelayed(MSG_NEXT_CONTINUOUS, CONTINUOUS_DELAY_MS);
        }
    }

    /**
     * 配置评测参数并准备开始录音评测
     */
    private void startEvaluatingCurrent() {
        // Without a network nothing is set up and evaluating stays false. initEvaluator leaves the
        // evaluator null on unsupported devices, and the next check catches that.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            initEvaluator();
            // The text comes from the popup, which the caller set to the current word.
            String content = evaluateText = englishContentText.getText().toString();
            if (evaluator != null && state == STATE_EVALUATE && !evaluating && content.length() > 0) {
                evaluator.setParameter("params", "");
                evaluator.setParameter("language", "en_us");
                evaluator.setParameter("sample_rate", "16000");
                evaluator.setParameter("text_encoding", "utf-8");
                evaluator.setParameter("vad_bos", "4000");
                evaluator.setParameter("vad_eos", "2000");
                evaluator.setParameter("speech_timeout", "5000");
                evaluator.setParameter("result_level", "plain");
                evaluator.setParameter("audio_format", "wav");
                // The recording is saved as a wav named by unit and word, the same name that
                // updateRecordButton and toggleMyRecordPlayback look for.
                String audioPath = bookPath + "/book_word" + unitIndex + "_" + wordIndex + ".wav";
                evaluator.setParameter("ise_audio_path", audioPath);
                evaluateText = evaluateText.trim();
                // Sentence or word: "Good morning." ends with a period and is sent under a content
                // header as a sentence, and "apple" is sent under a word header as a word. Text
                // with a full-width parenthesis or '[', or longer than 100 characters, becomes
                // empty and is not evaluated.
                if (isSentence(evaluateText)) {
                    evaluateText = "[content]\n" + evaluateText;
                    evaluator.setParameter("category", "read_sentence");
                } else {
                    evaluateText = filterContent(evaluateText);
                    if (FileUtils.isNotEmpty(evaluateText)) {
                        evaluateText = "[word]\n" + evaluateText;
                        evaluator.setParameter("category", "read_word");
                    }
                }
                if (FileUtils.isNotEmpty(evaluateText)) {
                    Log.info(tag, "提交的实际评测内容:" + evaluateText);
                    scoreMessageText.setText("即将录音");
                    waveHeader.setWaveHeight(WAVE_HEIGHT_RECORDING);
                    waveHeader.setVelocity(1f);
                    // Recording starts 400 ms later through MSG_BEGIN_EVALUATE, after the
                    // about-to-record prompt and the raised wave.
                    handler.sendEmptyMessageDelayed(MSG_BEGIN_EVALUATE, 400);
                    return;
                }
            }
        }
        // Reached when no evaluation could be scheduled.
        evaluating = false;
    }


    /**
     * 加载下一个课程
     */
    public void nextUnit() {
        // Tries the next index, then one more that is counted in unitOffset. If both are missing,
        // it steps back two to the unit that was shown and restores the offset; from unit 7 with
        // no 8 or 9, it reloads 7.
        stopContinuousReading();
        unitIndex++;
        if (!loadUnitWords()) {
            unitIndex++;
            unitOffset++;
            if (!loadUnitWords()) {
                // No unit follows: the current unit is loaded again.
                unitIndex -= 2;
                unitOffset--;
                loadUnitWords();
            }
        }
    }

    /**
     * 加载上一个课程
     */
    public void previousUnit() {
        stopContinuousReading();
        // Does nothing at index 0. Otherwise it mirrors nextUnit: one missing previous index is
        // skipped by lowering unitOffset, and if two in a row are missing the current unit is
        // reloaded.
        if (unitIndex > 0) {
            unitIndex--;
            if (!loadUnitWords()) {
                unitIndex--;
                unitOffset--;
                if (!loadUnitWords()) {
                    // No unit precedes: the current unit is loaded again.
                    unitIndex += 2;
                    unitOffset++;
                    loadUnitWords();
                }
            }
        }
    }

    // ==================== 录音权限 ====================
    private final String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};

    /**
     * @param requestCode  请求码
     * @param permissions  权限列表
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the microphone request is handled here. When it is granted, evaluate mode is set
        // and the instructions dialog is shown, which leads to the popup.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (isAllGranted(grantResults)) {
                state = STATE_EVALUATE;
                showEvaluateHintDialog();
            }
        }
    }

    /**
     * 权限勾选
     */
    private void onRecordPermissionClick(DialogInterface dialog, int which) {
        // Requests the permission only if it is still missing at the time of the tap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestRecordPermission(recordPermissions);
        }
    }

    /**
     * @param permissions 权限列表
     */
    private void requestRecordPermission(String... permissions) {
        // Asks only for the permissions that getDeniedPermissions returns; a null or empty result
        // sends no request.
        if (permissions == null) {
            return;
        }
        List<String> requestPermissions = getDeniedPermissions(permissions);

        if (requestPermissions != null) {
            int size = requestPermissions.size();

            if (size > 0) {
                ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[size]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    // ==================== 播放控制 ====================

    private MediaPlayer.OnErrorListener errorListener = this::onPlayerError;

    /**
     * Word player callbacks: the prepared listener starts playback, completion feeds
     * onWordPlayCompleted, and errors reset the player.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = this::onPlayerPrepared;

    /**
     * 音频播放结束
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clears the playing flag before onWordPlayCompleted, which may start recording or
            // queue the next word.
            Log.info(tag, "单词音频文件播放结束");
            wordAudioPlaying = false;
            onWordPlayCompleted();
        }
    };
    /**
     * 设置播放速度
     * @param speed 速度
     */
    private void setPlaybackSpeed(float speed) {
        // Speed is left unchanged for one manufacturer on API 28, and PlaybackParams needs API 23,
        // so on those devices words play at normal speed.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            // 华为 Android 9 设备上不设置播放速度
        } else {
            if (wordPlayer != null && Build.VERSION.SDK_INT >= 23) {
                PlaybackParams params = wordPlayer.getPlaybackParams();
                params.setSpeed(speed);
                wordPlayer.setPlaybackParams(params);
            }
        }
    }
    /**
     * 释放音频播放器
     */
    private void releaseWordPlayer() {
        // Listeners are detached before release, so no late callback reaches the activity.
        if (wordPlayer != null) {
            wordPlayer.setOnCompletionListener(null);
            wordPlayer.setOnErrorListener(null);
            wordPlayer.setOnPreparedListener(null);
            wordPlayer.reset();
            wordPlayer.release();
        }
        wordPlayer = null;
    }
    /**
     * 重置音频播放器
     */
    private void resetWordPlayer() {
        // reset returns the player to its idle state, which MediaPlayer requires before a new data
        // source is set.
        try {
            if (wordPlayer != null) {
                wordPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 析构音频测评器
     */
    private void releaseEvaluator() {
        // Cancels any recording, returns to idle, and destroys both the evaluator and the utility;
        // initEvaluator builds them again when needed.
        cancelEvaluating();
        state = STATE_IDLE;
        if (evaluator != null) {
            evaluator.destroy();
        }
        evaluator = null;
        if (speechUtility != null) {
            speechUtility.destroy();
        }
        speechUtility = null;
    }

    /**
     * 刷新评测分数
     * @param finalResult 评测分数
     */
    private void showScore(FinalResult finalResult) {
        // Picks a feedback sound by total score and shows the score times 20, rounded half up to
        // one decimal. Example: 4.25 passes the 3.9 threshold, plays right_2 and shows 85.0; 3.5
        // plays wrong_2 and shows 70.0.
        if (finalResult != null) {
            if (finalResult.total_score_f > 4.9f) {
                playRawSound(R.raw.right_4);
            } else if (finalResult.total_score_f > 4.5f) {
                playRawSound(R.raw.right_3);
            } else if (finalResult.total_score_f > 3.9f) {
                playRawSound(R.raw.right_2);
            } else {
                playRawSound(R.raw.wrong_2);
            }
            float floatScore = new BigDecimal(finalResult.total_score_f * 20).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            scoreMessageText.setText(floatScore + "分");

            // The score is stored on the Track, so it stays with the cached list for the unit.
            Track track = wordList.get(wordIndex);
            if (track != null) {
                track.setScore(floatScore);
            }
        }
    }

    /**
     * 初始化音频测评器
     */
    private void initEvaluator() {
        // Returns without creating anything on unsupported devices or systems, or when an
        // evaluator already exists.
        if (DeviceUtils.isUnsupportedModel() || DeviceUtils.isUnsupportedSystem()) return;
        if (evaluator != null) return;
        speechUtility = SpeechUtility.createUtility(activity.getApplicationContext(), "appid=YOUR_APP_ID");
        if (evaluator == null) {
            evaluator = SpeechEvaluator.createEvaluator(activity.getApplicationContext(), null);
        }
    }
    /**
     * 初始化音频播放器
     */
    private void initWordPlayer() {
        // Created once and reused; only the data source changes between words.
        if (wordPlayer == null) {
            wordPlayer = new MediaPlayer();
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            wordPlayer.setAudioAttributes(builder.build());
            wordPlayer.setOnCompletionListener(completionListener);
            wordPlayer.setOnErrorListener(errorListener);
            wordPlayer.setOnPreparedListener(preparedListener);
        }
    }
    /**
     * 播放音频
     * @param path 路径
     */
    public void playAudioFile(String path) {
        // Missing files are ignored. prepare runs synchronously here, but playback starts from the
        // prepared listener, not from this method.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        initWordPlayer();
        resetWordPlayer();
        Log.info(tag, "音频地址：" + path);
        try {
            wordPlayer.setDataSource(path);
            wordPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 开始播放
     */
    public void startPlayback() {
        // Applies the current speed before each start; on failure the player is reset, so the next
        // playAudioFile starts from idle.
        try {
            if (wordPlayer != null) {
                wordAudioPlaying = true;
                setPlaybackSpeed(playbackSpeed);
                if (!wordPlayer.isPlaying()) {
                    wordPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetWordPlayer();
        }
    }
    /**
     * 暂停播放
     */
    public void pausePlayback() {
        // Clears wordAudioPlaying whenever a player exists, even if it was not playing.
        try {
            if (wordPlayer != null) {
                wordAudioPlaying = false;
                if (wordPlayer.isPlaying()) {
                    wordPlayer.pause();
                }
                Log.info(tag, "暂停播放");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消评测
     */
    void cancelEvaluating() {
        // Discards the current recording through cancel and clears the flag; used on close, back,
        // pause and evaluator release.
        evaluating = false;
        if (evaluator != null) {
            try {
                evaluator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the play-recording icon only when a recording file exists for the current unit and
     * word.
     */
    private void updateRecordButton() {
        String soundPath = "/book_word" + unitIndex + "_" + wordIndex + ".wav";
        File file = new File(bookPath, soundPath);
        if (file.exists()) {
            myRecordButton.setBackgroundResource(R.drawable.evaluate_my_1);
        } else {
            myRecordButton.setBackgroundResource(R.drawable.evaluate_my_0);
        }
    }

    /**
     * 刷新单词列表
     * @param isNew 是否需创建
     */
    private void refreshWordList(boolean isNew) {
        // true builds a new adapter for a newly loaded list; false only redraws the current one.
        if (isNew) {
            wordAdapter = new EnglishWordAdapter(this, wordList, bookPath);
            wordListView.setAdapter(wordAdapter);
        } else if (wordAdapter != null) {
            wordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 开始定时器
     */
    private void startProgressTimer() {
        // Schedules the 300 ms progress task once; while a task exists, further calls do nothing.
        if (progressTask == null) {
            progressTask = new ProgressTimerTask();
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(progressTask, 0, 300);
        }
    }
    /**
     * 打开测评界面并显示当前单词
     */
    private void initEvaluateUI() {
        // Opens the popup on the current word; with auto-evaluation on, it plays the word in
        // evaluate mode at once, so recording follows.
        Track track = wordList.get(wordIndex);
        if (track != null) {
            showEvaluatePopup();
            progressBar.setProgress(0);
            englishContentText.setText(track.getText());
            scoreMessageText.setText("请听原声");
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly);
            boolean autoEvaluate = AppConfig.getInstance().getBoolean("book_auto_evaluation");
            if (!autoEvaluate) return;

            state = STATE_EVALUATE;
            popRecordButton.setBackgroundResource(R.drawable.evaluate_ly_doing);
            playWordAudio(track);
        } else {
            GlobalToast.showMessage(activity, "没有可读内容");
        }
    }

    /**
     * 加载当前单元的单词并刷新列表
     * @return 是否加载成功
     */
    private boolean loadUnitWords() {
        // On success the list gets a new adapter, the title shows unitIndex minus unitOffset, and
        // the list scrolls to wordIndex. On null the old adapter stays in place and the method
        // returns false.
        wordList = loadWordList();
        if (wordList != null) {
            refreshWordList(true);
            titleText.setText("第" + (unitIndex - unitOffset) + "单元");
            wordListView.smoothScrollToPosition(wordIndex);
            return true;
        }
        return false;
    }
    /**
     * 读取当前单元的单词（带缓存）
     * @return List
     */
    private List<Track> loadWordList() {
        // Negative indices have no unit.
        if (unitIndex < 0) {
            return null;
        }
        List<Track> list = wordListCache.get(unitIndex);
        if (list != null) {
            return list;
        }
        // Lesson ids join the volume and a two-digit unit: volume 3 unit 5 gives 305, and volume 3
        // unit 12 gives 312.
        String xmlPath = bookPath + File.separator + "xml/hanzi" + bookVolume + ".xml";
        File wordFile = new File(xmlPath);
        if (wordFile.exists()) {
            String lessonId = bookVolume + "0" + unitIndex;
            if (unitIndex > 9) {
                lessonId = "" + bookVolume + unitIndex;
            }
            list = EnglishBookParser.loadLessons(xmlPath, lessonId);
            // Failed parses are not cached, so the file is read again on the next attempt.
            if (list != null) {
                wordListCache.put(unitIndex, list);
            }
        }
        return list;
    }

    /**
     * 播放音频文件
     * @param track 语音
     */
    private void playWordAudio(Track track) {
        // Book audio is looked up by the word's text in the book's sound folder; a missing file
        // plays nothing, so no completion and no evaluation follow.
        if (track == null) return;
        String soundPath = bookPath + File.separator + "sound" + File.separator + track.getText() + ".mp3";
        File soundFile = new File(soundPath);
        if (soundFile.exists()) {
            playAudioFile(soundPath);
        }
    }

    /**
     * 播放连读下一个单词
     */
    public void playNextInContinuous() {
        // Advances one word and wraps from the last back to the first, so continuous reading loops
        // until it is stopped; with five words, index 4 goes to 0.
        if (state == STATE_CONTINUOUS) {
            if (wordList.size() - 1 > wordIndex) {
                wordIndex += 1;
            } else {
                wordIndex = 0;
            }
            Track track = wordList.get(wordIndex);
            if (track != null) {
                String soundPath = bookPath + File.separator + "sound" + File.separator + track.getText() + ".mp3";
                File soundFile = new File(soundPath);
                if (soundFile.exists()) {
                    playAudioFile(soundPath);
                }
                if (!track.isPlayed()) {
                    track.setPlayed(true);
                    refreshWordList(false);
                }
                wordListView.smoothScrollToPosition(wordIndex);
            }
        }
    }

    /**
     * 显示评测说明对话框
     */
    private void showEvaluateHintDialog() {
        // Confirming opens the evaluation popup through initEvaluateUI; closing the dialog leaves
        // everything as it was.
        if (ActivityUtils.isActivityDestroyed(this)) return;
        new AlertDialog.Builder(activity)
                .setTitle("口语测评")
                .setMessage("操作步骤：第1步：请听原声；第2步：跟读录音；第3步：反馈结果。\n\n评价标准：单词发音清晰；句子朗读流利；正确运用连读、重读等技巧。")
                .setPositiveButton("开始", this::onEvaluateStartClick)
                .setNegativeButton("关闭", null)
                .create()
                .show();
    }
    /**
     * 开始评测
     */
    private void onEvaluateStartClick(DialogInterface dialog, int which) {
        initEvaluateUI();
    }
    /**
     * 显示录音权限对话框
     */
    private void showRecordPermissionDialog() {

        // Confirming triggers the system microphone request; the answer arrives in
        // onRequestPermissionsResult.
        if (ActivityUtils.isActivityDestroyed(this)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("是否开启语音测评？")
                .setMessage("此功能需要开启录音权限，用于录制您的声音。")
                .setPositiveButton("确定", this::onRecordPermissionClick)
                .setNegativeButton("取消", null)
                .create()
                .show();
    }
    /**
     * 进入评测：检查网络、设备和录音权限
     */
    private void onRecordClick() {
        // Checks run in order: network, device support, then permission. Queued playback is
        // stopped before any dialog appears.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            GlobalToast.showMessage(activity, "语音测评需要连网哦！");
            return;
        }
        if (DeviceUtils.isUnsupportedModel() || DeviceUtils.isUnsupportedSystem()) {
            GlobalToast.showMessage(activity, "不支持该设备");
            return;
        }
        cancelPendingPlayback();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showRecordPermissionDialog();
            return;
        }
        showEvaluateHintDialog();
    }
    /**
     * 过滤字符
     * @param content 内容
     * @return 返回单词
     */
    private String filterContent(String content) {
        // Returns empty for text that cannot be scored as a word, which stops the evaluation in
        // startEvaluatingCurrent.
        if (content.contains("（") || content.contains("）") || content.contains("[") || content.length() > 100) {
            return "";
        }
        return content;
    }
    /**
     * 判断是否为句子
     * @param content 内容
     * @return 是否为句子
     */
    private boolean isSentence(String content) {
        // Shares the exclusions of filterContent and also requires ending punctuation: a period,
        // '!', '?' or ';'.
        return !content.contains("（") &&
                !content.contains("）") &&
                !content.contains("[") &&
                content.length() <= 100 &&
                (content.endsWith(".") || content.endsWith("!") || content.endsWith("?") || content.endsWith(";"));
    }

    /**
     * Evaluator callbacks; they write to the popup's views and to the score of the current word.
     */
    private final EvaluatorListener evaluatorListener = new EvaluatorListener() {

        @Override
        public void onBeginOfSpeech() {
            Log.info(tag, "onBeginOfSpeech");
            scoreMessageText.setText("请跟读");
        }

        @Override
        public void onEndOfSpeech() {
            Log.info(tag, "onEndOfSpeech");
        }

        @Override
        public void onError(SpeechError e) {
            Log.info(tag, "评测onError");
            // Only a non-zero error code ends the session, and the code is shown only while the
            // popup is open.
            if (e != null && e.getErrorCode() != 0) {
                evaluating = false;
                cancelPendingPlayback();
                if (evaluatePopup != null) {
                    scoreMessageText.setText("错误码：" + e.getErrorCode());
                }
            }
        }
        /**
         * @param evaluatorResult 结果集
         * @param isLast          是否为最后一次结果
         */
        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
            Log.debug(tag, "evaluator result :" + isLast);
            // Only the final result is scored: its XML is parsed into a FinalResult for showScore.
            // After a final result, whether or not it holds text, the session ends and the wave
            // and both buttons return to their idle look.
            if (isLast && evaluator != null) {
                if (evaluatorResult != null) {
                    String resultXml = evaluatorResult.getResultString();
                    if (!TextUtils.isEmpty(resultXml)) {
                        String resultXmlText = resultXml;
                        Log.info(tag, "测评结果：" + resultXmlText);
                        XmlResultParser resultParser = new XmlResultParser();
                        FinalResult result = resultParser.parse(resultXmlText);
                        showScore(result);
                    }
                } else {
                    scoreMessageText.setText("测评失败");
                }
                evaluating = false;
                Log.info(tag, "评测结束");
                waveHeader.setVelocity(1f);
                waveHeader.setWaveHeight(WAVE_HEIGHT_NORMAL);
                myRecordButton.setBackgroundResource(R.drawable.evaluate_my_1);
                popRecordButton.setBackgroundResource(R.drawable.evaluate_ly);
            }
        }
        /**
         * @param volume 音量
         * @param data   数据
         */
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.debug(tag, "音量：" + volume);
            // Negative or repeated volumes are ignored. Silence sets speed 1, levels above 20 cap
            // it at 10, and other levels give half the volume, so level 12 gives 6.
            if (volume >= 0 && volume != EnglishWordActivity.this.volume) {
                EnglishWordActivity.this.volume = volume;
                if (volume == 0) {
                    waveHeader.setVelocity(1f);
                } else if (volume > WAVE_HEIGHT_NORMAL) {
                    waveHeader.setVelocity(10f);
                } else {
                    waveHeader.setVelocity(volume * 1.0f / 10 * 5);
                }
            }
        }

        @Override
        public void onEvent(int i, int i2, int i3, Bundle bundle) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the book is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels recording, drops queued words and progress updates, and
        // returns to idle, which also ends continuous reading.
        super.onPause();
        cancelEvaluating();
        cancelPendingPlayback();
        state = STATE_IDLE;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key exits after a 300 ms delay through exitFromKey.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Handler().postDelayed(this::exitFromKey, 300);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys and types that readArguments reads back.
        outState.putSerializable("unitIndex", unitIndex);
        outState.putSerializable("bookID", bookID);
        outState.putSerializable("bookPath", bookPath);
        outState.putSerializable("bookVolume", bookVolume);
    }

    /**
     * 定时器
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and counts only while an evaluation is active. It stops the
            // evaluator once the count reaches the word length plus one second, and hands the
            // progress update to the handler.
            if (state == STATE_EVALUATE && evaluating && wordPlayer != null) {
                evaluateElapsed += 300;
                if (evaluateElapsed >= wordPlayer.getDuration() + DURATION_PADDING_MS) {
                    stopEvaluating();
                }
                handler.sendEmptyMessage(MSG_PROGRESS);
            }
        }
    }

    /**
     * Routes messages to the activity only while it is still reachable; messages that arrive after
     * it is collected are dropped.
     */
    private static class WordHandler extends Handler {
        private final WeakReference<EnglishWordActivity> activityRef;
        /**
         * @param activity 所属活动
         */
        WordHandler(EnglishWordActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            EnglishWordActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_BEGIN_EVALUATE:
                    activity.beginEvaluation();
                    break;
                case MSG_PROGRESS:
                    activity.updateEvaluateProgress();
                    break;
                case MSG_WORD_COMPLETE:
                    activity.onWordPlayCompleted();
                    break;
                case MSG_NEXT_CONTINUOUS:
                    activity.playNextInContinuous();
                    break;
                default:
                    break;
            }
        }
    }
}
