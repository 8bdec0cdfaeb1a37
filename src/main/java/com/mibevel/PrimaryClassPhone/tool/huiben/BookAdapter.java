/*
 * Shows a list of picture books by name. Each row keeps its current position as its tag, and one
 * shared click listener reads that tag to open the matching book through
 * HuibenMomoActivity.openBook.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.model.bean.Book;

import java.util.List;

/** The 陌陌童年 list: one row a book, by name; a tap opens it through the activity. */
public class BookAdapter extends BaseAdapter implements View.OnClickListener {
    private final LayoutInflater inflater;
    private final List<Book> books;
    private final HuibenMomoActivity activity;

    public BookAdapter(Context context, List<Book> books, HuibenMomoActivity activity) {
        this.inflater = LayoutInflater.from(context);
        this.books = books;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return books.size();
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
            view = inflater.inflate(R.layout.huiben_momo_item, parent, false);
            // The listener is attached only when a row is inflated; recycled rows keep it.
            view.setOnClickListener(this);
        }
        ((TextView) view.findViewById(R.id.bookNameText)).setText(books.get(position).getName());
        // The tag is updated on every bind, so a recycled row opens the book it now shows. For
        // example, a row first bound at 2 and reused for 9 opens book 9.
        view.setTag(position);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag always holds an Integer set in getView, so the cast matches.
        activity.openBook(books.get((Integer) view.getTag()));
    }
}
