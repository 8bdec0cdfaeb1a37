package com.mibevel.PrimaryClassPhone.book.shuxue;

import com.mibevel.PrimaryClassPhone.book.yuwen.BookParseCallback;

import model.legacy.LyricLine;

/**
 * The math reader's page callback: BookParseCallback under its names. A tapped hotspot's line is
 * the selected sentence; missing pages are a load error.
 */
public interface ReaderCallback extends BookParseCallback {
    void onReset();

    void onLoadError();

    void onCollapseMenu();

    void onSentenceSelected(LyricLine sentence);

    @Override
    default void onResult(LyricLine lyricLine) {
        onSentenceSelected(lyricLine);
    }

    @Override
    default void onFinish() {
        onLoadError();
    }
}
