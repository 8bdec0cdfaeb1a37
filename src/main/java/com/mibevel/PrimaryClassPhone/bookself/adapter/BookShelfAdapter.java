/*
 * Lays out a flat list of books as a two-column shelf. Each list row holds two book slots, so
 * getCount returns rows and getView maps row index to book positions index*2 and index*2+1. Each
 * cover and download button carries its book's flat position as a view tag, which onClick and
 * onLongClick read back to fetch the book and pass it to the owning BookShelfActivity. The list
 * reference is kept rather than copied, so changes to the caller's list appear on the next bind.
 */
package com.mibevel.PrimaryClassPhone.bookself.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.bookself.BookShelfActivity;
import app.book.Book;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.utils.StringUtils;

import java.util.List;

public class BookShelfAdapter extends BaseAdapter implements OnClickListener, OnLongClickListener {
	/**
	 * Books per row; getCount and getView both divide or multiply positions by it. The layout has
	 * exactly two slots, so changing this value alone adds no slots.
	 */
	private final int columns = 2;
	private BookShelfActivity activity;
	private List<Book> books;
	private LayoutInflater inflater;
	private int textColor;
	/**
	 * Built once in the constructor and reused for every cover, so all slots load with the same
	 * settings.
	 */
	private DisplayImageOptions displayOptions;

	public BookShelfAdapter(Context context, List<Book> books,
							BookShelfActivity activity) {
		this.books = books;
		this.activity = activity;
		inflater = LayoutInflater.from(context);
		textColor=ContextCompat.getColor(activity, R.color.bookself_text_color_blue);
		DisplayImageOptions.Builder b=new DisplayImageOptions.Builder();
		// RGB_565 stores two bytes per pixel instead of four for ARGB_8888, which halves cover
		// bitmap memory at the cost of alpha.
		b.bitmapConfig(Bitmap.Config.RGB_565);
		b.r();
		b.imageScaleType(ImageScaleType.EXACTLY);
		displayOptions =b.p();

	}


	@Override
	public int getCount() {
		// Rounds up: 5 books give 5 % 2 = 1, so 5 / 2 + 1 = 3 rows, with the last row's right slot
		// empty; 4 books give exactly 2 rows.
		int count = books.size();
		if (books != null && (count % columns) == 0) {
			return books != null ? count / columns : 0;
		} else {
			return books != null ? (count / columns) + 1 : 0;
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
	public View getView(int index, View convertView, ViewGroup parent) {
		// The holder is created once per inflated row and stored as the row's tag, so recycled
		// rows skip the twelve findViewById lookups.
		BookViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookshelf_item, null);
			holder = new BookViewHolder();

			holder.group0 = convertView.findViewById(R.id.book0Group);
			holder.cover0 = (ImageView) convertView
					.findViewById(R.id.book0ImageView);
			holder.title0 = (TextView) convertView
					.findViewById(R.id.book0TitleLabel);
			holder.sample0 = (TextView) convertView
					.findViewById(R.id.sample0Label);
			holder.status0 = (TextView) convertView
					.findViewById(R.id.downloadStatus0Label);
			holder.download0 = (Button) convertView
					.findViewById(R.id.startDownload0Button);
			holder.group1 = convertView.findViewById(R.id.book1Group);
			holder.cover1 = (ImageView) convertView
					.findViewById(R.id.book1ImageView);
			holder.title1 = (TextView) convertView
					.findViewById(R.id.book1TitleLabel);
			holder.sample1 = (TextView) convertView
					.findViewById(R.id.sample1Label);
			holder.status1 = (TextView) convertView
					.findViewById(R.id.downloadStatus1Label);
			holder.download1 = (Button) convertView
					.findViewById(R.id.startDownload1Button);
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
		}

		Book book0;
		Book book1;
		int size = books.size();
		// Row 2 covers books 4 and 5. A position at or past the list size leaves that slot null
		// and hides its group, which happens to the right slot of the last row when the count is
		// odd.
		int index0 = index * columns;
		int index1 = index0 + 1;

		if (index0 < size) {
			book0 = books.get(index0);
		} else {
			book0 = null;
		}
		if (index1 < size) {
			book1 = books.get(index1);
		} else {
			book1 = null;
		}
		if (book0 != null) {
			holder.group0.setVisibility(View.VISIBLE);
			// Reset on every bind because a recycled row still carries the previous row's
			// position.
			holder.cover0.setTag(index0);
			holder.cover0.setOnClickListener(this);
			// Long press is cleared here and re-enabled below only for downloadable books, so a
			// recycled row never keeps a handler from an earlier book.
			holder.cover0.setOnLongClickListener(null);
			holder.sample0.setTextColor(textColor);
			holder.status0.setTextColor(textColor);
			// An ad slot hides every label and the button and shows a fixed drawable. The cover
			// keeps its click listener, so tapping an ad still reaches onBookItemClick.
			if (book0.isAd()) {
				// 广告
				holder.title0.setVisibility(View.INVISIBLE);
				holder.download0.setVisibility(View.INVISIBLE);
				holder.sample0.setVisibility(View.INVISIBLE);
				holder.status0.setVisibility(View.INVISIBLE);
				holder.cover0.setImageResource(R.drawable.bookshelf_img_goods_bg);
			} else {
				// An ad that used this recycled row earlier may have hidden these labels, so they
				// are shown again for normal books.
				holder.sample0.setVisibility(View.VISIBLE);
				holder.status0.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(book0.getCoverUrl(), holder.cover0, displayOptions);
				// The title is drawn only when there is no cover URL, as a fallback label over the
				// empty cover.
				if (StringUtils.isEmpty(book0.getCoverUrl())) {
					holder.title0.setVisibility(View.VISIBLE);
					holder.title0.setText(book0.getTitle());
				} else {
					holder.title0.setVisibility(View.INVISIBLE);
				}
				// "y" gets the trial label, "f" the free label, and anything else the purchased
				// label. getPayType must not return null, because equals is called on its value.
				if (book0.getPayType().equals("y")) {
					holder.sample0.setText("试用");
				} else if (book0.getPayType().equals("f")) {
					holder.sample0.setTextColor(textColor);
					holder.status0.setTextColor(textColor);
					holder.sample0.setText("免费");
				} else {
					holder.sample0.setText("已购买");
				}
				// Empty for types other than 1, 2, 3 and 6, so the status then starts directly
				// with its label.
				String prefix = formatPrefix(book0.getBookType());
				// Book type 1 or sub-type 4 enables the download button and the long-press update
				// dialog. Other books get no button and a tap-to-enter status.
				if (book0.getBookType() == 1 || book0.getSubType() == 4) {
					holder.cover0.setOnLongClickListener(this);
					// State 1 hides the button and shows either a downloaded label or the book's
					// own status text. Every other state shows the button, tagged with the
					// position for onClick.
					if (book0.getDownloadState() == 1) {
						holder.download0.setVisibility(View.INVISIBLE);
						if (StringUtils.isEmpty(book0.getStatusText())) {
							holder.status0.setText(prefix + "已下载");
						} else {
							holder.status0.setText(prefix + book0.getStatusText());
						}
					} else {
						holder.download0.setVisibility(View.VISIBLE);
						holder.download0.setOnClickListener(this);
						holder.download0.setTag(index0);
						// States 2 and 5 show progress without the type prefix, for example "下载中
						// 40 %". Unlisted states fall back to the same label as state 0.
						if (book0.getDownloadState() == 2 || book0.getDownloadState() == 5) {// 下载中
							holder.status0.setText("下载中 " + book0.getDownloadProgress() + " %");
						} else if (book0.getDownloadState() == 4) {
							holder.status0.setText(prefix + "继续下载");
						} else if (book0.getDownloadState() == 0) {
							holder.status0.setText(prefix + "点击下载");
						} else if (book0.getDownloadState() == 3) {
							holder.status0.setText(prefix + "等待下载");
						} else {
							holder.status0.setText(prefix + "点击下载");
						}
					}
				} else {
					holder.download0.setVisibility(View.INVISIBLE);
					if (StringUtils.isEmpty(book0.getStatusText())) {
						holder.status0.setText(prefix + "点击进入");
					} else {
						holder.status0.setText(prefix + book0.getStatusText());
					}
				}
			}
		} else {
			holder.group0.setVisibility(View.INVISIBLE);
		}
		// Mirrors the left slot using index1; when one block changes, the other has to change the
		// same way.
		if (book1 != null) {
			holder.group1.setVisibility(View.VISIBLE);
			holder.cover1.setOnClickListener(this);
			holder.cover1.setOnLongClickListener(null);
			holder.sample1.setTextColor(textColor);
			holder.status1.setTextColor(textColor);
			holder.cover1.setTag(index1);
			if (book1.isAd()) { // 广告
				holder.sample1.setVisibility(View.INVISIBLE);
				holder.status1.setVisibility(View.INVISIBLE);
				holder.title1.setVisibility(View.INVISIBLE);
				holder.download1.setVisibility(View.INVISIBLE);
				holder.cover1.setImageResource(R.drawable.bookshelf_img_goods_bg);
			} else {
				holder.sample1.setVisibility(View.VISIBLE);
				holder.status1.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(book1.getCoverUrl(), holder.cover1,
						displayOptions, null);
				if (StringUtils.isEmpty(book1.getCoverUrl())) {
					holder.title1.setVisibility(View.VISIBLE);
					holder.title1.setText(book1.getTitle());
				} else {
					holder.title1.setVisibility(View.INVISIBLE);
				}
				if (book1.getPayType().equals("y")) {
					holder.sample1.setText("试用");
				} else if (book1.getPayType().equals("f")) {
					holder.sample1.setText("免费");
				} else {
					holder.sample1.setText("已购买");
				}
				String prefix = formatPrefix(book1.getBookType());
				if (book1.getBookType() == 1 || book1.getSubType() == 4) {
					holder.cover1.setOnLongClickListener(this);
					if (book1.getDownloadState() == 1) {
						holder.download1.setVisibility(View.INVISIBLE);
						if (StringUtils.isEmpty(book1.getStatusText())) {
							holder.status1.setText(prefix + "已下载");
						} else {
							holder.status1.setText(prefix + book1.getStatusText());
						}
					} else {
						holder.download1.setVisibility(View.VISIBLE);
						holder.download1.setOnClickListener(this);
						holder.download1.setTag(index1);
						if (book1.getDownloadState() == 2 || book1.getDownloadState() == 5) {
							// 下载中
							holder.status1.setText("下载中 " + book1.getDownloadProgress() + " %");
						} else if (book1.getDownloadState() == 4) {
							holder.status1.setText(prefix + "继续下载");
						} else if (book1.getDownloadState() == 0) {
							holder.status1.setText(prefix + "点击下载");
						} else if (book1.getDownloadState() == 3) {
							holder.status1.setText(prefix + "等待下载");
						} else {
							holder.status1.setText(prefix + "点击下载");
						}
					}
				} else {
					holder.download1.setVisibility(View.INVISIBLE);
					if (StringUtils.isEmpty(book1.getStatusText())) {
						holder.status1.setText(prefix + "点击进入");
					} else {
						holder.status1.setText(prefix + book1.getStatusText());
					}
				}
			}
		} else {
			holder.group1.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag was set in getView to the flat list position. The unboxing cast throws if a view
		// without an Integer tag is routed here.
		int position = (Integer) v.getTag();
		Book book;
		switch (v.getId()) {
			case R.id.book0ImageView:
				// The size check skips tags bound before the list shrank.
				if (position < books.size()) {
					book = books.get(position);
					activity.onBookItemClick(book);
				}
				break;
			case R.id.startDownload0Button:
				if (position < books.size()) {
					book = books.get(position);
					// Only download buttons record the position on the book before calling
					// onBookClick; cover taps go to onBookItemClick instead.
					book.setSortIndex(position);
					activity.onBookClick(book);
				}
				break;
			case R.id.book1ImageView:
				if (position < books.size()) {
					book = books.get(position);
					activity.onBookItemClick(book);
				}
				break;
			case R.id.startDownload1Button:
				if (position < books.size()) {
					book = books.get(position);
					book.setSortIndex(position);
					activity.onBookClick(book);

				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only covers of downloadable books carry this listener, as set in getView. Both cover ids
		// open the update dialog for the tagged book, and true is returned even when the position
		// check fails.
		int position = (Integer) v.getTag();
		Book book = null;
		switch (v.getId()) {
			case R.id.book0ImageView:
				if (position < books.size()) {
					book = books.get(position);
					activity.showUpdateBookDialog(book);
				}
				break;
			case R.id.book1ImageView:
				if (position < books.size()) {
					book = books.get(position);
					activity.showUpdateBookDialog(book);
				}
				break;
			default:
				break;
		}
		// Returning true reports the long press as consumed.
		return true;
	}


	/**
	 * Turns a book type into a bracketed label prepended to status text; types without a case give
	 * the empty string.
	 */
	private String formatPrefix(int type) {
		String s = "";
		switch (type) {
			case 1:
				s = "【课本】";
				break;
			case 2:
				s = "【微课】";
				break;
			case 3:
				s = "【练习】";
				break;
			case 6:
				s = "【配音】";
				break;
			default:
				break;
		}
		return s;
	}

	/**
	 * Caches both slots' views for one row, with suffix 0 for the left slot and 1 for the right.
	 */
	static class BookViewHolder {
		public View group0;
		public ImageView cover0;
		public TextView title0;
		public TextView sample0;
		public TextView status0;
		public Button download0;
		public View group1;
		public ImageView cover1;
		public TextView title1;
		public TextView sample1;
		public Button download1;
		public TextView status1;
	}
}
