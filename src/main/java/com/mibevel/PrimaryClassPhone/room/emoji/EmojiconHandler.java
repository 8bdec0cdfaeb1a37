package com.mibevel.PrimaryClassPhone.room.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Draws the emoji of a text at the emoji size, where the text's own size is textSize.
 */
public class EmojiconHandler {

    /** Symbols and pictographs, dingbats and the supplementary emoji planes. */
    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x2600 && codePoint <= 0x27BF) || codePoint >= 0x1F000;
    }

    /**
     * Looks at the first limit chars (all when limit is negative); a text that keeps the system's
     * emoji (useSystemDefault) is left as it is. alignment is how a picture emoji sits on the line;
     * these emoji are glyphs of the text, so they sit on its baseline.
     */
    public static void addEmojis(Context context, Spannable text, int emojiSize, int textSize, int alignment,
            int limit, boolean useSystemDefault) {
        if (useSystemDefault || emojiSize == textSize) {
            return;
        }
        for (AbsoluteSizeSpan span : text.getSpans(0, text.length(), AbsoluteSizeSpan.class)) {
            text.removeSpan(span);
        }
        int end = limit < 0 || limit > text.length() ? text.length() : limit;
        for (int i = 0; i < end; ) {
            int codePoint = Character.codePointAt(text, i);
            int next = i + Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                text.setSpan(new AbsoluteSizeSpan(emojiSize), i, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = next;
        }
    }
}
