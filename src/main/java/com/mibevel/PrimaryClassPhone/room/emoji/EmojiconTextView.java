/*
 * TextView that turns emoji in its text into image spans by handing each non-empty text to
 * EmojiconHandler.addEmojis with this view's emoji size, text size, alignment, limit and
 * system-default flag. The constructors read those settings from the Emojicon styleable and then
 * re-set the current text so they take effect.
 */
package com.mibevel.PrimaryClassPhone.room.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

/**
 * 名称：EmojiconTextView.java
 * 描述：显示表情符号的TextView，继承自TextView
 */
public class EmojiconTextView extends TextView {
    private int textSize;
    private int emojiSize;
    private int emojiAlignment = 0;
    /**
     * Any setText call made from the TextView constructor runs before these initializers, seeing 0
     * and false rather than -1 and the assigned values.
     */
    private int emojiLimit = -1;
    private boolean useSystemDefault = false;

    public EmojiconTextView(Context context) {
        super(context);
        initAttributes(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Cast truncates the pixel size, e.g. 15.75 becomes 15.
        textSize = (int) getTextSize();
        if (attrs == null) {
            emojiSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Emojicon);
            // Indices 0 to 3 of the styleable are read with defaults: emoji size falls back to
            // text size, alignment 0, limit -1, system default false.
            emojiSize = (int) a.getDimension(0, getTextSize());
            emojiAlignment = a.getInteger(1, 0);
            emojiLimit = a.getInteger(2, -1);
            useSystemDefault = a.getBoolean(3, false);
            a.recycle();
        }

        // Re-runs the spanning now that the fields hold their real values, replacing any text set
        // during construction with the wrong settings.
        setText(getText());

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text passes straight to TextView unchanged.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            EmojiconHandler.addEmojis(getContext(), builder, emojiSize, textSize,
                    emojiAlignment, emojiLimit, useSystemDefault);
            text = builder;
        }
        super.setText(text, type);
    }

    public void setEmojiconSize(int pixels) {
        // Going through super.setText with one argument still reaches the overriding setText, so
        // spans are rebuilt at the new size.
        emojiSize = pixels;
        // 强制text变化，立即重新绘制
        super.setText(getText());
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // Only stores the flag; the current text keeps its spans until text is set again.
        this.useSystemDefault = useSystemDefault;
    }
}
