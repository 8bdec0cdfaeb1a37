/*
 * Shows catalogue books two per row and opens a book through HuibenCatelogActivity.openBook when
 * its cover is tapped. Each cover is loaded from the D_URL resource plus /ebook/<bookId>.png. Row
 * p covers book indexes 2p and 2p+1, and each cover's view tag holds its book index, which onClick
 * reads back. Rows are recycled through a CatalogHolder kept as the row view's tag.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.book.Book;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CatalogAdapter extends BaseAdapter implements View.OnClickListener {
	private final int columnCount = 2;
	private String baseUrl;
	private LayoutInflater inflater;
	private HuibenCatelogActivity activity;
	private List<Book> books;
	private DisplayImageOptions displayOptions;

	/**
	 * Holds the two cover views of a row so recycling skips findViewById.
	 */
	static class CatalogHolder {
		public ImageView leftImage;
		public ImageView rightImage;
	}

	public CatalogAdapter(Context context, List<Book> books,
			HuibenCatelogActivity activity) {
		this.books = books;
		this.activity = activity;

		inflater = LayoutInflater.from(context);
		baseUrl = context.getResources().getString(R.string.D_URL);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.cacheInMemory();
		builder.imageScaleType(ImageScaleType.EXACTLY);
		displayOptions = builder.build();
	}

	@Override
	public int getCount() {
		int count = this.books.size();

		// Rounds up to whole rows: 3 books give 3/2+1 = 2 rows, the second with only a left cover.
		if (this.books != null && count % 2 == 0) {
			return this.books != null ? count / columnCount : 0;
		} else {
			return this.books != null ? count / columnCount + 1 : 0;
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

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		CatalogHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.huiben_catelog_item, null);
			holder = new CatalogHolder();
			holder.leftImage = view
					.findViewById(R.id.book0ImageView);
			holder.rightImage = view
					.findViewById(R.id.book1ImageView);
			view.setTag(holder);
		} else {
			holder = (CatalogHolder) view.getTag();
		}
		// Books per row are fixed by columnCount, so for row 2 leftIndex is 4 and rightIndex is 5.
		int count = this.books.size();
		int leftIndex = position * columnCount;
		int rightIndex = leftIndex + 1;
		String u;
		Book leftItem = null, rightItem = null;

		if (leftIndex < count) {
			leftItem = this.books.get(leftIndex);
		}
		if (rightIndex < count) {
			rightItem = this.books.get(rightIndex);
		}

		// For every row getCount reports, leftIndex = 2p stays below count, so a left book is
		// always present there.
		if (leftItem != null) {
			// A book with id 7 loads D_URL + "/ebook/7.png".
			u = baseUrl + "/ebook/" + leftItem.getBookId() + ".png";
			ImageLoader.getInstance().displayImage(u, holder.leftImage, displayOptions);
			holder.leftImage.setTag(leftIndex);
			holder.leftImage.setOnClickListener(this);
		}
		if (rightItem != null) {
			// Shown again because a recycled row may have had its right cover hidden.
			holder.rightImage.setVisibility(View.VISIBLE);
			u = baseUrl + "/ebook/" + rightItem.getBookId() + ".png";
			ImageLoader.getInstance().displayImage(u, holder.rightImage, displayOptions, null);
			holder.rightImage.setOnClickListener(this);
			holder.rightImage.setTag(rightIndex);
		} else {
			// A recycled row must not keep the old cover, whose tag would open that old book.
			holder.rightImage.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View view) {
		Book book;
		// The tag is the book index set in getView; the size check skips an index that no longer
		// fits the list.
		int tag = (Integer) view.getTag();
		switch (view.getId()) {
		case R.id.book0ImageView:
			if (tag < books.size()) {
				book = books.get(tag);
				this.activity.openBook(book);
			}
			break;
		case R.id.book1ImageView:
			if (tag < books.size()) {
				book = books.get(tag);
				this.activity.openBook(book);
			}
			break;
		default:
			break;
		}
	}
}
