/*
 * Serves a fixed list of ImageViews as ViewPager pages, adding and removing the same view objects
 * as pages come and go, so each page object is its own ImageView. When the pager makes a page
 * current, setPrimaryItem asks the HuibenAudioPlayer to load that page's image, but only for views
 * that resetLoaded has registered in loadedFlags. clear empties both the list and the flags, so
 * resetLoaded must run again before any page loads.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.log.Log;

import java.util.HashMap;
import java.util.List;

public class BookPagerAdapter extends PagerAdapter {

	private List<ImageView> images;
	
	public HuibenAudioPlayer audioPlayer;
	
	/**
	 * Keyed by ImageView; whether a key is present, not its value, decides in setPrimaryItem if a
	 * page gets loaded.
	 */
	private HashMap<View,Boolean> loadedFlags ;
	
	BookPagerAdapter(List<ImageView> images, HuibenAudioPlayer audioPlayer) {
		this.images = images;
		this.audioPlayer = audioPlayer;
		loadedFlags = new HashMap<>();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.info("PagerAdapter", "销毁" + position);
		container.removeView(images.get(position));
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		
		return super.getPageTitle(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.info("PagerAdapter", "实例化" + position);
		try {
			// Index 0 puts the page beneath existing children; any exception from addView is
			// printed, and the view is still returned as the page object.
			container.addView(images.get(position), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return images.get(position);
	}

	@Override
	public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		super.setPrimaryItem(container, position, object);
		Log.info("PagerAdapter", "预加载" + position);
		if ( images == null || loadedFlags == null ) return;
		ImageView image = images.get(position);
		// A view with no entry is skipped; a registered view is loaded whether its flag is false
		// or already true.
		if ( image == null || loadedFlags.get(image) == null ) return;
		audioPlayer.loadPageImage(position);
		loadedFlags.put(images.get(position), true);
	}
	public void clear(){
		if ( images != null ){
			images.clear();
		}
		if ( loadedFlags != null ){
			loadedFlags.clear();}
	}

	void resetLoaded (){
		if ( this.images != null && this.images.size() > 0 ){
			for ( View imageview: this.images ){
				this.loadedFlags.put(imageview, false);
			}
		}
	}

	@Override
	public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
		// Pages are the ImageViews themselves, so identity matches the object returned by
		// instantiateItem.
		return (arg0 == arg1);
	}

}
