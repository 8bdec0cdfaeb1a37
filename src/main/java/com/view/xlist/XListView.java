/*
 * Pull-to-refresh and load-more list built on ListView. onTouchEvent follows the finger: it grows
 * or shrinks the header view at the top and tallies upward travel at the bottom. On release it
 * decides between refreshing, collapsing the header and loading more. The refreshing and loading
 * flags block repeat listener calls until the caller clears them, and setHeaderHeight keeps the
 * header hint in step with the height.
 */
package com.view.xlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with a pull-to-refresh header (position 0) and a load-more footer. Pulling the
 * header past its full height and letting go refreshes; pulling up at the end of the list or
 * tapping the footer loads more. Each runs once until stopRefresh / stopLoadMore (or
 * setPullLoadEnable(true)) ends it. The time of the last refresh is kept under the listener's key.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** The shelf's name for the same listener. */
    public interface OnRefreshListener extends IXListViewListener {
    }

    /**
     * Finger travel is divided by this before it changes the header height, so a 90 px drag moves
     * the header 50 px.
     */
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * Upward travel, in raw pixels, that must be passed while the last row shows before a release
     * loads more.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    private final LinearLayout headerContent;
    private final TextView headerHint, headerTime, footerHint;
    private final int headerHeight;
    private final SharedPreferences refreshTimes;
    private IXListViewListener listener;
    private String key;
    private boolean pullRefreshEnable = true, pullLoadEnable = true, refreshing, loading;
    /**
     * A lastY of -1 means there is no baseline for the next move; pulledUp sums upward travel
     * within one gesture.
     */
    private float lastY = -1, pulledUp;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
        refreshTimes = context.getSharedPreferences("xlistview", Context.MODE_PRIVATE);
        LayoutInflater inflater = LayoutInflater.from(context);
        headerContent = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
        headerHint = (TextView) headerContent.findViewById(R.id.xlistview_header_hint);
        headerTime = (TextView) headerContent.findViewById(R.id.xlistview_header_time);
        LinearLayout header = new LinearLayout(context);
        // The inner header starts at height 0, so nothing shows until a pull; later heights are
        // set on these layout params.
        header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
        View footer = inflater.inflate(R.layout.xlistview_footer, null);
        footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
        // A tap runs the same guarded start as a pull, so it does nothing while loading or when
        // load more is off.
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener, String key) {
        this.listener = listener;
        this.key = key;
        String time = refreshTimes.getString(key, null);
        // With no time stored under the key, the time line is left empty.
        headerTime.setText(time == null ? "" : getContext().getString(R.string.xlistview_header_last_time, time));
    }

    public void setRefreshListener(OnRefreshListener listener, int key) {
        // The int key is stored as its decimal text, so it shares a saved time with the same
        // digits given as a string.
        setXListViewListener(listener, String.valueOf(key));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    /** Disabled, the footer shows only a text set afterwards; enabled, it can load again. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        loading = false;
        footerHint.setText(R.string.xlistview_footer_hint_normal);
        footerHint.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setFootText(String text) {
        footerHint.setText(text);
        footerHint.setVisibility(VISIBLE);
    }

    public void stopRefresh() {
        // Only an active refresh records a time, and only under a set key. The header collapses in
        // either case, and its hint resets because refreshing is already false.
        if (refreshing) {
            refreshing = false;
            String time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
            if (key != null) refreshTimes.edit().putString(key, time).apply();
            headerTime.setText(getContext().getString(R.string.xlistview_header_last_time, time));
        }
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a baseline, the current position becomes one, so the first move yields a dy of
        // 0.
        if (lastY == -1) lastY = ev.getRawY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulledUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int visible = headerContent.getLayoutParams().height;
                // Once the header shows, it follows the finger both ways at the top: at height 40,
                // a dy of -18 gives 40 + (-10) = 30. Returning true keeps the list from scrolling.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (dy > 0 || visible > 0)) {
                    setHeaderHeight(visible + (int) (dy / OFFSET_RATIO));
                    setSelection(0);
                    return true;
                }
                // Moving up gives a negative dy, so pulledUp grows; it only counts while the last
                // row, the footer, is visible.
                if (getLastVisiblePosition() == getCount() - 1) pulledUp -= dy;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && headerContent.getLayoutParams().height > 0) {
                    // refreshing is set before the height so that the ready hint does not
                    // overwrite the loading one.
                    if (headerContent.getLayoutParams().height > headerHeight) {
                        refreshing = true;
                        setHeaderHeight(headerHeight);
                        headerHint.setText(R.string.xlistview_header_hint_loading);
                        if (listener != null) listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (pulledUp > PULL_LOAD_MORE_DELTA) {
                    startLoadMore();
                }
                pulledUp = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        headerContent.getLayoutParams().height = Math.max(height, 0);
        headerContent.requestLayout();
        if (!refreshing) {
            headerHint.setText(height > headerHeight ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        }
    }

    private void startLoadMore() {
        // loading stays true until stopLoadMore or setPullLoadEnable clears it.
        if (!pullLoadEnable || loading) return;
        loading = true;
        footerHint.setText(R.string.xlistview_footer_hint_loading);
        if (listener != null) listener.onLoadMore();
    }
}
