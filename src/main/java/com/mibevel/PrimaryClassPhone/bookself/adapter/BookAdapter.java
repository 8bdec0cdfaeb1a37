/*
 * Lays the shelf's books out two to a row. getView binds each row twice: bind fills the left slot
 * from index position*2 and the right slot from position*2+1, and hides a slot whose index is past
 * the list's end. bind stores each book's list index on the book, on its cover and on its button.
 * onClick and onLongClick read that tag back and hand the book to BookShelfFragment to open,
 * download or delete. For books read from a zip, the download state picks the status text and the
 * button label.
 */
package com.mibevel.PrimaryClassPhone.bookself.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.bookself.BookShelfFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.utils.StringUtils;

import app.book.Book;

import java.util.List;

/**
 * The shelf's books, two to a row. A cover opens its book; a book read from a zip has a download
 * button (download, pause, resume) with its progress, and a long press on its cover deletes it.
 * Each book's position is its index in the list, which the download broadcasts name.
 */
public class BookAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private final List<Book> books;
    private final BookShelfFragment fragment;
    private final LayoutInflater inflater;
    /**
     * One option set serves every cover, so decoded covers are kept in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public BookAdapter(Context context, List<Book> books, BookShelfFragment fragment) {
        this.books = books;
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Rows round up: 5 books give (5+1)/2 = 3 rows, and the third row holds only book 4. An
        // empty shelf gives 0 rows.
        return (books.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        // A row's item is its left book only.
        return books.get(position * 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row still holds the tags, listeners and texts of the books it showed
            // before, so bind sets them again for the new books.
            convertView = inflater.inflate(R.layout.bookshelf_item, null);
        }
        bind(convertView, position * 2, R.id.book0Group, R.id.book0ImageView, R.id.book0TitleLabel,
                R.id.sample0Label, R.id.downloadStatus0Label, R.id.startDownload0Button);
        bind(convertView, position * 2 + 1, R.id.book1Group, R.id.book1ImageView, R.id.book1TitleLabel,
                R.id.sample1Label, R.id.downloadStatus1Label, R.id.startDownload1Button);
        return convertView;
    }

    private void bind(View row, int index, int groupId, int coverId, int titleId, int sampleId,
                      int statusId, int buttonId) {
        View group = row.findViewById(groupId);
        if (index >= books.size()) {
            group.setVisibility(View.INVISIBLE);
            return;
        }
        group.setVisibility(View.VISIBLE);
        Book book = books.get(index);
        // The index is stored again on every bind, so after the list changes the book carries its
        // current place.
        book.setSortIndex(index);
        ImageView cover = (ImageView) row.findViewById(coverId);
        TextView title = (TextView) row.findViewById(titleId);
        TextView sample = (TextView) row.findViewById(sampleId);
        TextView status = (TextView) row.findViewById(statusId);
        Button button = (Button) row.findViewById(buttonId);
        ImageLoader.getInstance().displayImage(book.getCoverPicPath(), cover, options);
        title.setVisibility(View.VISIBLE);
        title.setText(book.getName());
        // Flag "y" marks a trial book and "f" a free one; any other flag, null included, shows the
        // book as bought.
        sample.setText("y".equals(book.getFlag()) ? "试用" : "f".equals(book.getFlag()) ? "免费" : "已购买");
        cover.setTag(index);
        cover.setOnClickListener(this);
        button.setTag(index);
        button.setOnClickListener(this);
        boolean zip = ".zip".equals(book.getFileType());
        // Passing null clears a long-press listener that a recycled cover may still hold from a
        // zip book.
        cover.setOnLongClickListener(zip ? this : null);
        // The button shows only for a zip book that is not downloaded yet; state 1 means
        // downloaded.
        button.setVisibility(zip && book.getDownloadState() != 1 ? View.VISIBLE : View.INVISIBLE);
        String read = StringUtils.isEmpty(book.getReadInfo()) ? "" : book.getReadInfo() + "学过";
        // A book that is not a zip shows what was read, so a readInfo of "Unit 2" gives "Unit
        // 2学过". With no read info it shows "点击进入".
        if (!zip || book.getDownloadState() == 1) {
            status.setText(zip ? "已下载" : StringUtils.isEmpty(read) ? "点击进入" : read);
        } else if (book.getDownloadState() == 2) {
            status.setText("下载中 " + book.getPercent() + " %");
            button.setText("暂停");
        } else if (book.getDownloadState() == 5) {
            status.setText("解压中");
        } else if (book.getDownloadState() == 3) {
            status.setText("等待下载");
            button.setText("暂停");
        } else if (book.getDownloadState() == 4) {
            status.setText("继续下载");
            button.setText("继续");
        } else {
            status.setText("点击下载");
            button.setText("下载");
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the index bind stored. The size check covers a list that has shrunk since the
        // row was bound.
        int index = (Integer) v.getTag();
        if (index < books.size()) {
            // Only the two cover ids open the book. The other views with this listener are the
            // download buttons, which call downloadBook whatever label bind gave them.
            if (v.getId() == R.id.book0ImageView || v.getId() == R.id.book1ImageView) {
                fragment.openBook(books.get(index));
            } else {
                fragment.downloadBook(books.get(index));
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int index = (Integer) v.getTag();
        if (index < books.size()) {
            fragment.confirmDeleteBook(books.get(index));
        }
        // Returning true consumes the press, so the cover's click does not also open the book.
        return true;
    }
}
