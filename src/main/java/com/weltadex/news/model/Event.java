/*
 * Holds a promotion as read from the news server's JSON answer, where it arrives as the event of a
 * ServerResponse. Gson fills the fields by reflection, so their names must match the JSON keys,
 * and nothing else writes them. Texts the answer leaves out stay null and the three flags stay
 * false.
 */
package com.weltadex.news.model;

/**
 * A promotion the server sends with its answer: a dialog with yes, later and no, and its share texts.
 */
public class Event {
	private String name;
	private String link;
	private String image;
	private String message;
	private String yes;
	private String later;
	private String no;
	private String choosertitle;
	private String sharingtitle;
	private String sharingmessage;
	private String twittermessage;
	private boolean reload;
	private boolean trackLater;
	private boolean trackYesNo;

	public String getName() { return name; }
	public String getLink() { return link; }
	public String getImage() { return image; }
	public String getMessage() { return message; }
	public String getYes() { return yes; }
	public String getLater() { return later; }
	public String getNo() { return no; }
	public String getChoosertitle() { return choosertitle; }
	public String getSharingtitle() { return sharingtitle; }
	public String getSharingmessage() { return sharingmessage; }
	public String getTwittermessage() { return twittermessage; }
	public boolean isReload() { return reload; }
	public boolean isTrackLater() { return trackLater; }
	public boolean isTrackYesNo() { return trackYesNo; }
}
