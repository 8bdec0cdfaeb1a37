/*
 * Declares a listener that receives parsed LyricLine objects one at a time, plus a separate
 * completion signal.
 */
package com.mibevel.PrimaryClassPhone.book.yuwen;

import model.legacy.LyricLine;

public interface BookParseCallback {
    void onResult(LyricLine lyricLine);
    void onFinish();
}
