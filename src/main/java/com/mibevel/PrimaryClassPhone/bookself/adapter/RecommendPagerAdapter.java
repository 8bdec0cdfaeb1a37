/*
 * Feeds a pager with prebuilt banner views. Each page is the view at its position, filled with the
 * image of the item at the same position, and a tap calls the shelf's onRecommendClick with that
 * item. items needs at least as many entries as views, because getCount counts views alone.
 */
package com.mibevel.PrimaryClassPhone.bookself.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mibevel.PrimaryClassPhone.bookself.BookShelfFragment;
import com.mibevel.PrimaryClassPhone.model.recommend.RecommendItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The shelf's banners: one page per item, its picture in the page's view; a tap hands the item
 * to the shelf.
 */
public class RecommendPagerAdapter extends PagerAdapter {

    private final List<View> views;
    private final List<RecommendItem> items;
    private final BookShelfFragment fragment;

    public RecommendPagerAdapter(List<View> views, List<RecommendItem> items, BookShelfFragment fragment) {
        this.views = views;
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity matches a page to
        // its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        final RecommendItem item = items.get(position);
        // The view must be an ImageView. The image is requested on every instantiation, including
        // when a page comes back into view.
        ImageLoader.getInstance().displayImage(item.getImageUrl(), (ImageView) view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onRecommendClick(item);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view lets it be added back later, since a view can have only one parent.
        container.removeView((View) object);
    }
}
