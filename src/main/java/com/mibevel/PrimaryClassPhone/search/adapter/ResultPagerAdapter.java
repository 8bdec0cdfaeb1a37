/*
 * Pages through a fixed list of WebViews, one per question. Each time the pager creates a page, it
 * attaches that WebView and asks the result screen to load the page's content, so a page created
 * again after being destroyed loads again.
 */
package com.mibevel.PrimaryClassPhone.search.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import com.mibevel.PrimaryClassPhone.search.SearchResultActivity;

import java.util.List;

/** One page per recognised question; a page is filled by the screen when it is created. */
public class ResultPagerAdapter extends PagerAdapter {
    private final List<WebView> webViews;
    private final SearchResultActivity activity;

    public ResultPagerAdapter(List<WebView> webViews, SearchResultActivity activity) {
        this.webViews = webViews;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return webViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the WebView itself, so identity is enough to
        // match a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WebView webView = webViews.get(position);
        container.addView(webView);
        // The view is attached before loading starts.
        activity.loadQuestionPage(position);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached and stays in the list, to be attached again at the same
        // position.
        container.removeView((View) object);
    }
}
