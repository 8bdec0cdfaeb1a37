/*
 * Shows a list of books as rows of two: row n draws list indices 2n and 2n+1 into a left and a
 * right slot. getCount turns the book count into a row count, and getView fills both slots of a
 * row through a cached view holder, hiding a slot whose index runs past the list. Each cover's tag
 * stores that book's absolute index, and onClick reads it back and hands the matching book to the
 * owning GoodsStoreActivity. Cover images are loaded through the shared ImageLoader with one set
 * of options built in the constructor.
 */
package com.mibevel.PrimaryClassPhone.goods.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.BookDetails;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.goods.GoodsStoreActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * Adapter for rendering bookstore grid (2 columns per row)
 * Displays book covers with titles and prices
 */
public class BookstoreAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Read on every bind and click, and the indices stored in cover tags point into it, so it
     * should not be reordered without calling notifyDataSetChanged.
     */
    private List<BookDetails> books;

    /**
     * Receives openGoodsDetail calls when a cover is tapped.
     */
    private GoodsStoreActivity activity;

    private DisplayImageOptions imageOptions;

    private final int columnCount = 2; // 每行显示的列数

    private LayoutInflater inflater;

    public BookstoreAdapter(GoodsStoreActivity activity, List<BookDetails> books) {
        this.activity = activity;
        this.books = books;
        inflater = LayoutInflater.from(activity);

        // 初始化图片加载选项
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, halving the memory of
        // each cover; cacheInMemory keeps decoded covers for reuse while scrolling, and EXACTLY
        // scales each image to the target view's size.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        imageOptions = builder.build();
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows: 5 books gives 5 % 2 = 1, so 5 / 2 + 1 = 3 rows, the last with
        // only a left book; 4 books gives 4 / 2 = 2 rows.
        int size = books.size();
        if (books == null || (size % 2 == 0 && books != null)) {
            return books != null ? size / 2 : 0;
        } else {
            return books != null ? size / 2 + 1 : 0;
        }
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
        BookstoreViewHolder viewHolder;
        if (convertView == null) {
            // Slot views are looked up once per inflated row and kept in the holder, so a recycled
            // row gets them back from its tag without another findViewById.
            convertView = inflater.inflate(R.layout.goods_item_bookstore, null);
            viewHolder = new BookstoreViewHolder();
            viewHolder.rootView = convertView.findViewById(R.id.rootview);
            viewHolder.leftGroup = convertView.findViewById(R.id.book0Group);
            viewHolder.leftCover = convertView.findViewById(R.id.book0ImageView);
            viewHolder.leftTitle = convertView.findViewById(R.id.bottom0Label);
            viewHolder.leftPrice = convertView.findViewById(R.id.sample0Label);

            viewHolder.rightGroup = convertView.findViewById(R.id.book1Group);
            viewHolder.rightCover = convertView.findViewById(R.id.book1ImageView);
            viewHolder.rightTitle = convertView.findViewById(R.id.bottom1Label);
            viewHolder.rightPrice = convertView.findViewById(R.id.sample1Label);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (BookstoreViewHolder) convertView.getTag();
        }

        int booksSize = books.size();
        // Row 3 maps to left index 6 and right index 7; with 7 books the right slot of that row
        // stays empty.
        int leftPosition = position * 2;
        int rightPosition = position * 2 + 1;

        BookDetails leftBook = null;
        if (leftPosition < booksSize) {
            leftBook = books.get(leftPosition);
        }

        BookDetails rightBook = null;
        if (rightPosition < booksSize) {
            rightBook = books.get(rightPosition);
        }

        // 加载左边的图片信息
        if (leftBook != null) {
            viewHolder.leftGroup.setVisibility(View.VISIBLE);
            // The image address is whatever getDescription() returns for the book.
            ImageLoader.getInstance().displayImage(leftBook.getDescription(),
                    viewHolder.leftCover, imageOptions);

            viewHolder.leftTitle.setText(extractBracketTitle(leftBook.getSectionName()));
            // The tag holds the absolute list index, not the row, so onClick can fetch the book
            // without redoing the row arithmetic.
            viewHolder.leftCover.setTag(leftPosition);

            viewHolder.leftCover.setOnClickListener(this);
            // Price text is getCoverUrl() followed by the yuan sign 元.
            viewHolder.leftPrice.setText(leftBook.getCoverUrl()+"元");
        } else {
            viewHolder.leftGroup.setVisibility(View.INVISIBLE);
        }

        // 加载右边的图片信息
        if (rightBook != null) {
            viewHolder.rightGroup.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(rightBook.getDescription(),
                    viewHolder.rightCover, imageOptions, null);
            viewHolder.rightTitle.setText(extractBracketTitle(rightBook.getSectionName()));
            viewHolder.rightCover.setTag(rightPosition);

            viewHolder.rightCover.setOnClickListener(this);
            viewHolder.rightPrice.setText(rightBook.getCoverUrl()+"元");
        } else {
            // INVISIBLE, unlike GONE, keeps the empty slot's space in the row.
            viewHolder.rightGroup.setVisibility(View.INVISIBLE);
        }

        if (leftBook == null && rightBook == null) {
            viewHolder.rootView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the absolute index set in getView, so both cover ids look up the same list
        // entry and open its detail page.
        int position = (Integer) v.getTag();
        int id = v.getId();
        if (id == R.id.book0ImageView) {
            BookDetails bookDetails = books.get(position);
            activity.openGoodsDetail(bookDetails);
        } else if (id == R.id.book1ImageView) {
            BookDetails bookDetails = books.get(position);
            activity.openGoodsDetail(bookDetails);
        }
    }

    /**
     * ViewHolder pattern for bookstore grid item
     */
    static class BookstoreViewHolder {
        public View rootView;

        public View leftGroup;
        public ImageView leftCover;
        public TextView leftTitle;
        public TextView leftPrice;

        public View rightGroup;
        public ImageView rightCover;
        public TextView rightTitle;
        public TextView rightPrice;
    }

    /**
     * 提取书籍标题中【...】部分（包含括号）
     *
     * @param bookTitle 书籍标题
     * @return 提取的部分，如果找不到【】则返回空字符串
     */
    private String extractBracketTitle(String bookTitle) {
        // 查找【和】的位置
        int startIndex = bookTitle.indexOf("【");
        // Takes the first 【 and the last 】, so text between repeated brackets is kept whole; for
        // example "Math【Grade 1】" gives "【Grade 1】".
        int endIndex = bookTitle.lastIndexOf("】");

        // 如果找到了【】，提取其中的内容
        if (startIndex >= 0 && endIndex >= 0) {
            // endIndex + 1 keeps the closing bracket, since substring's end index is exclusive.
            return bookTitle.substring(startIndex, endIndex + 1);
        }

        // 如果没有找到【】，返回空字符串
        return "";
    }
}
