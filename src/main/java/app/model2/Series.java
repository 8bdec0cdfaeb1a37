/*
 * Mutable bean for one book series, holding an id, image address, name, open address and
 * description, all stored exactly as given.
 */
package app.model2;

/**
 * 套书对象
 *
 */
public class Series {
	
	/**
	 * ID
	 */
	private String id;
	
	/**
	 * 图片地址
	 */
	private String imageUrl;
	
	/**
	 * 套书名
	 */
	private String name;
	
	/**
	 * 打开地址
	 */
	private String url;

	/**
	 * 描述
	 */
	private String description;
		
	public String getId() {
		return id;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Setters accept null and empty values; nothing here checks the url or the image address.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
