/*
 * Picks one video from a list of chapters by a chapter index and a video index inside that
 * chapter, caching the chapter count and the picked video in public fields when constructed.
 */
package app.playback;

import database.Chapter;
import database.Video;

import java.util.List;

public class PlaybackPosition {
	public List<Chapter> items;
	public int groupIndex;
	public int itemIndex;
	public int count;
	public Video current;
	
	public PlaybackPosition(int groupIndex, int itemIndex, List<Chapter> videos) {
		items = videos;
		this.itemIndex = itemIndex;
		this.groupIndex = groupIndex;
		
		if (items != null) {
			count = items.size();
		}
		current = currentItem();
	}
	
	/**
	 * Null when the list or chapter is null, or either index is out of range; otherwise also
	 * stores the video in current. For example, groupIndex 1 and itemIndex 0 give the first video
	 * of the second chapter. count is set only in the constructor.
	 */
	public Video currentItem() {
		Video video = null;
		
		if ((items != null) & (groupIndex > -1) && (groupIndex < count)) {
			Chapter chapter = items.get(groupIndex);
			if (chapter != null) {
				List<Video> nodes = chapter.getVideos();
				if (nodes != null && itemIndex > -1 && itemIndex < nodes.size()) {
					video = nodes.get(itemIndex);
					current = video;
				}
			}
		}
		
		return video;
	}
}
