/*
 * Lays out a two-column bookshelf in which each list row binds two consecutive books, each with a
 * cover loaded through Universal Image Loader and a download status label and button chosen from
 * the book's download tag. Every clickable cover and button gets the book's list index as its tag.
 * The shared click and long-click handlers read that tag back, look the book up and report it to
 * the owning activity: a cover tap opens it, a button tap selects it for download, and a long
 * press on a downloaded cover asks to remove it. The entry named "查找课本" gets a fixed drawable and
 * no download state.
 */
package com.mibevel.PrimaryClassPhone.listen.adapter;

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
import com.mibevel.PrimaryClassPhone.listen.ListenBookshelfActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class BookshelfAdapter extends BaseAdapter implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Books per row. getCount and getView both derive row counts and indices from it, and the row
     * layout has exactly two slots, so the value must match that layout.
     */
    private final int columnCount = 2;
    private List<Book> books;
    private ListenBookshelfActivity activity;

    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private int textColor;

    /**
     * Caches the left (suffix 0) and right (suffix 1) slot views of one row, so a recycled row
     * skips the findViewById lookups.
     */
    static class BookshelfHolder {
        public View bookGroup0;
        public ImageView coverImage0;
        TextView statusLabel0;
        Button downloadButton0;
        public View bookGroup1;
        public ImageView coverImage1;
        Button downloadButton1;
        TextView statusLabel1;
    }

    public BookshelfAdapter(List<Book> books, ListenBookshelfActivity activity) {
        this.books = books;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.textColor = ContextCompat.getColor(activity, R.color.bookself_text_color_blue);
        // One set of options is built here and shared by every cover request. RGB_565 uses two
        // bytes per pixel instead of four, covers stay in the memory cache for quick rebinding
        // while scrolling, and EXACTLY scales the decoded image to the target view's size.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
    }

    @Override
    public Book getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // each row shows two books
    @Override
    public int getCount() {
        // This is ceiling division. With 5 books, 5 / 2 = 2 with remainder 1, giving 3 rows. With
        // 4 books the result is exactly 2 rows.
        int count = books.size();
        if (count % columnCount == 0) {
            return count / columnCount;
        } else {
            return (count / columnCount) + 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookshelfHolder holder;
        View rowView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.listen_bookshelf_item, null);
            holder = new BookshelfHolder();

            holder.bookGroup0 = rowView.findViewById(R.id.book0Group);
            holder.coverImage0 = (ImageView) rowView.findViewById(R.id.book0ImageView);
            holder.statusLabel0 = (TextView) rowView.findViewById(R.id.downloadStatus0Label);
            holder.downloadButton0 = (Button) rowView.findViewById(R.id.startDownload0Button);

            holder.bookGroup1 = rowView.findViewById(R.id.book1Group);
            holder.coverImage1 = (ImageView) rowView.findViewById(R.id.book1ImageView);
            holder.statusLabel1 = (TextView) rowView.findViewById(R.id.downloadStatus1Label);
            holder.downloadButton1 = (Button) rowView.findViewById(R.id.startDownload1Button);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (BookshelfHolder) convertView.getTag();
        }

        int bookCount = books.size();
        Book book0 = null;
        Book book1 = null;
        // Row r holds books 2r and 2r+1. For row 2 of a 5-book list the indices are 4 and 5, and
        // since 5 is not below the count, book1 stays null and the right slot is hidden.
        int book0Index = position * columnCount;
        int book1Index = book0Index + 1;
        if (book0Index < bookCount) {
            book0 = books.get(book0Index);
        }
        if (book1Index < bookCount) {
            book1 = books.get(book1Index);
        }
        if (book0 != null) {
            holder.bookGroup0.setVisibility(View.VISIBLE);
            // The index stored in the tag is what onClick and onLongClick use to find the book. It
            // is reset on every bind because recycled views still hold the previous row's index.
            holder.coverImage0.setTag(book0Index);
            holder.coverImage0.setOnClickListener(this);
            // The long-click listener is cleared first so that a recycled cover that showed a
            // downloaded book does not keep its remove action. It is set again below only when
            // this book is downloaded.
            holder.coverImage0.setOnLongClickListener(null);
            // the "find textbook" entry shows a fixed image and no download state
            if (book0.getBookName().equals("查找课本")) {
                holder.statusLabel0.setVisibility(View.INVISIBLE);
                holder.downloadButton0.setVisibility(View.INVISIBLE);
                holder.coverImage0.setImageResource(R.drawable.bookshelf_img_walkman_bg);
            } else {
                ImageLoader.getInstance().displayImage(book0.getCoverPicPath(),
                        holder.coverImage0,
                        displayOptions);
                holder.statusLabel0.setTextColor(textColor);
                holder.statusLabel0.setVisibility(View.VISIBLE);
                // Tag 1 is the downloaded state, labelled "已下载". It hides the download button and
                // enables long-press removal on the cover.
                if (book0.getDownloadTag() == 1) {
                    holder.downloadButton0.setVisibility(View.INVISIBLE);
                    holder.statusLabel0.setText("已下载");
                    holder.coverImage0.setOnLongClickListener(this);
                } else {
                    holder.downloadButton0.setVisibility(View.VISIBLE);
                    holder.downloadButton0.setOnClickListener(this);
                    // The button carries the same index as the cover, so the download branch of
                    // onClick resolves the same book.
                    holder.downloadButton0.setTag(book0Index);
                    // Tags 2 and 5 show the progress label built from getUnitId followed by " %".
                    // Tag 4 shows "继续下载" and tag 3 shows "等待下载". Tag 0 and any other unlisted
                    // value fall back to "点击下载".
                    if (book0.getDownloadTag() == 2 || book0.getDownloadTag() == 5) {
                        holder.statusLabel0.setText("下载中 " + book0.getUnitId() + " %");
                    } else if (book0.getDownloadTag() == 4) {
                        holder.statusLabel0.setText("继续下载");
                    } else if (book0.getDownloadTag() == 0) {
                        holder.statusLabel0.setText("点击下载");
                    } else if (book0.getDownloadTag() == 3) {
                        holder.statusLabel0.setText("等待下载");
                    } else {
                        holder.statusLabel0.setText("点击下载");
                    }
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the slot's space. A lone last book therefore stays
            // in the left column of its row.
            holder.bookGroup0.setVisibility(View.INVISIBLE);
        }

        // The right slot follows the same rules as the left one, using index book1Index.
        if (book1 != null) {
            holder.bookGroup1.setVisibility(View.VISIBLE);
            holder.coverImage1.setOnClickListener(this);
            holder.coverImage1.setOnLongClickListener(null);
            holder.coverImage1.setTag(book1Index);

            // the "find textbook" entry shows a fixed image and no download state
            if (book1.getBookName().equals("查找课本")) {
                holder.statusLabel1.setVisibility(View.INVISIBLE);
                holder.downloadButton1.setVisibility(View.INVISIBLE);
                holder.coverImage1.setImageResource(R.drawable.bookshelf_img_walkman_bg);
            } else {

                ImageLoader.getInstance().displayImage(book1.getCoverPicPath(),
                        holder.coverImage1,
                        displayOptions, null);
                holder.statusLabel1.setVisibility(View.VISIBLE);
                holder.statusLabel1.setTextColor(textColor);
                if (book1.getDownloadTag() == 1) {
                    holder.downloadButton1.setVisibility(View.INVISIBLE);
                    holder.statusLabel1.setText("已下载");
                    holder.coverImage1.setOnLongClickListener(this);
                } else {
                    holder.downloadButton1.setVisibility(View.VISIBLE);
                    holder.downloadButton1.setOnClickListener(this);
                    holder.downloadButton1.setTag(book1Index);
                    if (book1.getDownloadTag() == 2 || book1.getDownloadTag() == 5) {
                        holder.statusLabel1.setText("下载中 " + book1.getUnitId() + " %");
                    } else if (book1.getDownloadTag() == 4) {
                        holder.statusLabel1.setText("继续下载");
                    } else if (book1.getDownloadTag() == 0) {
                        holder.statusLabel1.setText("点击下载");
                    } else if (book1.getDownloadTag() == 3) {
                        holder.statusLabel1.setText("等待下载");
                    } else {
                        holder.statusLabel1.setText("点击下载");
                    }
                }
            }
        } else {
            // This hides the right slot of the last row when the book count is odd.
            holder.bookGroup1.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }


    @Override
    public void onClick(View view) {
        // The unboxing cast depends on getView having stored an Integer index in the tag of every
        // cover and button that gets this listener.
        int tag = (Integer) view.getTag();
        int id = view.getId();
        switch (id) {
            case R.id.book0ImageView:
            case R.id.book1ImageView:
                // The bounds check ignores a tap whose stored index is no longer below the list
                // size. That can happen if the list shrank after the row was bound.
                if (tag < books.size()) {
                    Book book = books.get(tag);
                    activity.onBookClicked(book);
                }
                break;
            case R.id.startDownload0Button:
            case R.id.startDownload1Button:
                if (tag < books.size()) {
                    Book book = books.get(tag);
                    // The list index is written onto the book before it is handed to the activity,
                    // so the activity can tell which shelf position was chosen.
                    book.setSortIndex(tag);
                    activity.onBookSelected(book);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only covers of downloaded books ever have this listener, so a long press always concerns
        // a book whose tag was 1 when it was bound.
        int tag = (Integer) view.getTag();
        int id = view.getId();
        switch (id) {
            case R.id.book0ImageView:
            case R.id.book1ImageView:
                if (tag < books.size()) {
                    Book book = books.get(tag);
                    activity.confirmRemoveBook(book);
                }
                break;
        }
        // Returning true marks the long press as consumed, so no click follows.
        return true;
    }
}
