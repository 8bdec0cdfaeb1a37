/*
 * Lays out a book list as a two-column shelf: row p shows the books at indexes 2p and 2p+1, each
 * cover loaded from the D_URL resource plus /ebook/<bookId>.jpg. Each cover and download button
 * carries its book index as its view tag. onClick and onLongClick read that tag back to find the
 * book and hand it to the HuibenActivity. A book's download tag picks its status text and whether
 * the download button shows, and a download URL of "0" hides both. Every call reads the shared
 * books list directly, so its current contents appear at the next bind.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.book.Book;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.utils.StringUtils;

import java.util.List;

public class BookShelfAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Books per row; getCount, getView and the index tags all depend on this being 2.
     */
    private final int columnCount = 2;

    private List<Book> books;

    private HuibenActivity activity;

    private LayoutInflater inflater;

    private String baseUrl;

    private DisplayImageOptions displayOptions;

    private int blueColor;
    private int greenColor;

    public BookShelfAdapter(Context context, List<Book> books, HuibenActivity activity) {
        this.books = books;
        this.activity = activity;

        inflater = LayoutInflater.from(context);
        baseUrl = context.getResources().getString(R.string.D_URL);

        blueColor = ContextCompat.getColor(context, R.color.bookself_text_color_blue);
        greenColor = ContextCompat.getColor(context, R.color.bookself_text_color_green);

        // Shared by every cover load: 16-bit RGB_565 bitmaps halve memory against ARGB_8888,
        // covers are cached in memory, and they are scaled exactly to the view.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
    }

    @Override
    public int getCount() {
        int size = this.books.size();
        // Rounds the book count up to whole rows: 4 books give 4/2 = 2 rows, 5 books give 5/2+1 =
        // 3 rows, the last with only a left book.
        if (this.books != null && size % 2 == 0) {
            return this.books != null ? size / columnCount : 0;
        } else {
            return this.books != null ? size / columnCount + 1 : 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return this.books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's two halves so a recycled row skips findViewById; it is stored as the row
     * view's tag and read back in the else branch below.
     */
    static class BookShelfHolder {
        public View leftGroup;
        public ImageView leftImage;
        public TextView leftStatus;
        public Button leftButton;
        public View rightGroup;
        public ImageView rightImage;
        public Button rightButton;
        public TextView rightStatus;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BookShelfHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.huiben_bookshelf_item, null);
            holder = new BookShelfHolder();
            holder.leftGroup = view.findViewById(R.id.book0Group);
            holder.leftImage = view.findViewById(R.id.book0ImageView);
            holder.leftStatus = view.findViewById(R.id.downloadStatus0Label);
            holder.leftButton = view.findViewById(R.id.startDownload0Button);
            holder.rightGroup = view.findViewById(R.id.book1Group);
            holder.rightImage = view.findViewById(R.id.book1ImageView);
            holder.rightStatus = view.findViewById(R.id.downloadStatus1Label);
            holder.rightButton = view.findViewById(R.id.startDownload1Button);
            view.setTag(holder);
        } else {
            holder = (BookShelfHolder) view.getTag();
        }

        // On the last row of an odd-length list, rightIndex equals count, so rightItem stays null
        // and that half is hidden below.
        int count = this.books.size();
        // For example, row 3 covers books 6 and 7.
        int leftIndex = position * columnCount;
        int rightIndex = leftIndex + 1;
        Book leftItem = null, rightItem = null;
        if (leftIndex < count) {
            leftItem = this.books.get(leftIndex);
        }
        if (rightIndex < count) {
            rightItem = this.books.get(rightIndex);
        }

        // 左侧图书
        String u;
        if (leftItem != null) {
            holder.leftGroup.setVisibility(View.VISIBLE);
            // A book with id 12 loads its cover from D_URL + "/ebook/12.jpg".
            u = baseUrl + "/ebook/" + leftItem.getBookId() + ".jpg";
            ImageLoader.getInstance().displayImage(u, holder.leftImage, displayOptions);
            // The tag must be rewritten on every bind because the view is recycled; the click
            // handlers use it as the book index.
            holder.leftImage.setTag(leftIndex);
            holder.leftImage.setOnClickListener(this);
            // A download URL of "0" hides the status and the button, and any long-click listener
            // from an earlier bind is removed here.
            if (leftItem.getDownloadUrl().equals("0")) {
                // The long-click listener is cleared as well, so books without a download can't be
                // deleted from the shelf.
                holder.leftStatus.setVisibility(View.INVISIBLE);
                holder.leftButton.setVisibility(View.INVISIBLE);
                holder.leftImage.setOnLongClickListener(null);
            } else {
                holder.leftImage.setOnLongClickListener(this);
                holder.leftStatus.setVisibility(View.VISIBLE);
                holder.leftStatus.setTextColor(blueColor);
                if (leftItem.getDownloadTag() == 1) { // 下载完毕
                    holder.leftButton.setVisibility(View.INVISIBLE);
                    // A finished book shows 已下载 only when it has a remark; otherwise the label is
                    // set to empty so text from a recycled row doesn't linger.
                    if (StringUtils.isNotEmpty(leftItem.getRemark())) {
                        holder.leftStatus.setText("已下载");
                    } else {
                        holder.leftStatus.setText("");
                    }
                } else {
                    holder.leftButton.setVisibility(View.VISIBLE);
                    // The button reports both click and long click to this adapter and carries the
                    // same index as the cover.
                    holder.leftButton.setOnClickListener(this);
                    holder.leftButton.setOnLongClickListener(this);
                    holder.leftButton.setTag(leftIndex);
                    // Tags 2 and 5 both show progress text; a unitId of 40 reads as 下载中 40 %.
                    if (leftItem.getDownloadTag() == 2 || leftItem.getDownloadTag() == 5) {
                        holder.leftStatus.setText("下载中 " + leftItem.getUnitId() + " %"); // 这里的unitId用来存放已下载的百分比
                    } else {
                        if (leftItem.getDownloadTag() == 4) { // 下载暂停
                            holder.leftStatus.setText("继续下载");
                        } else if (leftItem.getDownloadTag() == 0) { // 新书，未下载
                            holder.leftStatus.setText("点击播放");
                        } else if (leftItem.getDownloadTag() == 3) { // 等待下载
                            holder.leftStatus.setText("等待下载");
                        } else { // 其它
                            // Unknown tags fall back to the same text as a new book.
                            holder.leftStatus.setText("点击播放");
                        }
                    }
                }
            }
        } else { // 不显示
            // INVISIBLE, not GONE, keeps the half's space, so an empty slot still takes its column
            // width.
            holder.leftGroup.setVisibility(View.INVISIBLE);
        }
        // Mirrors the left half for the book at rightIndex, with the same URL, tag and status
        // rules.
        if (rightItem != null) {
            holder.rightGroup.setVisibility(View.VISIBLE);
            u = baseUrl + "/ebook/" + rightItem.getBookId() + ".jpg";
            ImageLoader.getInstance().displayImage(u, holder.rightImage, displayOptions, null);
            holder.rightImage.setOnClickListener(this);
            holder.rightImage.setTag(rightIndex);
            if (rightItem.getDownloadUrl().equals("0")) {
                holder.rightStatus.setVisibility(View.INVISIBLE);
                holder.rightButton.setVisibility(View.INVISIBLE);
                holder.rightImage.setOnLongClickListener(null);
            } else {
                holder.rightImage.setOnLongClickListener(this);
                holder.rightStatus.setVisibility(View.VISIBLE);
                holder.rightStatus.setTextColor(blueColor);
                if (rightItem.getDownloadTag() == 1) { // 下载完毕
                    holder.rightButton.setVisibility(View.INVISIBLE);
                    if (StringUtils.isNotEmpty(rightItem.getRemark())) {
                        holder.rightStatus.setText("已下载");
                    } else {
                        holder.rightStatus.setText("");
                    }
                } else {
                    holder.rightButton.setVisibility(View.VISIBLE);
                    holder.rightButton.setOnClickListener(this);
                    holder.rightButton.setOnLongClickListener(this);
                    holder.rightButton.setTag(rightIndex);
                    if (rightItem.getDownloadTag() == 2 || rightItem.getDownloadTag() == 5) {
                        holder.rightStatus.setText("下载中 " + rightItem.getUnitId() + " %");
                    } else {
                        if (rightItem.getDownloadTag() == 4) {
                            holder.rightStatus.setText("继续下载");
                        } else if (rightItem.getDownloadTag() == 0) { // 新书，未下载
                            holder.rightStatus.setText("点击播放");
                        } else if (rightItem.getDownloadTag() == 3) { // 等待下载
                            holder.rightStatus.setText("等待下载");
                        } else {
                            holder.rightStatus.setText("点击播放");
                        }
                    }
                }
            }
        } else {
            // Reached on the last row of an odd-length list and hides any book left from a
            // recycled row.
            holder.rightGroup.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        Book book;
        // Every view given this listener in getView carries an Integer index tag.
        int tag = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.book0ImageView:
                // The size check skips a tag whose index is past the end of the list as it now
                // stands, instead of throwing.
                if (tag < books.size()) {
                    book = books.get(tag);
                    this.activity.onLockedBookClick(book);
                }
                break;
            case R.id.book1ImageView:
                if (tag < books.size()) {
                    book = books.get(tag);
                    this.activity.onLockedBookClick(book);
                }
                break;
            // Button taps store the shelf index in the book through setSortIndex before handing it
            // to onBookClick, while cover taps go to onLockedBookClick.
            case R.id.startDownload0Button:
                if (tag < books.size()) {
                    book = books.get(tag);
                    book.setSortIndex(tag);
                    this.activity.onBookClick(book);
                }
                break;
            case R.id.startDownload1Button:
                if (tag < books.size()) {
                    book = books.get(tag);
                    book.setSortIndex(tag);
                    this.activity.onBookClick(book);
                }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onLongClick(View v) {
        Book book;
        int tag = (Integer) v.getTag();
        // Both columns behave alike: a long press on any cover or button opens the delete dialog
        // for the tagged book.
        switch (v.getId()) {
            case R.id.book1ImageView:
            case R.id.startDownload1Button:
                if (tag < books.size()) {
                    book = books.get(tag);
                    activity.showDeleteDialog(book);
                }
                break;
            case R.id.book0ImageView:
            case R.id.startDownload0Button:
                if (tag < books.size()) {
                    book = books.get(tag);
                    activity.showDeleteDialog(book);
                }
                break;
        }
        // Returning true consumes the long press, so Android does not deliver a click when the
        // finger lifts.
        return true;
    }
}
