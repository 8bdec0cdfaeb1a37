/*
 * Lays out books two to a row for the math practice shelf. Each recycled bookshelf_item row takes
 * its left and right halves from two consecutive list entries. Covers load through the shared
 * ImageLoader with options built once in the constructor, and a book with an empty cover path
 * shows its name instead. Each cover view is tagged with its absolute list index, and the adapter
 * is also the click listener, so a tap resolves back to the book and is passed to
 * MathTestEditionActivity.openBook.
 */
package com.mibevel.PrimaryClassPhone.tool.math;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;
import app.book.Book;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.utils.StringUtils;

import java.util.List;

/**
 * One adapter row holds two books, so row positions and list indexes differ: row p covers list
 * entries 2p and 2p+1.
 */
public class BookPairAdapter extends BaseAdapter implements View.OnClickListener {
	private MathTestEditionActivity activity;
	private LayoutInflater inflater;
	private List<Book> books;
	/**
	 * getView derives each row's indexes from this value, while getCount divides by a literal 2,
	 * so the two must be changed together.
	 */
	private final int itemsPerRow = 2;
	private DisplayImageOptions displayOptions;
	private int textColor;

	
	public BookPairAdapter(MathTestEditionActivity context, List<Book> list) {
		books = list;
		inflater = LayoutInflater.from(context);
		activity = context;
		// The label color is resolved once here rather than on every bind.
		textColor = ContextCompat.getColor(activity,
				R.color.bookself_text_color_blue);
		// RGB_565 stores two bytes per pixel and drops alpha. Covers are cached in memory and
		// scaled exactly to the target view.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.cacheInMemory();
		builder.imageScaleType(ImageScaleType.EXACTLY);
		displayOptions = builder.build();
	}

	@Override
	public int getCount() {
		int size = books.size();
		// Rounds up so a trailing odd book still gets a row: 5 books give 5/2 = 2 with a
		// remainder, so 3 rows; 4 books give exactly 2.
		if (size % itemsPerRow == 0) {
			return size / 2;
		}
		return (size / 2) + 1;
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
		// A view holder is stored as the row's tag so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookshelf_item, null);
			holder = new ViewHolder();
			holder.book0Group = convertView.findViewById(R.id.book0Group);
			holder.book0ImageView = (ImageView) convertView.findViewById(R.id.book0ImageView);
			holder.book0TitleLabel = (TextView) convertView.findViewById(R.id.book0TitleLabel);
			holder.sample0Label = (TextView) convertView.findViewById(R.id.sample0Label);
			holder.downloadStatus0Label = (TextView) convertView.findViewById(R.id.downloadStatus0Label);
			holder.startDownload0Button = (Button) convertView.findViewById(R.id.startDownload0Button);
			holder.book1Group = convertView.findViewById(R.id.book1Group);
			holder.book1ImageView = (ImageView) convertView.findViewById(R.id.book1ImageView);
			holder.book1TitleLabel = (TextView) convertView.findViewById(R.id.book1TitleLabel);
			holder.sample1Label = (TextView) convertView.findViewById(R.id.sample1Label);
			holder.downloadStatus1Label = (TextView) convertView.findViewById(R.id.downloadStatus1Label);
			holder.startDownload1Button = (Button) convertView.findViewById(R.id.startDownload1Button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Sample labels and download buttons are hidden on every bind because a recycled row must
		// not keep an earlier state, and nothing here shows them.
		holder.sample0Label.setVisibility(View.GONE);
		holder.sample1Label.setVisibility(View.GONE);
		holder.startDownload0Button.setVisibility(View.GONE);
		holder.startDownload1Button.setVisibility(View.GONE);
		int size = books.size();
		// For row 2, index0 is 4 and index1 is 5. With 5 books, index1 is not below size, so book2
		// stays null and the right half is hidden.
		int index0 = position * itemsPerRow;
		int index1 = index0 + 1;
		Book book1 = null;
		Book book2 = null;
		if (index0 < size) {
			book1 = books.get(index0);
		}
		if (index1 < size) {
			book2 = books.get(index1);
		}

		// 书本1
		if (book1 != null) {
			holder.book0Group.setVisibility(View.VISIBLE);
			// onClick reads this absolute list index back, so it must be reset on every bind of a
			// recycled row.
			holder.book0ImageView.setTag(index0);
			holder.book0ImageView.setOnClickListener(this);
			
			holder.downloadStatus0Label.setTextColor(textColor);
			holder.downloadStatus0Label.setVisibility(View.VISIBLE);
			String url = book1.getCoverPicPath();
			ImageLoader.getInstance().displayImage(url, holder.book0ImageView,
					displayOptions);
			// The title is shown only when there is no cover path; otherwise the cover image
			// stands alone.
			if (StringUtils.isEmpty(book1.getCoverPicPath())) {
				holder.book0TitleLabel.setVisibility(View.VISIBLE);
				holder.book0TitleLabel.setText(book1.getBookName());
			} else {
				holder.book0TitleLabel.setVisibility(View.GONE);
			}
			holder.downloadStatus0Label.setText("点击进入");
		} else {
			// INVISIBLE rather than GONE keeps the slot's space in the layout.
			holder.book0Group.setVisibility(View.INVISIBLE);
		}

		// 书本2
		if (book2 != null) {
			holder.book1Group.setVisibility(View.VISIBLE);
			// 封面
			holder.book1ImageView.setOnClickListener(this);
			// 文本
			holder.downloadStatus1Label.setTextColor(textColor);

			holder.book1ImageView.setTag(index1);
			holder.downloadStatus1Label.setVisibility(View.VISIBLE);
			String url = book2.getCoverPicPath();
		    ImageLoader.getInstance().displayImage(url, holder.book1ImageView,
					displayOptions, null);
			if (StringUtils.isEmpty(book2.getCoverPicPath())) {
				holder.book1TitleLabel.setVisibility(View.VISIBLE);
				holder.book1TitleLabel.setText(book2.getBookName());
			} else {
				holder.book1TitleLabel.setVisibility(View.GONE);
			}
			holder.downloadStatus1Label.setText("点击进入");
		} else {
			// Keeps the empty right slot's space, so a lone last book stays in the left half.
			holder.book1Group.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}


	static class ViewHolder {
		public View book0Group;
		public ImageView book0ImageView;
		private TextView book0TitleLabel;
		private TextView sample0Label;
		private TextView downloadStatus0Label;
		private android.widget.Button startDownload0Button;
		public View book1Group;
		public ImageView book1ImageView;
		private TextView book1TitleLabel;
		private TextView sample1Label;
		private android.widget.Button startDownload1Button;
		private TextView downloadStatus1Label;
	}

	@Override
	public void onClick(View view) {
		// The Integer tag set in getView is unboxed here; it is the book's index in the full list,
		// not the row position.
		int index = (Integer) view.getTag();
		switch (view.getId()) {
		case R.id.book0ImageView:
			// Rechecks bounds because the list can change between binding the row and the tap.
			if (index < books.size()) {
				Book book = books.get(index);
			
				activity.openBook(book);
			}
			break;

		case R.id.book1ImageView:
			if (index < books.size()) {
				Book book = books.get(index);
				activity.openBook(book);
			}
			break;
		default:
			break;
		}
	}
}
