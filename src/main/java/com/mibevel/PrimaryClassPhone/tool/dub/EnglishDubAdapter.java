/*
 * Shows a list of books as a two-column shelf in a ListView, with up to two covers and titles per
 * row. getCount converts the book count into rows. getView fills row p with books 2p and 2p+1
 * through a ViewHolder on a recycled bookshelf_item view and tags each cover with its book index.
 * onClick turns a tapped cover back into a book and passes it to the activity's openBook. The book
 * list is kept by reference, so the adapter reflects whatever the activity does to that list.
 */
package com.mibevel.PrimaryClassPhone.tool.dub;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.Book;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.utils.StringUtils;

import java.util.List;

/**
 *
 * Description: 课本配音适配器
 */
public class EnglishDubAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * 列数
     */
    private final int columnCount = 2;
    private List<Book> books;//数据
    private LayoutInflater inflater;//用来将配置好的图书布局实例化
    /** 用来装配Book数据的 */
    static class ViewHolder{
        /**
         * Suffix 0 marks the left book's widgets and suffix 1 the right book's; all are looked up
         * once when the row view is inflated.
         */
        public View group0;
        public ImageView cover0;
        private TextView title0;
        private TextView sample0;
        private TextView status0;
        private Button download0;
        public View group1;
        public ImageView cover1;
        private TextView title1;
        private TextView sample1;
        private Button download1;
        private TextView status1;
    }
    /**
     * Target for openBook when a cover is tapped.
     */
    private EnglishDubEditionActivity activity;
    private DisplayImageOptions imageOptions; // 加载图片的配置
    public EnglishDubAdapter(EnglishDubEditionActivity activity, List<Book> books) {
        this.books = books;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // RGB_565 drops alpha and stores two bytes per pixel, halving cover bitmap memory compared
        // with ARGB_8888; covers are also cached in memory.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        imageOptions = builder.build();
    }
    @Override
    public int getCount() {
        // Number of rows, rounded up: 7 books give 7 / 2 = 3 rows plus 1 for the leftover book, so
        // 4 rows; 6 books give exactly 3.
        int size = books.size();
        if (size % columnCount == 0) {
            return (size / columnCount);
        }
        return (size / columnCount) + 1;
    }

    @Override
    public Object getItem(int position) {
        // Uses the position directly as a book index, unlike the row mapping in getView.
        return (books.get(position));
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookshelf_item, null);
            holder = new ViewHolder();
            holder.group0 = convertView.findViewById(R.id.book0Group);
            holder.cover0 = (ImageView) convertView
                    .findViewById(R.id.book0ImageView);
            holder.title0 = (TextView) convertView
                    .findViewById(R.id.book0TitleLabel);
            holder.sample0 = (TextView) convertView
                    .findViewById(R.id.sample0Label);
            holder.status0 = (TextView) convertView
                    .findViewById(R.id.downloadStatus0Label);
            holder.download0 = (Button) convertView
                    .findViewById(R.id.startDownload0Button);

            holder.group1 = convertView.findViewById(R.id.book1Group);
            holder.cover1 = (ImageView) convertView
                    .findViewById(R.id.book1ImageView);
            holder.title1 = (TextView) convertView
                    .findViewById(R.id.book1TitleLabel);
            holder.sample1 = (TextView) convertView
                    .findViewById(R.id.sample1Label);
            holder.status1 = (TextView) convertView
                    .findViewById(R.id.downloadStatus1Label);
            holder.download1 = (Button) convertView
                    .findViewById(R.id.startDownload1Button);
            // Keeping the holder as the view's tag lets recycled rows skip all the findViewById
            // calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All optional widgets, titles included, are hidden at the start of every bind so a
        // recycled row starts from a known state.
        holder.sample0.setVisibility(View.GONE);
        holder.sample1.setVisibility(View.GONE);
        holder.status0.setVisibility(View.GONE);
        holder.status1.setVisibility(View.GONE);
        holder.download0.setVisibility(View.GONE);
        holder.download1.setVisibility(View.GONE);
        holder.title0.setVisibility(View.GONE);
        holder.title1.setVisibility(View.GONE);
        int size = books.size();
        // Row 3, for example, maps to books 6 and 7; with 7 books, index 7 is past the end and
        // book1 stays null.
        int item0Index = position * columnCount;
        int item1Index = item0Index + 1;
        Book book0 = null;
        Book book1 = null;
        if (item0Index < size) {
            book0 = books.get(item0Index);
        }
        if (item1Index < size) {
            book1 = books.get(item1Index);
        }
        // set item0 if any
        if (book0 != null) {
            holder.group0.setVisibility(View.VISIBLE);
            // The cover stores the absolute book index that onClick reads back.
            holder.cover0.setTag(item0Index);
            holder.cover0.setOnClickListener(this);
            // The shared ImageLoader fetches the cover asynchronously using the options built in
            // the constructor.
            ImageLoader.getInstance().displayImage(book0.getCoverPicPath(),holder.cover0, imageOptions);

            // The title was hidden above, so it only reappears when the cover path is not blank.
            if (StringUtils.isNotBlank(book0.getCoverPicPath())) {
                holder.title0.setVisibility(View.VISIBLE);
                holder.title0.setText(book0.getBookName());
            }
        } else {
            holder.group0.setVisibility(View.INVISIBLE);
        }
        // set item1 if any
        if (book1 != null) {
            holder.group1.setVisibility(View.VISIBLE);
            holder.cover1.setOnClickListener(this);
            holder.cover1.setTag(item1Index);
            ImageLoader.getInstance().displayImage(book1.getCoverPicPath(), holder.cover1, imageOptions, null);

            if (StringUtils.isNotBlank(book1.getCoverPicPath())) {
                holder.title1.setVisibility(View.VISIBLE);
                holder.title1.setText(book1.getBookName());
            }

        } else {
            // INVISIBLE keeps the empty right slot taking up its space in the final row of an
            // odd-sized list.
            holder.group1.setVisibility(View.INVISIBLE);
        }
        return (convertView);
    }

    @Override
    public void onClick(View v) {
        // The tag is the absolute book index from getView. Both cover ids fall into one branch,
        // and the size check handles a list that shrank after the row was bound.
        int index = (Integer) v.getTag();
        switch (v.getId()) {
            // book0
            case R.id.book0ImageView:
                // book1
            case R.id.book1ImageView:
                if (index < books.size()) {
                    Book book = books.get(index);
                    activity.openBook(book); // 打开书本
                }
                break;
            default:
                break;
        }
    }
}
