/*
 * Shows the videos of one book to VideoListActivity as rows of two preview images, using the same
 * row layout as CatelogAdapter. getView maps row n to list indexes 2n and 2n+1, loads each preview
 * from baseUrl plus the video's image key and ".jpg", and tags the image with its index. onClick
 * passes that entry and its index to the activity's playVideo, which records the index as the last
 * played position.
 */
package com.mibevel.PrimaryClassPhone.tool.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class VideoInfoAdapter extends BaseAdapter implements View.OnClickListener {
    private final LayoutInflater inflater;
    private final DisplayImageOptions imageOptions;
    private final String baseUrl;
    /**
     * Video entries from the activity's parsed list, held by reference; the indexes in view tags
     * point into it.
     */
    private final List<VideoInfo> books;
    private final VideoListActivity activity;
    private final int columns = 2;

    /**
     * The constructor is package-private; VideoListActivity.showBooks creates it with the book's
     * video folder address.
     */
    VideoInfoAdapter(String baseUrl, List<VideoInfo> books, VideoListActivity activity) {
        this.books = books;
        this.baseUrl = baseUrl;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        this.imageOptions = builder.build();
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows, so 3 videos give 3/2+1 = 2 rows.
        int size = books.size();
        if (books == null || size % columns == 0)
            return books == null ? 0 : size / columns;
        else
            return books == null ? 0 : size / columns + 1;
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
        // With 3 videos, row 1 uses indexes 2 and 3; index 3 is past the end, so only the left
        // preview shows.
        int pos0 = position * columns;
        int pos1 = pos0 + 1;
        VideoInfo book0 = (pos0 < booksSize) ? books.get(pos0) : null;
        VideoInfo book1 = (pos1 < booksSize) ? books.get(pos1) : null;

        // For rows below getCount, pos0 always falls inside the list, so the left cell has no
        // reset branch.
        if (book0 != null) {
            String imageFileName = book0.getImageKey() + ".jpg";
            // The file name comes from the image key, not the position, and no separator is added
            // after baseUrl.
            String imageFile = baseUrl + imageFileName;
            ImageLoader.getInstance().displayImage(imageFile, holder.book0Image, imageOptions);
            holder.book0Image.setTag(pos0);
            holder.book0Image.setOnClickListener(this);
        }

        if (book1 != null) {
            String imageFileName = book1.getImageKey() + ".jpg";
            String imageFile = baseUrl + imageFileName;
            ImageLoader.getInstance().displayImage(imageFile, holder.book1Image, imageOptions, null);
            holder.book1Image.setOnClickListener(this);
            holder.book1Image.setTag(pos1);
        } else {
            // Clears state left over in a recycled row (pending load, old picture, listener and
            // tag), so tapping the empty cell does nothing.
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
        // The tag holds the list index, and playVideo also stores that index for the resume
        // prompt.
        int position = (Integer) view.getTag();
        if (view.getId() == R.id.book0ImageView || view.getId() == R.id.book1ImageView) {
            // Skips indexes that are no longer in the list, for example after the activity cleared
            // it in onDestroy.
            if(position < books.size()){
                VideoInfo book = books.get(position);
                this.activity.playVideo(book, position);
            }
        }
    }

    static class ViewHolder {
        public ImageView book0Image;
        public ImageView book1Image;
    }
}
