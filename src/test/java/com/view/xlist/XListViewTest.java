/*
 * Drives XListView through simulated touch events and footer clicks, counting how often its
 * listener's refresh and load-more callbacks fire. Header height and the stored refresh time are
 * read from the views the list builds itself.
 */
package com.view.xlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * XListView's rules: a pull past the header's height refreshes once until stopRefresh; the footer
 * loads more once until stopLoadMore or setPullLoadEnable(true); disabled, neither runs.
 */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    /**
     * Times onRefresh and onLoadMore have been called; each test makes a new test object, so both
     * start at zero.
     */
    private int refreshes, loads;

    /**
     * Builds a two-row list with a listener that counts callbacks, then measures and lays it out
     * at 480x800 so touch events and header heights act as on screen.
     */
    private XListView newList(Activity activity, String key) {
        XListView list = new XListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        }, key);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Presses at y=100, moves halfway, then to the full distance, and lifts there; a negative
     * distance drags upward.
     */
    private static void pull(XListView list, float distance) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100 + distance / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 100 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 100 + distance, 0));
    }

    /**
     * The list's adapter includes the header and footer rows, so position 0 is the header and the
     * last position is the footer.
     */
    private static View row(XListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pullRefreshesOnceUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = newList(activity, "shelf");
        // The header row's first child is the part whose layout height grows and shrinks as the
        // list is pulled.
        View header = ((ViewGroup) row(list, 0)).getChildAt(0);
        int full = activity.getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);

        pull(list, full);                     // shows less than the header: nothing
        assertEquals(0, refreshes);
        assertEquals(0, header.getLayoutParams().height);
        // Twice the header height plus 40 px is enough to start a refresh, and on release the
        // header settles at its full height.
        pull(list, full * 2 + 40);
        assertEquals(1, refreshes);
        assertEquals(full, header.getLayoutParams().height);
        pull(list, full * 2 + 40);            // still refreshing
        assertEquals(1, refreshes);
        // Stopping collapses the header to zero and fills in the refresh time text.
        list.stopRefresh();
        assertEquals(0, header.getLayoutParams().height);
        TextView time = (TextView) header.findViewById(R.id.xlistview_header_time);
        assertNotEquals("", time.getText().toString());
        // With pull refresh off, the same long pull starts nothing.
        list.setPullRefreshEnable(false);
        pull(list, full * 2 + 40);
        assertEquals(1, refreshes);

        // The refresh time is kept under the key for the next list.
        XListView next = newList(activity, "shelf");
        TextView nextTime = (TextView) ((ViewGroup) row(next, 0)).getChildAt(0).findViewById(R.id.xlistview_header_time);
        // A new list made with the same key shows the same refresh time.
        assertEquals(time.getText().toString(), nextTime.getText().toString());
    }

    @Test
    public void footerLoadsMoreOnceUntilStoppedOrReenabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = newList(activity, "store");
        // The footer is the last adapter row, after the two data rows.
        View footer = row(list, list.getCount() - 1);
        TextView hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);

        footer.performClick();
        // A second click while loading does not call onLoadMore again.
        footer.performClick();                // already loading
        assertEquals(1, loads);
        list.stopLoadMore();
        pull(list, -200);                     // pulled up at the end
        assertEquals(2, loads);
        // Enabling load-more again lets the next click start a new load.
        list.setPullLoadEnable(true);
        footer.performClick();
        assertEquals(3, loads);

        list.setPullLoadEnable(false);
        // Turning load-more off hides the footer hint.
        assertEquals(View.GONE, hint.getVisibility());
        footer.performClick();
        assertEquals(3, loads);
        list.setFootText("全部更新完成");
        // setFootText shows the hint again even while load-more is off.
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("全部更新完成", hint.getText().toString());
    }
}
