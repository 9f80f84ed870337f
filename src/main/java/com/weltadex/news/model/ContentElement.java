package com.weltadex.news.model;

/**
 * One text or image box of a content page, stored as JSON in a_content.
 */
public class ContentElement {
	private String id;
	private String text;
	private String image;
	private int height;
	private String link;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
}
