/*
 * Shows the bookshelf as rows of two covers, so row r holds the books at positions 2r and 2r+1.
 * Each cover view stores its book position in its tag. A click passes that book to the activity's
 * onBookSelected, and a long press passes it to showRemoveDialog. Covers are loaded by ImageLoader
 * from coverPicPath, except for the entry with one fixed name, which gets a built-in image. A
 * cover with no book behind it is hidden.
 */
package com.mibevel.PrimaryClassPhone.tool.fm.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.fm.FMListenBookshelfActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import app.listen.db.ListenBook;

public class FMBookshelfAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Books per row; getCount and the position math in getView depend on it.
     */
    private final int columns = 2;

    private LayoutInflater inflater;

    private List<ListenBook> books;
    private FMListenBookshelfActivity activity;
    private int textColor;
    private DisplayImageOptions imageOptions;

    static class BookshelfViewHolder {
        public ImageView leftCover;
        public ImageView rightCover;
    }

    public FMBookshelfAdapter(List<ListenBook> books, FMListenBookshelfActivity activity) {
        this.books = books;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        textColor = ContextCompat.getColor(activity, R.color.bookself_text_color_blue);

        // RGB_565 uses less memory per pixel than ARGB_8888, and memory caching keeps covers that
        // were already loaded when rows are reused.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        imageOptions = builder.build();
    }

    /**
     * Rounds up: 5 books give 2 full rows plus 1 for the last book, so 3 rows. The list must not
     * be null.
     */
    @Override
    public int getCount() {
        int size = books.size();
        if (size % columns == 0) {
            return size / columns;
        } else {
            return size / columns + 1;
        }
    }

    /**
     * The argument is used as a book position, not a row position, unlike the row count from
     * getCount.
     */
    @Override
    public ListenBook getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BookshelfViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fm_listen_bookshelf_item, null);
            viewHolder = new BookshelfViewHolder();
            viewHolder.leftCover = (ImageView) convertView.findViewById(R.id.book0ImageView);
            viewHolder.rightCover = (ImageView) convertView.findViewById(R.id.book1ImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BookshelfViewHolder) convertView.getTag();
        }

        int size = books.size();

        // Example: row 2 covers books 4 and 5. With 5 books, position 5 is out of range, so the
        // right cover is hidden.
        int leftPosition = position * columns;
        int rightPosition = leftPosition + 1;


        ListenBook leftBook = null;
        leftBook = (leftPosition < size) ? books.get(leftPosition) : null;
        ListenBook rightBook = null;
        rightBook = (rightPosition < size) ? books.get(rightPosition) : null;

        if (leftBook != null) {
            viewHolder.leftCover.setVisibility(View.VISIBLE);
            // The tag is set again on every bind, so a reused view reports the book it now shows,
            // not the one it showed before.
            viewHolder.leftCover.setTag(leftPosition);
            viewHolder.leftCover.setOnClickListener(this);
            viewHolder.leftCover.setOnLongClickListener(this);
            // This fixed name marks an entry that shows a built-in image instead of a downloaded
            // cover.
            if (leftBook.bookName.equals("查找课本")) {
                viewHolder.leftCover.setImageResource(R.drawable.bookshelf_img_fm_bg);
            } else {
                ImageLoader.getInstance().displayImage(leftBook.coverPicPath, viewHolder.leftCover, imageOptions);
            }
        } else {
            viewHolder.leftCover.setVisibility(View.INVISIBLE);
        }

        if (rightBook != null) {
            viewHolder.rightCover.setVisibility(View.VISIBLE);
            viewHolder.rightCover.setOnClickListener(this);
            viewHolder.rightCover.setOnLongClickListener(this);
            viewHolder.rightCover.setTag(rightPosition);
            if (rightBook.bookName.equals("查找课本")) {
                viewHolder.rightCover.setImageResource(R.drawable.bookshelf_img_fm_bg);
            } else {
                ImageLoader.getInstance().displayImage(rightBook.coverPicPath, viewHolder.rightCover, imageOptions, null);
            }
        } else {
            viewHolder.rightCover.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * The tag read here is the book position set in getView. The size check ignores a tag that is
     * no longer in range after the list shrinks.
     */
    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        int id = view.getId();
        if ((id == R.id.book0ImageView || id == R.id.book1ImageView) && position < books.size()) {
            ListenBook book = books.get(position);
            activity.onBookSelected(book);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        int id = view.getId();
        if ((id == R.id.book0ImageView || id == R.id.book1ImageView) && position < books.size()) {
            ListenBook book = books.get(position);
            activity.showRemoveDialog(book);
        }
        // The long press is reported as consumed, so no click follows it.
        return true;
    }
}
