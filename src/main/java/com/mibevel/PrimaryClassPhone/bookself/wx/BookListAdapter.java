/*
 * Binds a list of WXListItem records to rows of the wx_content_item layout, showing each record's
 * title, description and date and loading its cover through the shared Universal Image Loader
 * instance. Rows are recycled through a ViewHolder kept in the view tag, so child lookups by id
 * happen only when a row is first inflated.
 */
package com.mibevel.PrimaryClassPhone.bookself.wx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

	/**
	 * Caches the four child views of a row so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView coverView;
		public TextView nameView;
		public TextView dateView;
		public TextView descView;
	}

	private List<WXListItem> items;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * Base path for covers: each cover path is imageDir, a separator, then the item's imageName
	 * plus .jpg.
	 */
	private String imageDir;

	public BookListAdapter(Context context, List<WXListItem> items,String imageDir) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.imageDir =imageDir;
		// Covers are cached in memory and on disk and scaled down to the size of the target view.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list contents change.
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.wx_content_item, null);
			holder = new ViewHolder();
			holder.coverView = (ImageView) view.findViewById(R.id.imageView);
			holder.nameView = (TextView) view.findViewById(R.id.nameText);
			holder.descView = (TextView) view.findViewById(R.id.descText);
			holder.dateView = (TextView) view.findViewById(R.id.dateText);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		WXListItem item = items.get(i);
		if (item != null) {
			imageLoader.displayImage(imageDir+ File.separator+item.imageName+".jpg", holder.coverView,
					displayOptions, null);
			holder.nameView.setText(item.title);
			holder.descView.setText(item.desc);
			holder.dateView.setText(item.date);
		}
		return view;
	}
}
