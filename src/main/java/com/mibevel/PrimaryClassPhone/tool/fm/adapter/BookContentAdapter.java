/*
 * Lists the audio entries of one book, with each row showing the entry's audioName. A null list
 * gives zero rows. Rows are reused through a view holder stored in the view's tag.
 */
package com.mibevel.PrimaryClassPhone.tool.fm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

import app.listen.db.ListenAudio;

public class BookContentAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<ListenAudio> books;

	public BookContentAdapter(Context context, List<ListenAudio> books) {
		this.books = books;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns 0 when the list is null, so the list view shows nothing instead of failing.
	 */
	@Override
	public int getCount() {
		if (books != null) {
			return books.size();
		}
		return 0;
	}

	@Override
	public ListenAudio getItem(int position) {
		if (books != null) {
			return books.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The first time a row view is used, it is inflated and its text view is cached in a tag.
	 * Later binds read it back from the tag. A null entry leaves whatever text the reused row
	 * already shows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookContentViewHolder bookcontentView;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listen_book_content_item, null);
			bookcontentView = new BookContentViewHolder();
			bookcontentView.titleView = (TextView) convertView.findViewById(R.id.unitNameText);
			convertView.setTag(bookcontentView);
		} else {
			bookcontentView = (BookContentViewHolder) convertView.getTag();
		}
		if (books != null) {
			ListenAudio book = books.get(position);
			if (book != null) {
				bookcontentView.titleView.setText(book.audioName);
			}
		}
		return convertView;
	}

	private static class BookContentViewHolder {
        private TextView titleView;
	}
}
