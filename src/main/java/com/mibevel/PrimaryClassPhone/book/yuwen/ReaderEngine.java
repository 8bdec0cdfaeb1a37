package com.mibevel.PrimaryClassPhone.book.yuwen;

import com.mibevel.PrimaryClassPhone.book.shuxue.ReaderCallback;
import com.mibevel.PrimaryClassPhone.book.shuxue.ShuxueActivity;

import java.util.List;

import model.legacy.Bounds;
import model.legacy.LyricDocument;
import model.legacy.LyricLine;

/**
 * The hotspot page controller under the names the math reader (ShuxueActivity) uses. A swipe steps
 * that reader by sentence.
 */
public class ReaderEngine extends HotspotPageController {
    private final ShuxueActivity host;
    /** The lines of the unit's lesson; nothing plays while it is 0. */
    public int sentenceCount;

    public ReaderEngine(ShuxueActivity host, String bookDir, ReaderCallback callback) {
        super(host, bookDir, callback);
        this.host = host;
    }

    @Override
    void previousSegment() {
        host.previousSentence();
    }

    @Override
    void nextSegment() {
        host.nextSentence();
    }

    @Override
    public void setData(LyricDocument data, List<Bounds> bounds) {
        super.setData(data, bounds);
        if (data != null && bounds != null && data.getLines() != null)
            sentenceCount = data.getLines().size();
    }

    public void setPage(int page) {
        jumpToPage(page);
    }

    public void showFirstPage() {
        turnToNextPage();
    }

    public void showLastPage() {
        pendingLastPage = true;
        turnToNextPage();
    }

    /** Measures the page image once it is laid out. */
    public void prepare() {
        updateLayout();
    }

    public void showCurrentPage() {
        layoutButtons();
    }

    public void reset() {
        resetToFirstPage();
    }

    /** Pages (lesson mode 0) are the one mode this reader has. */
    public void setMode(int mode) {
    }

    public boolean isLastSentence() {
        return isAtEnd();
    }

    public LyricLine previousPage() {
        return previousPageItem();
    }

    public LyricLine nextPage() {
        return nextPageItem();
    }

    public LyricLine currentSentence() {
        return reselectCurrent();
    }

    public LyricLine nextSentence() {
        return nextItem();
    }

    /** Type 2 repeats the page, 3 the whole lesson. */
    public LyricLine repeatSentence(int type) {
        return stepItem(type);
    }

    public LyricLine firstSentenceOfPage() {
        return selectFirstItem();
    }

    public LyricLine firstSentenceOfLesson() {
        return resetToFirstPage();
    }
}
