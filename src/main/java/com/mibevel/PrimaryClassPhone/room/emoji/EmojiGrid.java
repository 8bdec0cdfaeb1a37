/*
 * Fills a grid with a fixed list of emoji built from code points, followed by one delete key. Cell
 * taps go to the listener set with setOnEmojiItemClickListener: the last cell calls onDeleteClick,
 * and any other calls onEmojiClick with its position and emoji string. With no listener set, taps
 * do nothing.
 */
package com.mibevel.PrimaryClassPhone.room.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel: a grid of emoji with a delete key last.
 */
public class EmojiGrid extends GridView {

    public interface OnEmojiClickListener {
        void onEmojiClick(int position, String content);

        void onDeleteClick();
    }

    /**
     * Code points above 0xFFFF take two chars. Character.toChars builds the surrogate pair, so
     * each item is one whole emoji string.
     */
    private static final int[] EMOJI = {0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F609, 0x1F60A, 0x1F60D,
            0x1F618, 0x1F61C, 0x1F622, 0x1F62D, 0x1F631, 0x1F621, 0x1F44D, 0x1F44F, 0x1F64F, 0x1F339, 0x2764, 0x1F389};
    private static final String DELETE = "\u232B";

    private final ArrayAdapter<String> adapter;
    private OnEmojiClickListener listener;

    public EmojiGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> items = new ArrayList<String>();
        for (int codePoint : EMOJI) {
            items.add(new String(Character.toChars(codePoint)));
        }
        // Must stay last, because the click handler treats the final position as delete.
        items.add(DELETE);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    return;
                }
                // There are 20 emoji plus delete, so the count is 21. Position 20 is delete, and
                // positions 0 to 19 pass their emoji.
                if (position == adapter.getCount() - 1) {
                    listener.onDeleteClick();
                } else {
                    listener.onEmojiClick(position, adapter.getItem(position));
                }
            }
        });
    }

    public void setOnEmojiItemClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    /** Redraws the panel as it opens. */
    public void refresh() {
        // The items never change after construction, so this only redraws them.
        adapter.notifyDataSetChanged();
    }
}
