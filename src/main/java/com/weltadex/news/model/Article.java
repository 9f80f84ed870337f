/*
 * Holds one article with its text, image and feed data, plus optional parts for vote,
 * similar-feed, gallery and video content. Type, height, image, summary and image size have
 * setters so the app can adjust them after parsing. Every other field is read-only once parsed.
 */
package com.weltadex.news.model;

import java.util.Date;
import java.util.List;

/**
 * An article of the server's answer. height is the measured page height (0 = not yet measured),
 * so it is not read from JSON.
 */
public class Article {
	private String id;
	private int type;
	/**
	 * Also left out when the object is written as JSON, so a stored article comes back with height
	 * 0.
	 */
	private transient int height;
	private String image;
	private String summary;
	private int imgwidth;
	private int imgheight;
	private String link;
	private String loyaltyPoint;
	private Feed feed;
	private String title;
	private String topic;
	private String author;
	private String clusterId;
	private String imageAuthor;
	private Date publicationDate;
	private int words;
	private int size;
	private List<String> html;
	private String vote;
	private Date voteend;
	/**
	 * Vote answers, results and totals arrive as separate fields. Nothing here checks that answers
	 * and voteresult have the same length.
	 */
	private List<String> answers;
	private List<Integer> voteresult;
	private int voteart;
	private int myvote;
	private int votetotal;
	/**
	 * Similar entries are Feed objects, not Articles, so they carry only what Feed holds.
	 */
	private List<Feed> similar;
	private String summaryimage;
	private List<Image> gallery;
	private String vast;
	private String video;
	private int price;

	public String getId() { return id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public int getImgwidth() { return imgwidth; }
	public void setImgwidth(int imgwidth) { this.imgwidth = imgwidth; }
	public int getImgheight() { return imgheight; }
	public void setImgheight(int imgheight) { this.imgheight = imgheight; }
	public String getLink() { return link; }
	public String getLoyaltyPoint() { return loyaltyPoint; }
	public Feed getFeed() { return feed; }
	public String getTitle() { return title; }
	public String getTopic() { return topic; }
	public String getAuthor() { return author; }
	public String getClusterId() { return clusterId; }
	public String getImageAuthor() { return imageAuthor; }
	public Date getPublicationDate() { return publicationDate; }
	public int getWords() { return words; }
	public int getSize() { return size; }
	public List<String> getHtml() { return html; }
	public String getVote() { return vote; }
	public Date getVoteend() { return voteend; }
	public List<String> getAnswers() { return answers; }
	public List<Integer> getVoteresult() { return voteresult; }
	public int getVoteart() { return voteart; }
	public int getMyvote() { return myvote; }
	public int getVotetotal() { return votetotal; }
	public List<Feed> getSimilar() { return similar; }
	public String getSummaryimage() { return summaryimage; }
	public List<Image> getGallery() { return gallery; }
	public String getVast() { return vast; }
	public String getVideo() { return video; }
	public int getPrice() { return price; }
}
