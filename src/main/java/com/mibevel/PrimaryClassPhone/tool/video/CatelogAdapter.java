/*
 * Shows a video book catalog to VideoCatelogActivity as rows of two cover images. getView maps row
 * n to list indexes 2n and 2n+1, loads each cover from baseUrl plus the book id and ".jpg", and
 * tags the image with its index. onClick reads that index back and calls the activity's openBook.
 * The list is the one the activity parsed, held by reference, and the activity clears it in
 * onDestroy.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.book.Book;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CatelogAdapter extends BaseAdapter implements View.OnClickListener {

    private final List<Book> books;
    private final VideoCatelogActivity activity;
    private final LayoutInflater inflater;
    private final DisplayImageOptions imageOptions;
    private final String baseUrl;
    /**
     * Covers per row: getCount rounds the book count up by it, and getView multiplies the row by
     * it.
     */
    private final int columns = 2;

    public CatelogAdapter(String baseUrl, List<Book> books, VideoCatelogActivity activity) {
        this.baseUrl = baseUrl;
        this.books = books;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // The image options are built once and shared by every cell: RGB_565 decoding, memory
        // caching and exact scaling.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        this.imageOptions = builder.build();
    }

    @Override
    public int getCount() {
        int size = books.size();
        // 7 books give 7/2+1 = 4 rows, and the last row has only a left cover.
        if (size % columns == 0)
            return size / columns;
        else
            return size / columns + 1;
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.english_video_catelog_item, null);
            holder = new ViewHolder();
            holder.book0Image = (ImageView) convertView.findViewById(R.id.book0ImageView);
            holder.book1Image = (ImageView) convertView.findViewById(R.id.book1ImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int booksSize = books.size();
        // With 7 books, row 3 uses indexes 6 and 7; index 7 is past the end, so book1 is null.
        int pos0 = position * columns;
        int pos1 = pos0 + 1;
        Book book0 = (pos0 < booksSize) ? books.get(pos0) : null;
        Book book1 = (pos1 < booksSize) ? books.get(pos1) : null;

        // For any row below getCount, pos0 is within the list, so only the right cell can be empty
        // and only that cell needs a reset branch.
        if (book0 != null) {
            String imageFileName = book0.getBookId() + ".jpg";
            // No separator is added between baseUrl and the file name.
            String imageFile = baseUrl + imageFileName;
            ImageLoader.getInstance().displayImage(imageFile, holder.book0Image, imageOptions);
            holder.book0Image.setTag(pos0);
            holder.book0Image.setOnClickListener(this);
        }

        if (book1 != null) {
            String imageFileName = book1.getBookId() + ".jpg";
            String imageFile = baseUrl + imageFileName;
            ImageLoader.getInstance().displayImage(imageFile, holder.book1Image, imageOptions, null);
            holder.book1Image.setOnClickListener(this);
            holder.book1Image.setTag(pos1);
        } else {
            // A recycled row may still hold an earlier cover or a pending load. When no book fills
            // the right cell, it is cancelled, blanked, made unclickable and untagged.
            ImageLoader.getInstance().cancelDisplayTask(holder.book1Image);
            holder.book1Image.setImageDrawable(null);
            holder.book1Image.setOnClickListener(null);
            holder.book1Image.setTag(null);
        }

        return convertView;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.book0ImageView:
            case R.id.book1ImageView:
                // The bound check drops clicks whose index is no longer in the list, for example
                // after the activity has cleared it.
                if(position < books.size()){
                    Book book = books.get(position);
                    this.activity.openBook(book);
                }
                break;
        }
    }

    /**
     * The two cover images of a row layout, looked up once for each inflated view.
     */
    static class ViewHolder {
        public ImageView book0Image;
        public ImageView book1Image;
    }
}
