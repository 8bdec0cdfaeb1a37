/*
 * Supplies a list view with one text row per string in the given list, reusing recycled rows
 * through a holder stored in each row's tag. A null list gives zero rows, and getItem then returns
 * null instead of indexing into it.
 */
package com.mibevel.PrimaryClassPhone.listen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

public class BookContentAdapter extends BaseAdapter {

	private List<String> items;
	private LayoutInflater inflater;

	private static class ContentHolder {
		private TextView nameText;
	}

	public BookContentAdapter(Context context, List<String> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public String getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id names a slot rather than a particular
		// string and changes meaning when the list changes.
		return position;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentHolder holder = null;
		// Only a new row is inflated and searched for its text view. A recycled row already
		// carries its holder in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listen_book_content_item, null);
			holder = new ContentHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.unitNameText);
			convertView.setTag(holder);
		} else {
			holder = (ContentHolder) convertView.getTag();
		}
		if (items != null) {
			holder.nameText.setText(items.get(position));
		}
		return convertView;
	}
}
