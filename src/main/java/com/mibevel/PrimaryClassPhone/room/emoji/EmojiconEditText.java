package com.mibevel.PrimaryClassPhone.room.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The chat input: draws its emoji as EmojiconTextView does (emoji one and a half times the text
 * size). listener, when set, hears the keys before the keyboard does.
 */
public class EmojiconEditText extends EditText {
    public OnKeyListener listener;

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (getText() != null) {
            EmojiconHandler.addEmojis(getContext(), getText(), (int) (getTextSize() * 3 / 2), (int) getTextSize(), 0, -1, false);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (listener != null && listener.onKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
