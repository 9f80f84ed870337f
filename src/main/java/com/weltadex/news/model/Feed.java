/*
 * Read-only holder of a source's id, title, language, image, content and link flag, set only by
 * reflection, since no constructor or setter writes them.
 */
package com.weltadex.news.model;

/**
 * The source (publisher) of an article.
 */
public class Feed {
	private String id;
	private String image;
	private String title;
	private String language;
	private boolean showlink;
	private String content;
	private String track;

	public String getId() { return id; }
	public String getImage() { return image; }
	public String getTitle() { return title; }
	public String getLanguage() { return language; }
	public boolean isShowlink() { return showlink; }
	public String getContent() { return content; }
	public String getTrack() { return track; }
}
