/*
 * Plays timed slices of one MP3 per textbook unit, and repeats or advances them according to the
 * selected play mode, while a page controller tracks the current page and line. Opening a unit
 * loads its sentence bounds and lyric document, caches both by unit index and hands them to the
 * controller. Playback runs playSegment → playAudioFile → prepared listener → seekToSavedPosition
 * → seek listener → startPlayback plus an end-of-slice timer, whose message pauses audio and,
 * depending on playMode, queues a replay or the next line. cancelPendingActions empties the shared
 * handler queue and pauses, so that timers from an old slice cannot cut into a new one. For books
 * whose free flag is "n", the unit index and page are written to study history on close, back and
 * pause, and they are read back at startup.
 */
package com.mibevel.PrimaryClassPhone.book.yuwen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.yuwen.adapter.PageListAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.utils.DialogUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import app.book.Book;
import app.log.Log;
import data.UserStudyHistoryDao;
import model.legacy.Bounds;
import model.legacy.LyricDocument;
import model.legacy.LyricLine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YuWenActivity extends BaseActivity {

    /**
     * Play-mode values kept in playMode; scheduleAutoAdvance reads them to choose between leaving
     * a finished slice paused, replaying through playCurrentItem, or moving on through
     * advanceContinuous.
     */
    private static final int MODE_NONE = 0;

    private static final int MODE_SENTENCE = 1;

    private static final int MODE_PAGE = 2;

    private static final int MODE_LESSON = 3;

    private static final int MODE_CONTINUOUS = 5;

    /**
     * Posted when a seek completes, delayed by the slice length scaled by speed; handling it marks
     * the end of the current slice.
     */
    private static final int MSG_PLAY_TIMEPOINT_DONE = 105;

    /**
     * Queued RESTART_DELAY_MS after a slice ends in continuous mode; handled by advanceContinuous.
     */
    private static final int MSG_CONTINUOUS_NEXT = 120;

    /**
     * Queued after a slice ends in the sentence, page or lesson mode; handled by playCurrentItem,
     * which asks the controller for an item according to playMode.
     */
    private static final int MSG_REREAD_PAGE = 121;

    /**
     * Second layout pass, sent one second after focus returns while the controller's heightScale
     * is still not positive.
     */
    private static final int MSG_FOCUS_RESUME = 123;

    /**
     * Gap in milliseconds between the end of one slice and its replay or the next slice.
     */
    private static final int RESTART_DELAY_MS = 2000;

    private Book book;

    /**
     * Root folder of this book, built by resolveBookDir from the free flag and book id; unit.xml
     * and the SndLesson .mp3, .key and .lrce paths are all built under it. Stays null when no book
     * was passed in.
     */
    private String bookDir;

    /**
     * Index into unitList of the open unit; it is also the key of both caches and the middle field
     * of saved progress.
     */
    private int unitIndex;

    /**
     * Unit read back from study history; loadData opens it, and openUnit falls back to 0 if it is
     * out of range.
     */
    private int savedUnitIndex = 0;

    /**
     * Page read back from study history; loadCurrentUnit jumps there only when it is above 0, then
     * sets it to -1. Every manual unit change also sets -1, so the saved page applies only to the
     * first unit opened.
     */
    private int pendingSeekIndex = -1;

    /**
     * Either 1.0 or 0.8 from the speed dialog; it is pushed to the player in startPlayback and
     * divides the end-of-slice delay.
     */
    private float playbackSpeed;

    /**
     * The "text" value of the open unit's entry, used as the title, as the base file name in
     * SndLesson and as the dictation title.
     */
    private String unitName;

    /**
     * Unit entries parsed from unit.xml; stays null if the file is missing, which makes openUnit
     * and the unit popup do nothing.
     */
    private List<HashMap<String, String>> unitList;

    /**
     * Parsed .lrce documents by unit index; only non-null results are stored, so a missing file is
     * looked for again on every open.
     */
    private SparseArray<LyricDocument> lyricsCache;

    /**
     * Parsed .key bounds by unit index; a missing file stores null, which later reads treat as a
     * cache miss.
     */
    private SparseArray<List<Bounds>> sentenceCache;

    private int playMode;

    /**
     * Length of the current slice in milliseconds, the same unit as the handler delay it feeds.
     */
    private int segmentDuration;

    /**
     * Start of the current slice in milliseconds, passed to MediaPlayer.seekTo.
     */
    private int segmentPosition;

    /**
     * Created on first use by ensureMediaPlayer and reused for every slice until releasePlayer.
     */
    private MediaPlayer mediaPlayer;

    private HotspotPageController reader;

    private ListView contentListView;

    private PopupWindow contentPopup;

    private Button closeButton;

    private TextView titleText;

    private Button moduleButton;

    private Button nextButton;

    private Button sentenceButton;

    private Button reReadPageButton;

    private Button reReadLessonButton;

    private Button continueButton;

    private Button speedButton;

    private Button tingxieButton;

    private Button dictButton;

    private TextView bottomText;

    /**
     * 此处使用弱引用防止内存泄露
     */
    private static class ActivityHandler extends Handler {
        /**
         * Held weakly, so a message arriving after the activity has been collected is dropped by
         * the null check.
         */
        private final WeakReference<YuWenActivity> activityRef;

        ActivityHandler(YuWenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Routes each timed message to its activity method; the four cases are the only messages
         * this class sends.
         */
        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null)
                return;
            switch (msg.what) {

                case MSG_PLAY_TIMEPOINT_DONE:
                    activityRef.get().scheduleAutoAdvance();
                    break;
                case MSG_REREAD_PAGE:
                    activityRef.get().playCurrentItem();
                    break;

                case MSG_CONTINUOUS_NEXT:
                    activityRef.get().advanceContinuous();
                    break;
                case MSG_FOCUS_RESUME:
                    activityRef.get().resumeReader();
                    break;
            }
        }
    }

    /**
     * The single queue for every timed step; cancelPendingActions clears all of it at once.
     */
    private final Handler handler = new ActivityHandler(this);

    /**
     * Handles taps in the unit popup; the popup closes before any checks that stop a unit switch.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (unitList.size() <= position)
                return;

            if (contentPopup != null)
                contentPopup.dismiss();

            // Tapping the unit already open only closes the popup.
            if (position == unitIndex)
                return;

            // Books flagged "y" allow only the first unit; any later row shows a purchase prompt
            // instead.
            if (book.getFreeFlag().equals("y")) {
                if (position > 0) {
                    GlobalToast.showMessage(activity, "请购买");
                    return;
                }
            }
            // A unit chosen by hand starts without the restored page.
            pendingSeekIndex = -1;
            openUnit(position);
        }
    };

    /**
     * Controller callbacks: a finish is treated as a load failure, and a returned line restarts
     * playback at that line.
     */
    private final BookParseCallback readerListener = new BookParseCallback() {
        @Override
        public void onFinish() {
            showLoadError();
        }

        @Override
        public void onResult(LyricLine record) {
            restartSegment(record);
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = mp -> onMediaPrepared(mp);
    private MediaPlayer.OnCompletionListener completionListener = YuWenActivity::onMediaCompletion;
    private MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> onMediaError(mp, what, extra);
    /**
     * After the seek to the slice start, audio starts and one end timer is armed with a 100 ms
     * margin; for example, 3000 ms at speed 0.8 gives (3000+100)/0.8 = 3875 ms.
     */
    private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            YuWenActivity.this.startPlayback();
            // Removing first keeps only one end timer alive when seeks follow each other quickly.
            handler.removeMessages(MSG_PLAY_TIMEPOINT_DONE);
            handler.sendEmptyMessageDelayed(MSG_PLAY_TIMEPOINT_DONE, (long) ((segmentDuration + 100) / appliedSpeed()));
        }
    };

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            // Timers and audio stop before progress is written and the screen is left.
            case R.id.closeButton:
                cancelPendingActions();
                saveProgress();
                onBackPressed();
                break;
            case R.id.moduleButton:
                showUnitPopup();
                break;
            case R.id.nextButton:
                nextSegment();
                break;
            case R.id.sentenceButton:
                toggleRereadSentence();
                break;
            case R.id.reReadPageButton:
                toggleRereadPage();
                break;
            case R.id.reReadLessonButton:
                toggleRereadLesson();
                break;
            case R.id.continueButton:
                toggleContinuous();
                break;
            case R.id.speedButton:
                showSpeedDialog();
                break;
            case R.id.tingxieButton:
                openDictation();
                break;
            case R.id.dictButton:
                openDictionary();
                break;
            default:
                break;
        }
        // The base class also receives every click, including ones handled above.
        super.onClick(view);
    }

    @Override
    protected void initView() {
        closeButton = findViewById(R.id.closeButton);
        titleText = findViewById(R.id.head_title);
        moduleButton = findViewById(R.id.moduleButton);
        nextButton = findViewById(R.id.nextButton);
        sentenceButton = findViewById(R.id.sentenceButton);
        reReadPageButton = findViewById(R.id.reReadPageButton);
        reReadLessonButton = findViewById(R.id.reReadLessonButton);
        continueButton = findViewById(R.id.continueButton);
        speedButton = findViewById(R.id.speedButton);
        tingxieButton = findViewById(R.id.tingxieButton);
        dictButton = findViewById(R.id.dictButton);
        bottomText = findViewById(R.id.bottomAnnotationText);
    }

    /**
     * A saved state takes priority, so a recreated activity gets back the book stored in
     * onSaveInstanceState rather than the launch extras.
     */
    @Override
    protected void initBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            book = (Book) savedInstanceState.getSerializable("book");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                book = (Book) bundle.getSerializable("book");
            }
        }
    }

    /**
     * Order matters: bookDir must exist before loadUnitList builds its path, and the progress
     * fields are reset before loadSavedProgress may overwrite them.
     */
    @Override
    protected void initData() {
        lyricsCache = new SparseArray<>();
        sentenceCache = new SparseArray<>();
        unitIndex = 0;
        pendingSeekIndex = -1;
        savedUnitIndex = 0;
        playMode = MODE_NONE;
        playbackSpeed = 1.0f;
        resolveBookDir();
        loadUnitList();
        loadSavedProgress();
    }

    /**
     * The controller needs bookDir, so it is built here, after initData.
     */
    @Override
    protected void loadData() {
        reader = new HotspotPageController(this, bookDir, readerListener);
        openUnit(savedUnitIndex);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.yuwen_activity);
    }

    @Override
    protected void initListener() {
        closeButton.setOnClickListener(this);
        moduleButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        sentenceButton.setOnClickListener(this);
        reReadPageButton.setOnClickListener(this);
        reReadLessonButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        tingxieButton.setOnClickListener(this);
        dictButton.setOnClickListener(this);
    }

    /**
     * Writes "0|unit|page"; for example unit 2, page 5 gives "0|2|5", and loadSavedProgress splits
     * on '|' and reads fields 1 and 2.
     */
    private void saveProgress() {
        int page = reader.currentPage;
        if (book != null && book.getFreeFlag().equals("n")) {
            AppConfig.getInstance().putString("lastOpenBook", book.getBookId());
            String uid = AppConfig.getInstance().getString("uid");
            String tips = "0|" + unitIndex + "|" + page;
            UserStudyHistoryDao.saveStudyHistory(uid, book.getBookId(), tips);
        }
    }

    /**
     * Returns 1.0 exactly where setPlaybackSpeed leaves the rate unchanged (Huawei on API 28, or
     * below API 23), so the end timer matches the real playback rate.
     */
    private float appliedSpeed() {
        if ((Build.MANUFACTURER.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT == 28)
                || Build.VERSION.SDK_INT < 23) {
            return 1.0f;
        }
        return playbackSpeed;
    }

    private void setPlaybackSpeed(float speedPlayback) {
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei")
                && Build.VERSION.SDK_INT == 28) {
            return;
        }
        if (null == mediaPlayer) {
            return;
        }
        // PlaybackParams exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(speedPlayback);
            mediaPlayer.setPlaybackParams(playbackParams);
        }
    }

    /**
     * Shows the unit list at the bottom and dims the window with alpha 0.7 plus FLAG_DIM_BEHIND;
     * the dismiss listener undoes both through restoreWindowAlpha.
     */
    @SuppressLint("InflateParams")
    private void showContentPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_english_content, null, false);

        contentPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 使其聚集
        contentPopup.setFocusable(true);
        // 设置允许在外点击消失
        contentPopup.setBackgroundDrawable(new ColorDrawable(0));
        // 设置点击外部消失
        contentPopup.setOutsideTouchable(true);
        contentPopup.setTouchable(true);


        contentPopup.setAnimationStyle(R.style.PopupAnimation);
        contentListView = contentView.findViewById(R.id.contentListView);
        contentListView.setOnItemClickListener(itemClickListener);

        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.7f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);
        // The adapter gets the free flag and current index so it can mark rows for the list.
        PageListAdapter adapter = new PageListAdapter(YuWenActivity.this, unitList, book.getFreeFlag(), unitIndex);
        contentListView.setAdapter(adapter);

        contentPopup.setClippingEnabled(false);
        contentPopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        contentPopup.update();
        contentPopup.setOnDismissListener(YuWenActivity.this::restoreWindowAlpha);
    }

    /**
     * The chosen speed is only stored here and takes effect at the next startPlayback.
     */
    private void showSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择语速");
        builder.setPositiveButton("正常", this::setNormalSpeed);
        builder.setNegativeButton("慢速", YuWenActivity.this::setSlowSpeed);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.applyStyle(alertDialog);
    }

    /**
     * Replay target for the sentence, page and lesson modes; the controller decides from playMode
     * which item comes back.
     */
    private void playCurrentItem() {
        LyricLine record = reader.stepItem(playMode);
        if (record != null) {
            playSegment(record);
        } else {
            GlobalToast.showMessage(activity, "没有可读内容");
        }
    }

    /**
     * Does nothing when buildTingxieUrl returns null, that is, when no unit name is set.
     */
    private void openDictation() {
        String url = buildTingxieUrl();
        if (StringUtils.isNotEmpty(url)) {
            Intent intent = new Intent(activity, H5Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "听写助手");
            bundle.putString("url", buildTingxieUrl());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Clears all four mode highlights; each toggle calls this before setting its own, so at most
     * one button looks selected.
     */
    private void resetModeButtons() {
        sentenceButton.setBackgroundResource(R.drawable.book_button_one_sentense);
        reReadPageButton.setBackgroundResource(R.drawable.book_button_re_read_page);
        reReadLessonButton.setBackgroundResource(R.drawable.book_button_re_read);
        continueButton.setBackgroundResource(R.drawable.book_button_continue);
    }

    /**
     * Null or empty text clears the annotation line.
     */
    private void setBottomText(String text) {
        if (StringUtils.isNotEmpty(text)) {
            bottomText.setText(text);
        } else {
            bottomText.setText("");
        }
    }

    /**
     * A second press turns the mode off; turning it on starts from the item returned by
     * resetToFirstPage and leaves the mode off if there is none.
     */
    private void toggleRereadLesson() {
        cancelPendingActions();
        resetModeButtons();
        if (playMode == MODE_LESSON) {
            playMode = MODE_NONE;
            GlobalToast.showMessage(activity, "已关闭复读当课文");
        } else {
            LyricLine firstItem = reader.resetToFirstPage();
            if (firstItem != null) {
                playMode = MODE_LESSON;
                reReadLessonButton.setBackgroundResource(R.drawable.book_button_re_read_selected);
                GlobalToast.showMessage(activity, "开始复读课文");
                playSegment(firstItem);
            } else {
                GlobalToast.showMessage(activity, "没有可读内容");
            }
        }
    }

    /**
     * Same toggle pattern as the lesson mode, starting from the controller's selectFirstItem.
     */
    private void toggleRereadPage() {
        cancelPendingActions();
        resetModeButtons();
        if (playMode == MODE_PAGE) {
            playMode = MODE_NONE;
            GlobalToast.showMessage(activity, "已关闭复读当前页");
        } else {
            LyricLine record = reader.selectFirstItem();
            if (record != null) {
                playMode = MODE_PAGE;
                reReadPageButton.setBackgroundResource(R.drawable.book_button_re_read_page_selected);
                GlobalToast.showMessage(activity, "开始复读当前页");
                playSegment(record);
            } else {
                GlobalToast.showMessage(activity, "没有可读内容");
            }
        }
    }

    /**
     * Continuous-mode step after a slice ends: at the end of the unit it opens the next unit,
     * otherwise it plays the controller's next item.
     */
    private void advanceContinuous() {
        if (playMode != MODE_CONTINUOUS)
            return;
        if (reader.isAtEnd()) {
            nextUnit();
            return;
        }
        playSegment(reader.nextItem());
    }

    /**
     * Runs after a unit loads and when continuous mode is switched on at the end; it does nothing
     * unless the mode is continuous.
     */
    private void playNextInContinuous() {
        if (playMode != MODE_CONTINUOUS)
            return;
        if (reader != null) {
            if (reader.isAtEnd()) {
                nextUnit();
                return;
            }
            LyricLine record = reader.reselectCurrent();
            if (record != null)
                playSegment(record);
        }
    }

    /**
     * A name containing "上" gives "a", one containing "下" gives "b", and "上" is checked first;
     * otherwise the result is empty.
     */
    private String getPartSuffix(String text) {
        if (text.contains("上")) {
            return "a";
        } else if (text.contains("下")) {
            return "b";
        }
        return "";
    }

    /**
     * Takes four characters from the first "20" only; "Book 2019" gives "2019", while "Grade 20"
     * has too few characters left and gives "".
     */
    private String extractYear(String text) {
        if (text.contains("20")) {
            int idx = text.indexOf("20");
            if (text.length() >= idx + 4) {
                return text.substring(idx, idx + 4);
            }
        }
        return "";
    }

    private void showUnitPopup() {
        if (unitList == null || unitList.size() < 1 || book == null) {
            return;
        }

        showContentPopup();
    }

    /**
     * If the controller is already at the end, enabling the mode goes straight to
     * playNextInContinuous, which opens the next unit.
     */
    private void toggleContinuous() {
        cancelPendingActions();
        resetModeButtons();
        if (playMode == MODE_CONTINUOUS) {
            playMode = MODE_NONE;
            GlobalToast.showMessage(activity, "已关闭连读");
        } else if (reader.isAtEnd()) {
            playMode = MODE_CONTINUOUS;
            continueButton.setBackgroundResource(R.drawable.book_button_continue_selected);
            GlobalToast.showMessage(activity, "已开启连读");
            playNextInContinuous();
        } else {
            LyricLine firstItem = reader.reselectCurrent();
            if (firstItem != null) {
                playMode = MODE_CONTINUOUS;
                continueButton.setBackgroundResource(R.drawable.book_button_continue_selected);
                GlobalToast.showMessage(activity, "已开启连读");
                playSegment(firstItem);
            } else {
                GlobalToast.showMessage(activity, "没有可读内容");
            }
        }
    }

    /**
     * The current line's text is passed as "book_word" when present; otherwise the dictionary
     * opens without it.
     */
    private void openDictionary() {
        Intent intent = new Intent(activity, ChineseCidianActivity.class);
        if (reader.currentItem != null && StringUtils.isNotEmpty(reader.currentItem.getText())) {
            String text = reader.currentItem.getText();
            Bundle bundle = new Bundle();
            bundle.putString("book_word", text);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Always plays the whole unit MP3; only the seek and the end timer limit it to the slice. If
     * the file is missing, the text still updates but nothing plays.
     */
    private void playSegment(LyricLine record) {
        if (record == null)
            return;
        setBottomText(record.getTranslation());
        segmentDuration = record.getDuration();
        segmentPosition = record.getStartTime();
        String audioPath = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".mp3";
        if (new File(audioPath).exists())
            playAudioFile(audioPath);
    }

    /**
     * Returns the cached bounds or parses the unit's .key file; with no book it returns null and
     * caches nothing.
     */
    private List<Bounds> loadSentences() {
        if (sentenceCache == null)
            return null;
        List<Bounds> flipHotspots = sentenceCache.get(unitIndex);
        if (flipHotspots != null)
            return flipHotspots;
        if (book != null) {
            String buttonFile = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".key";
            if (new File(buttonFile).exists())
                flipHotspots = BookXmlParser.parseButtons(buttonFile);
            if (sentenceCache != null)
                sentenceCache.put(unitIndex, flipHotspots);
        }
        return flipHotspots;
    }

    /**
     * Returns the cached document or parses the unit's .lrce file; null makes loadCurrentUnit
     * stop.
     */
    private LyricDocument loadLyrics() {
        if (lyricsCache == null)
            return null;
        LyricDocument document = lyricsCache.get(unitIndex);
        if (document != null)
            return document;
        if (book != null) {
            String lrceFile = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".lrce";
            if (new File(lrceFile).exists())
                document = BookXmlParser.parseLyrics(lrceFile);
            if (document != null && lyricsCache != null)
                lyricsCache.put(unitIndex, document);
        }
        return document;
    }

    /**
     * For grade id 3 and a book name containing "下", gname is "3b"; year is sent only when
     * extractYear finds one, and the values are encoded as UTF-8.
     */
    private String buildTingxieUrl() {
        if (StringUtils.isEmpty(unitName))
            return null;
        final Map<String, String> params = new HashMap<>();
        params.put("title", unitName);
        params.put("eid", "" + book.getEditionId());
        params.put("gname", book.getGradeId() + getPartSuffix(book.getBookName()));
        String year = extractYear(book.getBookName());
        if (StringUtils.isNotEmpty(year))
            params.put("year", year);
        params.put("gid", "" + book.getGradeId());
        return StringUtils.buildUrl(getResources().getString(R.string.TING_URL), params, "UTF-8");
    }

    /**
     * Pending messages are cleared first so the old slice's end timer cannot pause the new slice.
     */
    private void restartSegment(LyricLine record) {
        if (record != null) {
            cancelPendingActions();
            playSegment(record);
        }
    }

    /**
     * Free ("y") and purchased books live under different storage roots; both paths end with the
     * separator and the book id.
     */
    private void resolveBookDir() {
        if (book == null)
            return;
        if (book.getFreeFlag().equals("y")) {
            bookDir = StorageUtils.getFreeBookDir() + File.separator + AppConstants.getSeparator() + book.getBookId();
        } else {
            bookDir = StorageUtils.getBookDir() + File.separator + AppConstants.getSeparator() + book.getBookId();
        }
    }

    /**
     * Parses at most once; if unitList is already set, it is kept.
     */
    private void loadUnitList() {
        if (unitList != null || book == null) {
            return;
        }
        String xmlFile = bookDir + File.separator + "xml" + File.separator + "unit.xml";
        if (new File(xmlFile).exists()) {
            unitList = BookXmlParser.parseItems(xmlFile);
        }
    }

    /**
     * Only books flagged "n" restore progress; "0|2|5" gives unit 2, page 5. A non-numeric field
     * throws, is caught and leaves earlier fields as parsed.
     */
    private void loadSavedProgress() {
        if (book == null) {
            return;
        }
        if (!book.getFreeFlag().equals("n")) {
            return;
        }
        try {
            String tips = UserStudyHistoryDao.getStudyHistory(book.getBookId());
            if (StringUtils.isNotEmpty(tips)) {
                String[] tipsArr = tips.split("\\|");
                if (tipsArr.length > 1 && StringUtils.isNotEmpty(tipsArr[1])) {
                    savedUnitIndex = Integer.parseInt(tipsArr[1]);
                }
                if (tipsArr.length > 2 && StringUtils.isNotEmpty(tipsArr[2])) {
                    pendingSeekIndex = Integer.parseInt(tipsArr[2]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One player is made and configured once; later calls reuse it.
     */
    private void ensureMediaPlayer() {
        if (mediaPlayer != null)
            return;
        mediaPlayer = new MediaPlayer();

        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setAudioAttributes(audioAttributesBuilder.build());

        //设置监听
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnSeekCompleteListener(seekListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
    }

    /**
     * Handler target for the delayed layout retry.
     */
    private void resumeReader() {
        reader.updateLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("book", book);
    }

    /**
     * Second step of the chain; it seeks to the slice start.
     */
    private void onMediaPrepared(MediaPlayer mp) {
        Log.info(tag, "onPrepared");
        seekToSavedPosition();
    }

    /**
     * The end of a slice is driven by the timer message, so reaching the end of the file starts
     * nothing here.
     */
    private static void onMediaCompletion(MediaPlayer mp) {
    }

    /**
     * Resetting returns the player to idle so the next playAudioFile can set a new source.
     */
    private boolean onMediaError(MediaPlayer mp, int what, int extra) {
        Log.error(tag, "播放错误：" + what + " " + extra);
        resetPlayer();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the reader is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves, stops timers and audio, and drops the mode, so the screen comes back idle with all
     * mode buttons unselected.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveProgress();
        cancelPendingActions();
        playMode = MODE_NONE;
        resetModeButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * exitReader is posted on a new Handler rather than the shared one, so cancelPendingActions
     * cannot remove it; every key is reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Handler().postDelayed(() -> exitReader(), 300);
        }
        return false;
    }

    private void exitReader() {
        saveProgress();
        cancelPendingActions();
        onBackPressed();
    }

    /**
     * Gaining focus triggers a layout pass, and one retry is scheduled a second later if
     * heightScale is still 0 or less.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && reader != null) {
            Log.info(tag, "onWindowFocusChanged hasFocus=true");
            reader.updateLayout();
            if (reader.heightScale <= 0)
                handler.sendEmptyMessageDelayed(MSG_FOCUS_RESUME, 1000);
        }
    }

    /**
     * Undoes the popup dimming and drops the popup references, so the next showContentPopup builds
     * a new one.
     */
    private void restoreWindowAlpha() {
        WindowManager.LayoutParams lay2 = activity.getWindow().getAttributes();
        lay2.alpha = 1.0f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lay2);
        contentListView = null;
        contentPopup = null;
    }

    private void setNormalSpeed(DialogInterface dialog, int which) {
        dialog.dismiss();
        playbackSpeed = 1.0f;
        speedButton.setBackgroundResource(R.drawable.book_button_speed);
    }

    private void setSlowSpeed(DialogInterface dialog, int which) {
        dialog.dismiss();
        playbackSpeed = 0.8f;
        speedButton.setBackgroundResource(R.drawable.book_button_speed_selected);
        GlobalToast.showMessage(activity, "已开启慢速播放");
    }

    /**
     * Stops timers and audio and keeps the message on screen for 6000 ms.
     */
    private void showLoadError() {
        Log.error(tag, "单元加载出错");
        cancelPendingActions();
        GlobalToast.showMessageWithDuration(activity, "加载出错。请返回长按课本封面重新下载。", 6000);
    }

    /**
     * From the last unit, index 4 of 5, the increment gives 5, which openUnit wraps back to unit
     * 0; books flagged "y" only get a purchase prompt.
     */
    private void nextUnit() {
        Log.info(tag, "下一单元");
        if (unitList == null)
            return;
        pendingSeekIndex = -1;
        if (unitList.size() <= unitIndex) {
            unitIndex = 0;
            return;
        }
        cancelPendingActions();
        if (book.getFreeFlag().equals("n")) {
            unitIndex++;
            openUnit(unitIndex);
        } else {
            GlobalToast.showMessage(activity, "请购买");
        }
    }

    /**
     * Same toggle pattern as the page and lesson modes, starting from the controller's current
     * item.
     */
    private void toggleRereadSentence() {
        cancelPendingActions();
        resetModeButtons();
        if (playMode == MODE_SENTENCE) {
            playMode = MODE_NONE;
            GlobalToast.showMessage(activity, "已关闭复读当前句子");
        } else {
            LyricLine record = reader.reselectCurrent();
            if (record != null) {
                playMode = MODE_SENTENCE;
                sentenceButton.setBackgroundResource(R.drawable.book_button_one_sentense_selected);
                GlobalToast.showMessage(activity, "开始复读当前句子");
                playSegment(record);
            } else {
                GlobalToast.showMessage(activity, "没有可读内容");
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every queued end timer, replay, advance and layout
     * retry before audio is paused.
     */
    private void cancelPendingActions() {
        handler.removeCallbacksAndMessages(null);
        pausePlayback();
    }

    /**
     * Ends a slice: audio always pauses, and a follow-up is queued only when a mode is active.
     */
    private void scheduleAutoAdvance() {
        Log.info(tag, "时间点播放结束");
        pausePlayback();
        if (playMode == MODE_NONE)
            return;
        if (playMode == MODE_SENTENCE || playMode == MODE_PAGE || playMode == MODE_LESSON) {
            handler.sendEmptyMessageDelayed(MSG_REREAD_PAGE, RESTART_DELAY_MS);
        } else if (playMode == MODE_CONTINUOUS) {
            handler.sendEmptyMessageDelayed(MSG_CONTINUOUS_NEXT, RESTART_DELAY_MS);
        }
    }

    /**
     * Steps back one unit and sets the controller's pendingLastPage before opening it; the index
     * is only decremented while it lies within unitList.
     */
    private void previousUnit() {
        if (unitIndex <= 0) {
            GlobalToast.showMessage(this, "前面没有了");
            return;
        }
        pendingSeekIndex = -1;
        if (unitList != null && unitList.size() > unitIndex) {
            unitIndex--;
            reader.pendingLastPage = true;
            openUnit(unitIndex);
        } else {
            unitIndex = 0;
        }
    }

    /**
     * Needs both the .key and .lrce data, otherwise it stops silently. setData must come before
     * jumpToPage, and the saved page is used once and then cleared.
     */
    private void loadCurrentUnit() {
        List<Bounds> flipHotspots = loadSentences();
        if (flipHotspots == null)
            return;
        LyricDocument document = loadLyrics();
        if (document == null)
            return;
        reader.setData(document, flipHotspots);
        if (pendingSeekIndex > 0) {
            reader.jumpToPage(pendingSeekIndex);
            pendingSeekIndex = -1;
        }
        reader.turnToNextPage();
        // Only continuous mode carries over to the new unit; any other mode ends.
        if (playMode != MODE_CONTINUOUS)
            playMode = MODE_NONE;
        playNextInContinuous();
    }

    /**
     * An index past the list wraps to 0, and pending actions are cancelled before the new unit's
     * data is loaded.
     */
    private void openUnit(int targetIndex) {
        if (unitList == null || unitList.size() < 1)
            return;
        if (unitList.size() <= targetIndex) {
            targetIndex = 0;
        }
        HashMap<String, String> temp = unitList.get(targetIndex);
        if (temp == null)
            return;
        Log.info(tag, targetIndex + "单元");
        unitIndex = targetIndex;
        unitName = temp.get("text");
        titleText.setText(unitName);
        cancelPendingActions();
        loadCurrentUnit();
    }

    /**
     * The controller and player are released before caches, listeners and references are cleared,
     * so nothing calls back into nulled fields.
     */
    private void releaseResources() {
        if (reader != null)
            reader.release();
        releasePlayer();
        reader = null;
        if (lyricsCache != null)
            lyricsCache.clear();
        lyricsCache = null;
        if (sentenceCache != null)
            sentenceCache.clear();
        sentenceCache = null;
        if (unitList != null)
            unitList.clear();
        unitList = null;
        unitName = null;
        book = null;
        completionListener = null;
        errorListener = null;
        seekListener = null;
        activity = null;
        itemClickListener = null;
        System.gc();
    }

    /**
     * Listeners are detached before reset and release, so the player cannot call back during
     * teardown.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Any exception from reset is only logged.
     */
    private void resetPlayer() {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts only if not already playing; a failure resets the player, so the next slice prepares
     * from scratch.
     */
    public void startPlayback() {
        try {
            if (null != mediaPlayer) {
                setPlaybackSpeed(playbackSpeed);// 无法在prepared之前使用
                if (!mediaPlayer.isPlaying())
                    mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    /**
     * When currentPage has reached pageCount, it moves to the next unit. Otherwise it shows the
     * next page item's translation, and plays it only in continuous mode.
     */
    public void nextSegment() {
        if (book == null)
            return;
        if (reader == null)
            return;
        if (reader.pageCount <= reader.currentPage) {
            cancelPendingActions();
            nextUnit();
            return;
        }
        LyricLine record = reader.nextPageItem();
        if (record == null)
            return;
        cancelPendingActions();
        setBottomText(record.getTranslation());
        if (playMode == MODE_CONTINUOUS)
            playSegment(record);
    }

    /**
     * On the first unit's start page it only warns; on a later unit's start page it goes back a
     * unit; otherwise it steps back one page item.
     */
    public void previousSegment() {
        if (book == null)
            return;
        if (reader == null)
            return;
        if (unitIndex <= 0 && reader.startPage >= reader.currentPage) {
            GlobalToast.showMessage(this, "前面没有了");
            return;
        }
        if (reader.startPage >= reader.currentPage) {
            cancelPendingActions();
            previousUnit();
            return;
        }
        LyricLine record = reader.previousPageItem();
        if (record == null)
            return;
        cancelPendingActions();
        setBottomText(record.getTranslation());
        if (playMode == MODE_CONTINUOUS)
            playSegment(record);
    }

    /**
     * Exceptions from pausing are only logged.
     */
    public void pausePlayback() {
        try {
            if (null != mediaPlayer) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                Log.info(tag, "暂停播放");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative start or a duration of 0 or less skips the seek, so no start and no end timer
     * follow; playback continues in seekListener.
     */
    public void seekToSavedPosition() {
        if (null == mediaPlayer)
            return;
        if (segmentPosition < 0 || segmentDuration <= 0)
            return;
        Log.info(tag, "播放课文，位置：" + segmentPosition + " 时长：" + segmentDuration);
        try {
            mediaPlayer.seekTo(segmentPosition);
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayer();
        }
    }

    /**
     * The reset is required because setDataSource is valid only on an idle player; prepare runs
     * synchronously on the calling thread.
     */
    public void playAudioFile(String path) {
        if (!new File(path).exists()) return;
        ensureMediaPlayer();
        resetPlayer();

        Log.info(tag, "音频地址：" + path);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            GlobalToast.showMessage(activity, "播放出错。请返回长按课本封面重新下载。");
        }
    }
}
