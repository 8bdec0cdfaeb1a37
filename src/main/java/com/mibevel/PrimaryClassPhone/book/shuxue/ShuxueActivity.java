/*
 * Runs a math read-along screen: it finds a book folder from the passed Book, reads the unit list,
 * and for the current unit loads timed sentences (.lrce) and key bounds (.key). It hands both to a
 * ReaderEngine, whose callbacks report taps, resets and errors back here. A chosen sentence plays
 * from the unit's mp3: loadSegment prepares or seeks the player, the seek listener starts it and
 * posts MSG_SEGMENT_END after the sentence duration. When that message arrives, playMode decides
 * whether to stop, replay (repeat) or advance (continuous) after a two-second pause. Progress is
 * saved as "lessonMode|unitIndex|page" in onPause and read back in initData.
 */
package com.mibevel.PrimaryClassPhone.book.shuxue;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import lib.util.DensityUtil;
import lib.util.PathUtil;
import lib.util.StatusBarUtil;
import lib.util.StringUtil;
import lib.util.log.LogUtil;

import com.base.AppPreferences;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.yuwen.BookXmlParser;
import com.mibevel.PrimaryClassPhone.book.yuwen.ReaderEngine;
import com.mibevel.PrimaryClassPhone.book.yuwen.adapter.PageListAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConfig;
import com.view.ToastUtil;

import app.book.Book;
import data.UserStudyHistoryDao;
import model.legacy.Bounds;
import model.legacy.LyricDocument;
import model.legacy.LyricLine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数学点读主界面
 */
public class ShuxueActivity extends BaseActivity {

    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYING = 1;

    /**
     * playMode holds 0 (none), 1 (repeat, set by the repeat buttons) or 3 (continuous). Much of
     * the code compares against the literal 1.
     */
    private static final int MODE_AUTO = 3;
    private static final int MODE_NONE = 0;

    /**
     * Posted by the seek listener with a delay equal to the sentence duration, so it marks where
     * the current sentence's audio should stop.
     */
    private static final int MSG_SEGMENT_END = 105;
    /**
     * Posted two seconds after a segment ends in continuous mode; it advances to the next
     * sentence.
     */
    private static final int MSG_AUTO_NEXT = 120;
    /**
     * Posted two seconds after a segment ends in repeat mode (playMode 1); it replays according to
     * repeatType.
     */
    private static final int MSG_REPEAT_PAGE = 121;
    /**
     * Posted 200 ms after the collapse animation starts, so the pop-out buttons are hidden only
     * once they are back in place.
     */
    private static final int MSG_HIDE_BUTTONS = 1112;
    /**
     * Posted one second after startLoad so the reader is prepared after the first unit has been
     * opened.
     */
    private static final int MSG_START_READING = 123;
    /**
     * Pause in milliseconds between the end of one segment and the next replay or advance.
     */
    private static final int DELAY_LONG_MS = 2000;

    private int playMode;
    /**
     * Page and sentence navigation, unit switching and progress paging only act when this is 0; it
     * is restored from the first field of the saved history string.
     */
    private int lessonMode;
    /**
     * Position in units of the open unit; also the key into both parse caches.
     */
    private int unitIndex;
    /**
     * Parsed timing documents per unit index; only non-null results are stored, so a missing file
     * is looked up again next time.
     */
    private SparseArray<LyricDocument> lrcCache;
    /**
     * Key bounds per unit index; a null result is stored too, but it reads back as a miss, so the
     * file is checked again.
     */
    private SparseArray<List<Bounds>> keyCache;
    private Book book;
    private List<HashMap<String, String>> units;
    private String bookDir;
    private ImageView headLeftView;
    private TextView titleView;
    private ReaderEngine reader;
    private Button contentsButton;

    /**
     * True while the repeat buttons are fanned out; settleMenuButtons does nothing unless it is
     * set.
     */
    private boolean menuSpread;
    /**
     * Rebuilt on every spread; a button's position in this list sets how far above the repeat
     * button it sits, and the collapse uses the same list.
     */
    private List<Button> menuButtons;
    private View buttonContainer;
    private Button repeat0Button;
    private Button repeatButton;
    private Button repeat2Button;
    private Button repeat3Button;

    private Button playButton;
    private TextView annotationText;

    private ListView contentListView;
    private PopupWindow contentPopup;

    /**
     * Saved page to show when the next unit opens; -1 means none, and it is applied once and then
     * cleared.
     */
    private int pendingPage = -1;
    /**
     * Set by prevUnit so the unit it opens shows its last page, letting backward reading continue
     * across units.
     */
    private boolean fromPrevUnit;
    /**
     * 2 for repeat page, 3 for repeat lesson; passed to reader.repeatSentence on every replay.
     */
    private int repeatType;

    /**
     * Name of the unit whose mp3 is loaded in the player; set to "" to force the next loadSegment
     * to prepare the file again.
     */
    private String loadedUnitName;
    private MediaPlayer mediaPlayer;
    /**
     * Start of the current sentence in milliseconds, used as the seekTo target.
     */
    private int startPosition;
    /**
     * Length of the current sentence in milliseconds; it is the delay before MSG_SEGMENT_END and
     * must be positive for a seek to happen.
     */
    private int segmentDuration;
    private String audioPath;
    /**
     * The unit's "text" entry; used both as the title and as the base name of its .mp3, .key and
     * .lrce files.
     */
    private String unitName;

    /**
     * Drives all timed steps (segment end, next, replay, button hiding, start reading); many
     * actions clear it with removeCallbacksAndMessages(null) so a stale delayed step cannot fire
     * in a new mode.
     */
    private final Handler handler = new ActivityHandler(this);

    /** 点击课文目录 */
    private View.OnClickListener contentsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (units == null || units.size() < 1) {
                return;
            }
            if (book == null) {
                return;
            }
            showContentPopup();
        }
    };

    /**
     * Switches unit from the popup; the popup is dismissed first, picking the open unit does
     * nothing, and on a trial book ("y") only the first unit may be opened. Clearing pendingPage
     * makes the new unit start at its first page instead of a restored one.
     */
    private AdapterView.OnItemClickListener unitItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (units.size() <= position) {
                return;
            }
            if (contentPopup != null) {
                contentPopup.dismiss();
            }
            if (position == unitIndex) {
                return;
            }
            if (book.getIsTrial().equals("y")) {// 试读书
                if (position > 0) {
                    ToastUtil.show(activity, "请购买");
                    return;
                }
            }
            pendingPage = -1;
            openUnit(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while audio is being followed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Goes back one page, or to the previous unit's last page when already on the unit's first
     * page; on the first page of unit 0 it only shows a toast. Only acts when lessonMode is 0. The
     * page's sentence plays only in continuous mode; otherwise it is just shown.
     */
    public void previousSentence() {
        if (book == null) {
            return;
        }
        if (reader == null || lessonMode != 0) {
            return;
        }
        if (unitIndex <= 0 && reader.startPage >= reader.currentPage) {
            ToastUtil.show(this, "前面没有了");
            return;
        }
        if (reader.startPage >= reader.currentPage) {
            pausePlayback();
            prevUnit();
            return;
        }
        LyricLine sentence = reader.previousPage();
        if (sentence == null) {
            return;
        }
        pausePlayback();
        if (playMode == MODE_AUTO) {
            loadSegment(sentence);
        }
    }

    /**
     * Despite the name, plays the reader's current sentence rather than stepping back;
     * togglePlayback uses it so continuous mode starts where the reader is. At the last sentence
     * it moves to the next unit instead.
     */
    private void playPrevSentence() {
        if (playMode == MODE_AUTO) {
            if (reader.isLastSentence()) {
                nextUnit();
                return;
            }
            loadSegment(reader.currentSentence());
        }
    }

    /**
     * Runs from MSG_AUTO_NEXT; in continuous mode it plays the following sentence, or opens the
     * next unit after the last one.
     */
    private void playNextSentence() {
        if (playMode == MODE_AUTO) {
            if (reader.isLastSentence()) {
                nextUnit();
                return;
            }
            loadSegment(reader.nextSentence());
        }
    }

    @Override
    public void onClick(View v) {
        // Each case handles one control, and the base class onClick is always called afterwards.
        switch (v.getId()) {
            case R.id.head_left:
                // Player is paused and released before leaving so no audio continues after the
                // screen closes.
                pausePlayback();
                releaseMediaPlayer();
                onBackPressed();
                break;
            case R.id.repeatButton:
                // 点击退出或开启菜单
                if (menuSpread) {
                    settleMenuButtons();
                } else {
                    spreadMenuButtons();
                }
                break;
            case R.id.repeat0Button:
                // 关闭复读
                pausePlayback();
                // Pending messages are cleared before playMode changes; otherwise a queued replay
                // or advance would run under the new mode.
                handler.removeCallbacksAndMessages(null);
                playMode = MODE_NONE;
                repeatType = 0;
                repeatButton.setBackgroundResource(R.drawable.icon_repeat_0_button);
                playButton.setBackgroundResource(R.drawable.icon_auto_play_button);
                ToastUtil.show(activity, "已关闭复读");
                settleMenuButtons();
                break;
            case R.id.repeat2Button:
                // 复读当前页
                pausePlayback();
                handler.removeCallbacksAndMessages(null);
                playMode = 1;
                repeatType = 2;
                repeatButton.setBackgroundResource(R.drawable.icon_repeat_ab_button);
                playButton.setBackgroundResource(R.drawable.icon_auto_pause_button);
                ToastUtil.show(activity, "开始复读当前页");
                repeatCurrentPage();
                settleMenuButtons();
                break;
            case R.id.repeat3Button:
                // 循环整篇课文
                pausePlayback();
                handler.removeCallbacksAndMessages(null);
                playMode = 1;
                repeatType = 3;
                repeatButton.setBackgroundResource(R.drawable.icon_repeat_all_button);
                playButton.setBackgroundResource(R.drawable.icon_auto_pause_button);
                repeatWholeLesson();
                settleMenuButtons();
                break;
            case R.id.playButton:
                togglePlayback();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * Stops every mode if either repeat (1) or continuous (3) is active, otherwise starts
     * continuous mode; nothing happens without a reader holding at least one sentence. playMode is
     * set to MODE_AUTO before playPrevSentence because that method only plays in this mode.
     */
    private void togglePlayback() {
        if (book == null) {
            return;
        }
        if (reader == null || reader.sentenceCount <= 0) {
            return;
        }
        if (playMode == MODE_AUTO || playMode == 1) {
            pausePlayback();
            handler.removeCallbacksAndMessages(null);
            playMode = MODE_NONE;
            playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.icon_auto_play_button));
            repeatButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.icon_repeat_0_button));
            ToastUtil.show(activity, "已暂停播放");
        } else {
            playMode = MODE_AUTO;
            pausePlayback();
            handler.removeCallbacksAndMessages(null);
            playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.icon_auto_pause_button));
            ToastUtil.show(activity, "已开启连读模式");
            playPrevSentence();
        }
        settleMenuButtons();
    }

    /** 收起复读菜单按钮 */
    @RequiresApi(api = 11)
    private void settleMenuButtons() {
        if (menuButtons == null) {
            return;
        }
        if (!menuSpread) {
            return;
        }
        final int count = menuButtons.size();
        if (count <= 0) {
            return;
        }
        // Cleared before the animation starts so a repeated call does not animate again.
        menuSpread = false;
        PointF[] offsets = new PointF[count];

        int d = DensityUtil.dp2px(42);
        for (int i = 0; i < count; i++) {
            offsets[i] = new PointF();
            offsets[i].x = -15;
            offsets[i].y = -((i + 1) * d) - 15;

            ObjectAnimator ax = ObjectAnimator.ofFloat(menuButtons.get(i), "translationX", offsets[i].x, 0);
            ObjectAnimator ay = ObjectAnimator.ofFloat(menuButtons.get(i), "translationY", offsets[i].y, 0);

            AnimatorSet set = new AnimatorSet();
            set.setDuration(100);
            set.play(ax).with(ay);
            set.start();

            // One message is posted per button, so hideControlButtons runs several times; each run
            // only sets the same three buttons invisible.
            handler.sendEmptyMessageDelayed(MSG_HIDE_BUTTONS, 200);
        }
    }

    /**
     * Goes forward one page in lessonMode 0; once currentPage has reached pageCount it opens the
     * next unit instead. As with previousSentence, the page's sentence plays only in continuous
     * mode.
     */
    public void nextSentence() {
        if (book == null) {
            return;
        }
        if (lessonMode == 0) {
            if (reader == null) {
                return;
            }
            if (reader.pageCount <= reader.currentPage) {
                pausePlayback();
                nextUnit();
                return;
            }
            LyricLine sentence = reader.nextPage();
            if (sentence == null) {
                return;
            }
            pausePlayback();
            if (playMode == MODE_AUTO) {
                loadSegment(sentence);
            }
        }
    }

    /** 加载音频并设置句子起止时间点 */
    private void loadSegment(LyricLine sentence) {
        if (sentence == null) {
            return;
        }
        setAnnotationText(sentence.getText());
        segmentDuration = sentence.getDuration();
        startPosition = sentence.getStartTime();

        String unitPath = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".mp3";
        // loadedUnitName must not be null here; initData sets it to "" so the first call always
        // counts as a new unit.
        boolean needRefresh = !loadedUnitName.equals(unitName);
        if (needRefresh) {
            if (new File(unitPath).exists()) {
                loadedUnitName = unitName;
                audioPath = unitPath;
                prepareAudio();
            }
        } else {
            seekToSavedPosition();
        }
    }

    /**
     * Returns the cached key bounds for the current unit or parses
     * bookDir/SndLesson/<unitName>.key; returns null when the caches have been released or the
     * file is absent, which makes refreshReader stop.
     */
    private List<Bounds> loadKeyTable() {
        if (keyCache == null) {
            return null;
        }
        List<Bounds> keys = keyCache.get(unitIndex);
        if (keys != null) {
            return keys;
        }
        if (book != null) {
            String keyFile = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".key";
            if (new File(keyFile).exists()) {
                keys = BookXmlParser.parseButtons(keyFile);
            }
            if (keyCache != null) {
                keyCache.put(unitIndex, keys);
            }
        }
        return keys;
    }

    /**
     * Returns the cached timing document for the current unit or parses its .lrce file; null when
     * the caches are released or the file is absent.
     */
    private LyricDocument loadLrcInfo() {
        if (lrcCache == null) {
            return null;
        }
        LyricDocument lesson = lrcCache.get(unitIndex);
        if (lesson != null) {
            return lesson;
        }
        if (book != null) {
            String lrcFile = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".lrce";
            if (new File(lrcFile).exists()) {
                lesson = BookXmlParser.parseLyrics(lrcFile);
            }
            if (lesson != null && lrcCache != null) {
                lrcCache.put(unitIndex, lesson);
            }
        }
        return lesson;
    }

    /**
     * Reader callback: puts the controls back, resets the reader, and returns to lessonMode 0 with
     * no playback mode; only the play icon is reset here.
     */
    private void resetToStart() {
        showReaderControls();
        if (reader == null) {
            return;
        }
        reader.reset();
        lessonMode = 0;
        playMode = MODE_NONE;
        playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.icon_auto_play_button));
    }

    /**
     * Plays a sentence the reader reports as selected once, without changing playMode; the play
     * icon is shown because no automatic sequence is started.
     */
    private void onSegmentChosen(LyricLine sentence) {
        if (sentence != null) {
            playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.icon_auto_play_button));
            pausePlayback();
            loadSegment(sentence);
        }
    }

    /**
     * Hides only the three pop-out buttons; the repeat button itself stays visible.
     */
    private void hideControlButtons() {
        repeat0Button.setVisibility(View.INVISIBLE);
        repeat2Button.setVisibility(View.INVISIBLE);
        repeat3Button.setVisibility(View.INVISIBLE);
    }

    /**
     * Parses bookDir/xml/unit.xml once; each entry's "text" value is a unit name. If the file is
     * absent units stays null, and openUnit and the contents button do nothing.
     */
    private void loadUnitList() {
        if (units != null) {
            return;
        }
        if (book == null) {
            return;
        }
        String unitXml = bookDir + File.separator + "xml" + File.separator + "unit.xml";
        if (!new File(unitXml).exists()) {
            return;
        }
        units = BookXmlParser.parseItems(unitXml);
    }

    /**
     * Reads back the string written by saveProgress, only for books whose trial flag is "n". For
     * "0|3|5" this sets lessonMode 0, unitIndex 3 and pendingPage 5. The bar is escaped because
     * split takes a regex; a parse failure keeps the fields already set, so "0|x" leaves
     * lessonMode 0 and unitIndex unchanged.
     */
    private void restoreProgress() {
        if (book == null) {
            return;
        }
        if (!book.getIsTrial().equals("n")) {
            return;
        }
        try {
            String saved = UserStudyHistoryDao.getStudyHistory(book.getBookId());
            if (StringUtil.isNotEmpty(saved)) {
                String[] parts = saved.split("\\|");
                if (parts.length > 1) {
                    if (StringUtil.isNotEmpty(parts[0])) {
                        lessonMode = Integer.parseInt(parts[0]);
                    }
                    if (StringUtil.isNotEmpty(parts[1])) {
                        unitIndex = Integer.parseInt(parts[1]);
                    }
                }
                if (parts.length > 2) {
                    if (StringUtil.isNotEmpty(parts[2])) {
                        pendingPage = Integer.parseInt(parts[2]);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /** 播放结束回调 */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    };

    /**
     * Creates the player once with the music stream; the four listener fields are field
     * initialisers, so they are already set when initData calls this.
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setAudioAttributes(builder.build());
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnSeekCompleteListener(seekListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
    }

    /**
     * Returns the player to idle and clears loadedUnitName so the next loadSegment prepares the
     * file again. Returning false lets MediaPlayer go on to call the completion listener, which
     * does nothing here.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.e(tag, "播放错误：" + what + " " + extra);
            resetMediaPlayer();
            loadedUnitName = "";
            return false;
        }
    };

    /**
     * Runs from MSG_START_READING; reader is null when refreshReader stopped for lack of a key
     * table.
     */
    private void startReading() {
        if (reader == null) {
            return;
        }
        reader.prepare();
        if (lessonMode == 0) {
            reader.showCurrentPage();
        }
    }

    /** 加载失败 */
    public void onUnitLoadError() {
        LogUtil.e(tag, "单元加载出错");
        pausePlayback();
    }

    /** 打开指定单元 */
    public void openUnit(int index) {
        if (units == null || units.size() < 1) {
            return;
        }
        if (units.size() <= index) {
            index = 0;
        }
        HashMap<String, String> entry = units.get(index);
        if (entry == null) {
            return;
        }
        LogUtil.d(tag, index + "单元");
        if (lessonMode == 0) {
            unitIndex = index;
            unitName = entry.get("text");
            titleView.setText(unitName);
            pausePlayback();
            refreshReader();
        }
    }

    @Override
    protected void findViews() {
        headLeftView = (ImageView) findViewById(R.id.head_left);
        titleView = (TextView) findViewById(R.id.head_title);
        contentsButton = (Button) findViewById(R.id.contentsButton);
        playButton = (Button) findViewById(R.id.playButton);
        repeatButton = (Button) findViewById(R.id.repeatButton);
        repeat0Button = (Button) findViewById(R.id.repeat0Button);
        repeat2Button = (Button) findViewById(R.id.repeat2Button);
        repeat3Button = (Button) findViewById(R.id.repeat3Button);
        annotationText = (TextView) findViewById(R.id.bottomAnnotationText);
        buttonContainer = findViewById(R.id.buttonViews);
    }

    /** 定位完成后播放，句子时长后结束 */
    private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            startPlayback();
            handler.removeMessages(MSG_SEGMENT_END);
            handler.sendEmptyMessageDelayed(MSG_SEGMENT_END, segmentDuration);
        }
    };

    /**
     * Advances only on books whose trial flag is "n"; on other books playback just pauses. With
     * five units and unitIndex 4, the increment gives 5 and openUnit wraps it to unit 0, so
     * reading starts over.
     */
    private void nextUnit() {
        LogUtil.d(tag, "下一单元");
        if (units == null) {
            return;
        }
        pendingPage = -1;
        if (units.size() <= unitIndex) {
            unitIndex = 0;
            return;
        }
        pausePlayback();
        if (book.getIsTrial().equals("n")) {
            openUnit(++unitIndex);
        }
    }

    /**
     * Runs when the segment timer fires: pauses, then after DELAY_LONG_MS replays in repeat mode
     * or advances in continuous mode; with no mode, playback simply stays paused.
     */
    private void onSegmentTimeEnd() {
        LogUtil.d(tag, "时间点播放结束");
        pausePlayback();
        if (playMode == 1) {
            handler.sendEmptyMessageDelayed(MSG_REPEAT_PAGE, DELAY_LONG_MS);
        } else if (playMode == MODE_AUTO) {
            handler.sendEmptyMessageDelayed(MSG_AUTO_NEXT, DELAY_LONG_MS);
        }
    }

    /**
     * Steps back one unit and marks fromPrevUnit so the previous unit opens on its last page; if
     * unitIndex is past the list end it is reset to 0 without opening anything.
     */
    private void prevUnit() {
        if (unitIndex <= 0) {
            ToastUtil.show(this, "前面没有了");
            return;
        }
        pendingPage = -1;
        if (units != null && units.size() > unitIndex) {
            unitIndex--;
            fromPrevUnit = true;
            openUnit(unitIndex);

        } else {
            unitIndex = 0;
        }
    }

    /**
     * Loads the unit's timing and key data and passes them to the reader, which is created once
     * and then reused. Without a key table the reader is left untouched; the timing document may
     * be null. A pending page is applied only when greater than 1 and is cleared after use.
     */
    private void refreshReader() {
        LyricDocument lesson = loadLrcInfo();
        List<Bounds> keyTable = loadKeyTable();
        if (keyTable == null) {
            return;
        }
        if (reader == null) {
            reader = new ReaderEngine(this, bookDir, readerListener);
        }
        reader.setData(lesson, keyTable);
        if (pendingPage > 1) {
            reader.setPage(pendingPage);
            pendingPage = -1;
        }
        if (fromPrevUnit) {
            reader.showLastPage();
            fromPrevUnit = false;
        } else {
            reader.showFirstPage();
        }
    }

    /** 回调接口 */
    private ReaderCallback readerListener = new ReaderCallback() {
        @Override
        public void onReset() {
            resetToStart();
        }

        @Override
        public void onLoadError() {
            onUnitLoadError();
        }

        @Override
        public void onCollapseMenu() {
            settleMenuButtons();
        }

        @Override
        public void onSentenceSelected(LyricLine sentence) {
            onSegmentChosen(sentence);
        }
    };

    /**
     * Called from onDestroy; the handler queue is cleared first so no delayed step runs against
     * released objects, then the reader, player, caches, unit list and listener fields are
     * dropped.
     */
    private void releaseResources() {
        handler.removeCallbacksAndMessages(null);
        if (reader != null) {
            reader.release();
        }
        releaseMediaPlayer();
        reader = null;
        if (lrcCache != null) {
            lrcCache.clear();
        }
        lrcCache = null;
        if (keyCache != null) {
            keyCache.clear();
        }
        keyCache = null;
        if (units != null) {
            units.clear();
        }
        units = null;
        unitName = null;
        book = null;
        completionListener = null;
        errorListener = null;
        seekListener = null;
        activity = null;
        unitItemClickListener = null;
        System.gc();
    }

    /**
     * Detaches all listeners before reset and release so no late callback reaches the activity;
     * the field is nulled in every case.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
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
     * Returns the player to the idle state that setDataSource needs; any exception is only
     * printed.
     */
    private void resetMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "lessonMode|unitIndex|page" for books whose trial flag is "n", where page is the
     * reader's current page in lessonMode 0 and 0 otherwise; unit 2, page 4 gives "0|2|4". The
     * book id is also stored as the last opened book.
     */
    private void saveProgress() {
        int progress = 0;
        if (lessonMode == 0) {
            if (reader != null) {
                progress = reader.currentPage;
            }
        }
        if (book != null && book.getIsTrial().equals("n")) {
            AppPreferences.getInstance().putString("lastOpenBook", book.getBookId());
            String uid = AppPreferences.getInstance().getString("uid");
            String text = lessonMode + "|" + unitIndex + "|" + progress;
            UserStudyHistoryDao.saveStudyHistory(uid, book.getBookId(), text);
        }
    }

    @SuppressLint({"InflateParams"})
    private void showContentPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_shuxue_content, null, false);
        contentPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentPopup.setFocusable(true);
        contentPopup.setBackgroundDrawable(new ColorDrawable(0));
        contentPopup.setOutsideTouchable(true);
        contentPopup.setTouchable(true);
        contentPopup.setAnimationStyle(R.style.PopupAnimation);

        contentListView = (ListView) contentView.findViewById(R.id.contentListView);
        contentListView.setOnItemClickListener(unitItemClickListener);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);

        PageListAdapter adapter = new PageListAdapter(this, units, book.getIsTrial(), unitIndex);
        contentListView.setAdapter(adapter);
        contentPopup.setClippingEnabled(false);
        contentPopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        contentPopup.update();

        contentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1.0f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);
                contentListView = null;
                contentPopup = null;
            }
        });
    }

    /** 展开复读菜单按钮 */
    @RequiresApi(api = 11)
    private void spreadMenuButtons() {
        if (menuButtons != null) {
            menuButtons.clear();
            menuButtons = null;
        }
        menuButtons = new ArrayList<>();
        menuButtons.add(repeat0Button);
        menuButtons.add(repeat3Button);
        menuButtons.add(repeat2Button);
        repeat0Button.setVisibility(View.VISIBLE);
        repeat3Button.setVisibility(View.VISIBLE);
        repeat2Button.setVisibility(View.VISIBLE);
        menuSpread = true;
        final int count = menuButtons.size();
        PointF[] offsets = new PointF[count];
        int d = DensityUtil.dp2px(42);
        for (int i = 0; i < count; i++) {
            offsets[i] = new PointF();
            offsets[i].x = -15;
            offsets[i].y = -((i + 1) * d) - 15;

            ObjectAnimator ax = ObjectAnimator.ofFloat(menuButtons.get(i), "translationX", 0, offsets[i].x);
            ObjectAnimator ay = ObjectAnimator.ofFloat(menuButtons.get(i), "translationY", 0, offsets[i].y);

            final AnimatorSet set = new AnimatorSet();
            set.setDuration(300);
            set.play(ax).with(ay);
            set.start();
        }
    }

    /**
     * Puts the reader back in mode 0 and raises the button container above the reader's views so
     * the controls stay tappable.
     */
    private void showReaderControls() {
        if (reader == null) {
            return;
        }
        reader.setMode(0);
        buttonContainer.bringToFront();
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs from MSG_REPEAT_PAGE; the reader picks the sentence for the current repeatType, and a
     * null result ends the loop because loadSegment returns without playing.
     */
    private void replayCurrent() {
        pausePlayback();
        if (reader != null) {
            loadSegment(reader.repeatSentence(repeatType));
        }
    }

    /**
     * Starts repeat-page playback from the first sentence of the shown page; only in lessonMode 0.
     */
    private void repeatCurrentPage() {
        pausePlayback();
        if (lessonMode == 0 && reader != null) {
            LyricLine sentence = reader.firstSentenceOfPage();
            if (sentence != null) {
                loadSegment(sentence);
            }
        }
    }

    /**
     * Starts repeat-lesson playback from the lesson's first sentence; the toast shows even when
     * there is no sentence to play.
     */
    private void repeatWholeLesson() {
        pausePlayback();
        if (lessonMode == 0 && reader != null) {
            LyricLine sentence = reader.firstSentenceOfLesson();
            ToastUtil.show(activity, "开始复读整篇课文");
            if (sentence != null) {
                loadSegment(sentence);
            }
        }
    }

    /**
     * Clears the annotation when the sentence has no text, so the previous sentence's text does
     * not remain.
     */
    private void setAnnotationText(String note) {
        if (StringUtil.isNotEmpty(note)) {
            annotationText.setText(note);
        } else {
            annotationText.setText("");
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.shuxue_activity);
    }

    @Override
    protected void bindListeners() {
        headLeftView.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        repeat0Button.setOnClickListener(this);
        repeat2Button.setOnClickListener(this);
        repeat3Button.setOnClickListener(this);
        contentsButton.setOnClickListener(contentsClickListener);
    }

    /**
     * In lessonMode 0 it seeks to the sentence start and playback begins in the seek listener,
     * which also sets the end timer; in other modes it plays from the file's start with no timer.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            LogUtil.d(tag, "onPrepared");
            if (lessonMode == 0) {
                seekToSavedPosition();
            } else {
                startPlayback();
            }
        }
    };

    /** 加载音频 */
    public void prepareAudio() {
        if (!new File(audioPath).exists()) {
            return;
        }
        resetMediaPlayer();
        LogUtil.d(tag, "音频地址：" + audioPath);
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
        } catch (Exception e2) {
            e2.printStackTrace();
            loadedUnitName = "";
            ToastUtil.show(activity, "播放出错。请返回长按课本封面重新下载。");
        }
    }

    @Override
    protected void restoreBook(Bundle savedInstanceState) {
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
     * Pauses only a player that is playing, so the position is kept for the next seek; exceptions
     * are only printed.
     */
    public void pausePlayback() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    LogUtil.d(tag, "暂停播放");
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        lrcCache = new SparseArray<>();
        keyCache = new SparseArray<>();
        unitIndex = 0;
        lessonMode = 0;
        pendingPage = -1;
        playMode = MODE_NONE;
        loadedUnitName = "";
        if (book != null) {
            if (book.getIsTrial().equals("y")) {
                bookDir = PathUtil.getTrialBookDir() + File.separator + AppConfig.getBookPrefix() + book.getBookId();
            } else {
                bookDir = PathUtil.getBookDir() + File.separator + AppConfig.getBookPrefix() + book.getBookId();
            }
        }
        initMediaPlayer();
        loadUnitList();
        restoreProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pausePlayback();
                    releaseMediaPlayer();
                    onBackPressed();
                }
            }, 300);
            return false;
        }
        return false;
    }

    /**
     * Saves progress before clearing messages and modes, so the saved page is the one in view; any
     * mode is dropped and both icons reset, so returning does not resume on its own.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveProgress();
        handler.removeCallbacksAndMessages(null);
        pausePlayback();
        playMode = MODE_NONE;
        repeatButton.setBackgroundResource(R.drawable.icon_repeat_0_button);
        playButton.setBackgroundResource(R.drawable.icon_auto_play_button);
    }

    @Override
    protected void startLoad() {
        openUnit(unitIndex);
        handler.sendEmptyMessageDelayed(MSG_START_READING, 1000);
    }

    /** 移动定位音频位置 */
    public void seekToSavedPosition() {
        if (mediaPlayer == null) {
            return;
        }
        // 确保参数正常播放
        if (startPosition >= 0 && segmentDuration > 0) {
            LogUtil.d(tag, "播放课文，位置：" + startPosition + " 时长：" + segmentDuration);
            try {
                mediaPlayer.seekTo(startPosition);
            } catch (Exception e) {
                e.printStackTrace();
                resetMediaPlayer();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reapplies the immersive full-screen flags each time focus returns; the white status bar with
     * dark icons is set on every focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.white));
        StatusBarUtil.setLightMode(this, true);
        LogUtil.d(tag, "onWindowFocusChanged");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("book", book);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Starts only a player that is not already playing; on an exception the player is reset to
     * idle.
     */
    public void startPlayback() {
        try {
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            resetMediaPlayer();
        }
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep a closed activity alive;
     * messages arriving after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<ShuxueActivity> activityRef;

        ActivityHandler(ShuxueActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            if (activityRef.get() == null) {
                return;
            }
            switch (message.what) {
                case MSG_SEGMENT_END:
                    activityRef.get().onSegmentTimeEnd();
                    break;
                case MSG_AUTO_NEXT:
                    activityRef.get().playNextSentence();
                    break;
                case MSG_REPEAT_PAGE:
                    activityRef.get().replayCurrent();
                    break;
                case MSG_HIDE_BUTTONS:
                    activityRef.get().hideControlButtons();
                    break;
                case MSG_START_READING:
                    activityRef.get().startReading();
                    break;
            }
        }
    }
}
