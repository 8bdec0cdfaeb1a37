/*
 * Callbacks from EnglishPageView: the tapped hot button's line, or a page image that cannot be
 * found.
 */
package com.mibevel.PrimaryClassPhone.book.english;

import app.word.LyricLine;

/**
 * 热区按钮回调
 */
public interface OnHotButtonListener {
    void onHotButtonClick(LyricLine lyricLine);
    void onPageMissing();
}
