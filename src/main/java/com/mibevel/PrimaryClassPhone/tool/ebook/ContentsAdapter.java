/*
 * Shows an e-book's chapters as numbered rows for a list and colours the row at currentIndex as
 * selected. Rows are built from the list and index passed in by the e-book screen.
 */
package com.mibevel.PrimaryClassPhone.tool.ebook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

/** An e-book's chapter list, "N.title" a row, the chapter at currentIndex highlighted. */
public class ContentsAdapter extends BaseAdapter {
    private final EBookActivity activity;
    private final List<Book> books;
    /**
     * The field is public and read on each getView, so a new value shows only once the list binds
     * its rows again.
     */
    public int currentIndex;

    public ContentsAdapter(EBookActivity activity, List<Book> books, int currentIndex) {
        this.activity = activity;
        this.books = books;
        this.currentIndex = currentIndex;
    }

    @Override
    public int getCount() {
        // A null chapter list shows as empty rather than failing.
        return books == null ? 0 : books.size();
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.ebook_contents_item, parent, false);
        }
        TextView title = view.findViewById(R.id.titleTextView);
        // Numbers start from 1: position 0 with title "Intro" shows "1.Intro".
        title.setText((position + 1) + "." + books.get(position).getTitle());
        // Both colours are set on every bind, because a recycled row may still carry the selected
        // colour from another position.
        title.setTextColor(ContextCompat.getColor(activity, position == currentIndex ? R.color.list_text_color_selected : R.color.list_text_color));
        return view;
    }
}
