/*
 * A two-per-row grid of book covers for the cartoon catalogue. Each row's views show the books at
 * 2n and 2n+1, and each cover carries its book's list index as its tag, which onClick reads to
 * hand that book to the activity. Rows hold no cached views, so the covers are looked up again on
 * each bind.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.model.bean.Book;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/** The cartoon catalogue's cover grid, two per row (cover: baseUrl + id + ".jpg"); a tap opens the book. */
public class VideoListAdapter extends BaseAdapter implements View.OnClickListener {
    private final String baseUrl;
    private final List<Book> books;
    private final CartoonCatelogActivity activity;
    /**
     * One set of options serves every cover: 16-bit RGB_565 bitmaps, kept in the loader's memory
     * cache, scaled exactly to the view.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).build();

    public VideoListAdapter(String baseUrl, List<Book> books, CartoonCatelogActivity activity) {
        this.baseUrl = baseUrl;
        this.books = books;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Rounds the row count up: 5 books give (5 + 1) / 2 = 3 rows, and 4 give 2.
        return (books.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters.
            convertView = LayoutInflater.from(activity).inflate(R.layout.english_video_catelog_item, parent, false);
        }
        // Row 2 binds books 4 and 5; the second index may be past the list on the last row.
        bind((ImageView) convertView.findViewById(R.id.book0ImageView), position * 2);
        bind((ImageView) convertView.findViewById(R.id.book1ImageView), position * 2 + 1);
        return convertView;
    }

    /**
     * A recycled row may have had a cover hidden, so the visible branch sets VISIBLE again before
     * loading.
     */
    private void bind(ImageView image, int index) {
        if (index < books.size()) {
            image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(baseUrl + books.get(index).getId() + ".jpg", image, imageOptions);
            image.setTag(index);
            image.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's width, so a lone last cover stays
            // in the left column.
            image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the book's list index that bind set.
        activity.openBook(books.get((Integer) view.getTag()));
    }
}
