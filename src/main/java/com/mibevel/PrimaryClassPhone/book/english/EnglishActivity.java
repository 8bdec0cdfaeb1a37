/*
 * Wires the base screen's hooks: initBundle takes the book from saved state or the intent,
 * initData derives the book directory and reads xml/unit.xml, and loadData builds the
 * EnglishPageView and opens unit 0. openUnit loads the unit's line timings (.lrce) and button
 * boxes (.key) into the page view. playLine plays one line through a single reused MediaPlayer,
 * whose seek-complete listener starts playback and posts a pause. unitIndex and unitName tie the
 * page view, the audio path and the word screen to the open unit.
 */
package com.mibevel.PrimaryClassPhone.book.english;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.english.adapter.EnglishPageAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import app.book.Book;
import app.word.Bounds;
import app.word.LyricDocument;
import app.word.LyricLine;

/**
 * English textbook point-reader, opened with the extra "book". Shows the unit's pages with a hot
 * button over each line (EnglishPageView); a tap plays that line of SndLesson/<unit>.mp3 and shows
 * its translation; previous/next sentence by button or swipe; the unit list; the unit's words
 * (EnglishWordActivity). A book not bought (free flag other than "n") opens its first unit only.
 */
public class EnglishActivity extends BaseActivity implements OnHotButtonListener {

    private Book book;
    private String bookDir;
    private List<HashMap<String, String>> unitList;
    private int unitIndex;
    private String unitName;
    private EnglishPageView pageView;
    private MediaPlayer mediaPlayer;
    /**
     * This is the length in milliseconds of the line being played, read by the seek-complete
     * listener when it posts the pause. It is set before each seek so the listener uses the
     * current line's length.
     */
    private int lineDuration;
    private PopupWindow contentPopup;
    private TextView titleText;
    private TextView bottomText;
    /** Pauses the player when the line's time is over. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.english_activity);
    }

    @Override
    protected void initBundle(Bundle savedInstanceState) {
        // After a restart the state written by onSaveInstanceState wins over the intent. With
        // neither, book stays null, initData returns early, and openUnit later reports the page as
        // missing.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            book = (Book) bundle.getSerializable("book");
        }
    }

    @Override
    protected void initView() {
        titleText = findViewById(R.id.head_title);
        bottomText = findViewById(R.id.bottomAnnotationText);
    }

    @Override
    protected void initData() {
        if (book == null) {
            return;
        }
        // Only flag "y" uses the free-book directory; any other flag, including "n", uses the
        // bought-book one.
        String root = book.getFreeFlag().equals("y") ? StorageUtils.getFreeBookDir() : StorageUtils.getBookDir();
        bookDir = root + File.separator + AppConstants.getSeparator() + book.getBookId();
        unitList = EnglishBookParser.loadItems(bookDir + File.separator + "xml" + File.separator + "unit.xml");
    }

    @Override
    protected void loadData() {
        pageView = new EnglishPageView(this, bookDir, this);
        openUnit(0);
    }

    @Override
    protected void initListener() {
        for (int id : new int[]{R.id.closeButton, R.id.moduleButton, R.id.previousButton, R.id.nextButton, R.id.wordButton}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.closeButton) {
            onBackPressed();
        } else if (id == R.id.moduleButton) {
            showUnitPopup();
        } else if (id == R.id.previousButton) {
            previousSentence();
        } else if (id == R.id.nextButton) {
            nextSentence();
        } else if (id == R.id.wordButton) {
            openWords();
        }
        super.onClick(view);
    }

    /** Hot buttons are laid out once the page image has its size. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // relayout runs every time the window regains focus, not just the first time.
        if (hasFocus && pageView != null) {
            pageView.relayout();
        }
    }

    @Override
    public void onHotButtonClick(LyricLine lyricLine) {
        playLine(lyricLine);
    }

    @Override
    public void onPageMissing() {
        GlobalToast.showMessageWithDuration(this, "加载出错。请返回长按课本封面重新下载。", 6000);
    }

    /** The next line, on to the next page and at the end of the unit to the next unit. */
    public void nextSentence() {
        // isAtEnd is checked first, so from a unit's last line the next press moves to the next
        // unit. With no line chosen yet, the page's first line plays.
        if (pageView.isAtEnd()) {
            nextUnit();
        } else {
            playLine(pageView.currentWord == null ? pageView.firstWord() : pageView.nextWord());
        }
    }

    /** The line before, back across pages and units. */
    public void previousSentence() {
        // Steps back one button on the page, then one page, then one unit. Stepping out of a unit
        // sets pendingReset before openUnit and plays no line itself.
        if (pageView.buttonIndex > 0) {
            pageView.buttonIndex--;
            playLine(pageView.refreshWord());
        } else if (pageView.currentPage > pageView.firstPage) {
            playLine(pageView.previousPage());
        } else if (unitIndex > 0) {
            pageView.pendingReset = true;
            openUnit(unitIndex - 1);
        } else {
            GlobalToast.showMessage(this, "前面没有了");
        }
    }

    private void nextUnit() {
        // Moving past a unit needs flag "n"; a book with any other flag gets the purchase prompt
        // instead.
        if (!book.getFreeFlag().equals("n")) {
            GlobalToast.showMessage(this, "请购买");
        } else {
            openUnit(unitIndex + 1);
        }
    }

    /** Loads unit index (past the last one, the first) and shows its first page. */
    private void openUnit(int index) {
        if (unitList == null || unitList.isEmpty()) {
            onPageMissing();
            return;
        }
        // An index past the last unit wraps to 0, so next from the final unit returns to the
        // first. No negative index arrives here, because previousSentence checks unitIndex > 0 and
        // list positions start at 0.
        unitIndex = index < unitList.size() ? index : 0;
        unitName = unitList.get(unitIndex).get("text");
        titleText.setText(unitName);
        pausePlayback();
        String base = bookDir + File.separator + "SndLesson" + File.separator + unitName;
        LyricDocument lines = EnglishBookParser.loadLrc(base + ".lrce");
        List<Bounds> buttons = EnglishBookParser.loadButtons(base + ".key");
        // By this point unitIndex, unitName and the title already name the new unit, while the
        // page view keeps its previous data.
        if (lines == null || buttons == null) {
            onPageMissing();
            return;
        }
        // Clearing currentWord makes the next "next" press start from the page's first line.
        pageView.currentWord = null;
        pageView.setData(lines, buttons);
        pageView.startPage();
    }

    /** Shows the line's translation and plays it: seek to its start, pause after its duration. */
    private void playLine(LyricLine line) {
        if (line == null) {
            return;
        }
        bottomText.setText(line.getTranslation());
        String audio = bookDir + File.separator + "SndLesson" + File.separator + unitName + ".mp3";
        // Without the unit's mp3, or for a line with no positive duration, only the translation is
        // shown.
        if (!new File(audio).exists() || line.getDuration() <= 0) {
            return;
        }
        // Pausing first also removes the previous line's pending pause, so that pause cannot cut
        // the new line short.
        pausePlayback();
        lineDuration = line.getDuration();
        try {
            // One player is made and reused, and reset plus setDataSource reload the file for each
            // line. Playback starts only once seekTo reaches the line's start, and the posted
            // pause stops it lineDuration ms later.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnSeekCompleteListener(mp -> {
                    mp.start();
                    handler.postDelayed(this::pausePlayback, lineDuration);
                });
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audio);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(line.getStartTime());
        } catch (Exception e) {
            e.printStackTrace();
            GlobalToast.showMessage(this, "播放出错。请返回长按课本封面重新下载。");
        }
    }

    private void pausePlayback() {
        // This removes every pending callback on the handler, which in this class only ever holds
        // the scheduled pauses.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void showUnitPopup() {
        if (unitList == null || unitList.isEmpty()) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_english_content, null, false);
        ListView listView = contentView.findViewById(R.id.contentListView);
        listView.setAdapter(new EnglishPageAdapter(this, unitList, book.getFreeFlag(), unitIndex));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            contentPopup.dismiss();
            // Choosing the open unit just closes the list; any unit except the first needs flag
            // "n".
            if (position == unitIndex) {
                return;
            }
            if (position > 0 && !book.getFreeFlag().equals("n")) {
                GlobalToast.showMessage(this, "请购买");
                return;
            }
            openUnit(position);
        });
        contentPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentPopup.setBackgroundDrawable(new ColorDrawable(0));
        contentPopup.setAnimationStyle(R.style.PopupAnimation);
        contentPopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /** The words of the open unit: lesson <volume><unit> of xml/hanzi<volume>.xml. */
    private void openWords() {
        if (unitList == null || unitList.isEmpty()) {
            return;
        }
        String unit = unitList.get(unitIndex).get("unit");
        String[] names = new File(bookDir, "xml").list((dir, name) -> name.matches("hanzi\\d+\\.xml"));
        Intent intent = new Intent(this, EnglishWordActivity.class);
        // The unit's own "unit" value gives the lesson number. Without it the 1-based position is
        // used, so the third unit gives 3.
        intent.putExtra("unitIndex", StringUtils.isNotEmpty(unit) ? Integer.parseInt(unit) : unitIndex + 1);
        intent.putExtra("bookID", book.getBookId());
        intent.putExtra("bookPath", bookDir);
        // The volume is the digits of the first xml/hanziN.xml name returned, so hanzi2.xml gives
        // 2; with no such file it is 0.
        intent.putExtra("bookVolume", names != null && names.length > 0 ? Integer.parseInt(names[0].replaceAll("\\D", "")) : 0);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the book so initBundle can restore it when the activity is recreated.
        outState.putSerializable("book", book);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending pauses are dropped before the player is released, so none of them run against a
        // released player.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (pageView != null) {
            pageView.release();
        }
    }
}
