/*
 * Feeds a list view with rows of two book covers each, for TingxieEditionActivity. getCount turns
 * the book count into a row count, and getView maps row n to list indexes 2n and 2n+1. For each
 * book, getView loads the cover from the IMAGE_URL string resource through the shared ImageLoader
 * and stores the book's index in the cover's tag. onClick reads that tag back and hands the
 * matching book to the activity's openBook. The adapter keeps the list reference it was given, so
 * changes the caller makes to that list show up on the next redraw.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.Book;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class BookGridAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The list passed in by the activity; the indexes stored in view tags point into it.
     */
    private List<Book> books;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    /**
     * Base address read from the IMAGE_URL string resource; covers are fetched from its /yuwen/
     * folder.
     */
    private String imageUrl;
    private TingxieEditionActivity activity;
    /**
     * Books per row: getCount divides by it, while getView and the row layout are written for two
     * cells.
     */
    private final int columns = 2;

    public BookGridAdapter(TingxieEditionActivity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;
        this.inflater = LayoutInflater.from(activity);
        this.imageUrl = activity.getResources().getString(R.string.IMAGE_URL);
        // Covers decode as RGB_565, stay in the memory cache and are scaled to fill the view
        // exactly; the options are built once and reused for every cell.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        this.imageOptions = builder.build();
    }

    @Override
    public int getCount() {
        // Rounds the book count up to whole rows, so 5 books give 5/2+1 = 3 rows and 4 books give
        // 2.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View _convertView;
        // The first use of a row view inflates the layout and stores its child views in a
        // ViewHolder tag; recycled rows read the holder back instead of searching the layout
        // again.
        if (convertView == null) {
            _convertView = inflater.inflate(R.layout.goods_item_bookstore, null);
            holder = new ViewHolder();
            holder.rootView = _convertView.findViewById(R.id.rootview);
            holder.book0Group = _convertView.findViewById(R.id.book0Group);
            holder.book0Image = (ImageView) _convertView.findViewById(R.id.book0ImageView);
            holder.book0Title = (TextView) _convertView.findViewById(R.id.book0TitleLabel);
            holder.sample0Label = (TextView) _convertView.findViewById(R.id.sample0Label);
            holder.bottom0Label = (TextView) _convertView.findViewById(R.id.bottom0Label);
            holder.book1Group = _convertView.findViewById(R.id.book1Group);
            holder.book1Image = (ImageView) _convertView.findViewById(R.id.book1ImageView);
            holder.book1Title = (TextView) _convertView.findViewById(R.id.book1TitleLabel);
            holder.sample1Label = (TextView) _convertView.findViewById(R.id.sample1Label);
            holder.bottom1Label = (TextView) _convertView.findViewById(R.id.bottom1Label);
            _convertView.setTag(holder);
        } else {
            _convertView = convertView;
            holder = (ViewHolder) _convertView.getTag();
        }

        // Each row shows two books side by side
        int booksSize = books.size();
        // Row n covers list indexes 2n and 2n+1, and an index past the end leaves that cell empty;
        // with 5 books, row 2 uses index 4 and has no second book.
        int pos0 = position * 2;
        int pos1 = pos0 + 1;
        Book book0 = (pos0 < booksSize) ? books.get(pos0) : null;
        Book book1 = (pos1 < booksSize) ? books.get(pos1) : null;

        if (book0 != null) {
            holder.book0Group.setVisibility(View.VISIBLE);
            // The sample and bottom labels are hidden for every book that is shown.
            holder.sample0Label.setVisibility(View.GONE);
            holder.bottom0Label.setVisibility(View.GONE);
            String imageName = book0.getBookId() + ".jpg";
            // The cover address joins the base address, "/yuwen/", the book id and ".jpg" in that
            // order.
            String imageFile = imageUrl + "/yuwen/" + imageName;
            ImageLoader.getInstance().displayImage(imageFile, holder.book0Image, imageOptions);
            // The list index goes into the tag so onClick can find the book without knowing the
            // row.
            holder.book0Image.setTag(pos0);
            holder.book0Image.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the empty cell's space in the row layout.
            holder.book0Group.setVisibility(View.INVISIBLE);
        }

        if (book1 != null) {
            holder.book1Group.setVisibility(View.VISIBLE);
            holder.sample1Label.setVisibility(View.GONE);
            holder.bottom1Label.setVisibility(View.GONE);
            String imageName = book1.getBookId() + ".jpg";
            String imageFile = imageUrl + "/yuwen/" + imageName;
            ImageLoader.getInstance().displayImage(imageFile, holder.book1Image, imageOptions, null);
            holder.book1Image.setTag(pos1);
            holder.book1Image.setOnClickListener(this);
        } else {
            holder.book1Group.setVisibility(View.INVISIBLE);
        }

        // A row with neither book hides its whole root view.
        if (book0 == null && book1 == null) {
            holder.rootView.setVisibility(View.GONE);
        }
        return _convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the list index set in getView, so both cover ids resolve to a book the same
        // way.
        int position = (Integer) view.getTag();
        Book book;
        switch (view.getId()) {
            case R.id.book0ImageView:
                book = books.get(position);
                activity.openBook(book);
                break;
            case R.id.book1ImageView:
                book = books.get(position);
                activity.openBook(book);
                break;
        }
    }

    /**
     * Child views of one row layout, looked up once for each inflated view.
     */
    static class ViewHolder {
        public View rootView;
        public View book0Group;
        public ImageView book0Image;
        public TextView book0Title;
        public TextView sample0Label;
        public TextView bottom0Label;
        public View book1Group;
        public ImageView book1Image;
        public TextView book1Title;
        public TextView sample1Label;
        public TextView bottom1Label;
    }
}
