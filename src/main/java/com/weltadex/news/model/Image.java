package com.weltadex.news.model;

/**
 * One picture of a gallery, stored as JSON in a_gallery.
 */
public class Image {
	private String image;
	private String text;
	private String imgauthor;

	public String getImage() { return image; }
	public String getText() { return text; }
	public String getImgauthor() { return imgauthor; }
}
