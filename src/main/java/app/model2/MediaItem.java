/*
 * Mutable bean for one media playback entry, holding an id, title, url, description and image url,
 * each a plain string with a getter and a setter.
 */
package app.model2;

/**
 * 媒体播放条目对象
 *
 */
public class MediaItem {
	
	/**
	 * No format or uniqueness is checked; any string, including null, is stored as given.
	 */
	private String id;
	
	/**
	 * 媒体标题
	 */
	private String title;
	
	/**
	 * 媒体URL地址
	 */
	private String url;


	/**
	 * 描述
	 */
	private String description;

	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public String getId() {
		return id;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
