/*
 * Feeds the room's pager from a fixed list of page views and asks the room to load each page's
 * picture as the page is made. With loop on, the count is Integer.MAX_VALUE and positions wrap by
 * modulo, so one ImageView serves many positions. shownAt records where each view was last added,
 * so a late destroy for an older position leaves it alone.
 */
package com.mibevel.PrimaryClassPhone.room.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.mibevel.PrimaryClassPhone.room.ui.RoomActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PPT's pages, one view each. A page's picture is loaded by the room when the page is made.
 * In loop mode the pages repeat without end.
 */
public class PptPageAdapter extends PagerAdapter {
    private final List<ImageView> pages;
    private final RoomActivity room;
    private final Map<ImageView, Integer> shownAt = new HashMap<>();
    private boolean loop;

    public PptPageAdapter(List<ImageView> pages, RoomActivity room) {
        this.pages = pages;
        this.room = room;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public int getCount() {
        // setLoop does not notify the pager, so a new mode shows once notifyDataSetChanged is
        // called.
        return loop ? Integer.MAX_VALUE : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 5 pages, position 12 maps to page 2.
        int page = position % pages.size();
        ImageView view = pages.get(page);
        // The view may still be attached for another position, and a view can have only one
        // parent, so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        room.loadPageImage(page);
        shownAt.put(view, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView view = (ImageView) object;
        Integer current = shownAt.get(view);
        // For example, with 3 pages, page 0 is added at position 3 and then a destroy for position
        // 0 arrives. The recorded 3 differs, so the view stays.
        if (current != null && current.intValue() != position) {
            return;
        }
        shownAt.remove(view);
        container.removeView(view);
        // Drops the bitmap. instantiateItem asks the room to load it again when the page returns.
        view.setImageBitmap(null);
    }
}
