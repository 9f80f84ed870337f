/*
 * Maps the JSON answer of every news server endpoint. NewsClient.post fills it with Gson, so the
 * field names are the JSON keys, and a field an endpoint does not send stays null, 0 or false.
 * Each caller reads only its own part: ConfigTask reads the config, SetPremiumTask checks only
 * whether an answer came, and SimilarArticlesTask reads the first category's articles.
 */
package com.weltadex.news.model;

import java.util.Date;
import java.util.List;

/**
 * The news server's answer.
 */
public class ServerResponse {
	private String premium;
	private AdSettings ad;
	private boolean nosearch;
	private String oauth;
	private boolean premiumcontent;
	private int numlogin;
	private String suggest;
	private String wikipedia;
	private String inappskulist;
	private String shareserver;
	/**
	 * Counts the loyalty endpoint returns, which are stored as the new totals; an answer without
	 * them yields 0.
	 */
	private int loyaltyPoints;
	private int missingPoints;
	private String loyaltyIcon;
	/**
	 * Parsed with NewsClient's pattern yyyy-MM-dd'T'HH:mm:ssZ, so the value must end in a numeric
	 * zone such as +0100. Any other form makes the whole answer fail.
	 */
	private Date loyaltyEnd;
	private String inappconsume;
	/**
	 * ConfigTask counts an answer without this as a server error. Gson leaves the Tenant's
	 * transient context null, so it must be given one before getString is used.
	 */
	private Tenant config;
	private String country;
	private String accessToken;
	private boolean nodetailstats;
	private List<Category> ignoredcategories;
	private List<Category> categories;
	private Countries countries;
	private List<String> localcategories;
	private String message;
	private String messagetitle;
	private Event event;

	public String getPremium() { return premium; }
	public AdSettings getAd() { return ad; }
	public boolean isNosearch() { return nosearch; }
	public String getOauth() { return oauth; }
	public boolean getPremiumcontent() { return premiumcontent; }
	public int getNumlogin() { return numlogin; }
	public String getSuggest() { return suggest; }
	public String getWikipedia() { return wikipedia; }
	public String getInappskulist() { return inappskulist; }
	public String getShareserver() { return shareserver; }
	public int getLoyaltyPoints() { return loyaltyPoints; }
	public int getMissingPoints() { return missingPoints; }
	public String getLoyaltyIcon() { return loyaltyIcon; }
	public Date getLoyaltyEnd() { return loyaltyEnd; }
	public String getInappconsume() { return inappconsume; }
	public Tenant getConfig() { return config; }
	public String getCountry() { return country; }
	public String getAccessToken() { return accessToken; }
	public boolean isNodetailstats() { return nodetailstats; }
	public List<Category> getIgnoredcategories() { return ignoredcategories; }
	public List<Category> getCategories() { return categories; }
	public Countries getCountries() { return countries; }
	public List<String> getLocalcategories() { return localcategories; }
	public String getMessage() { return message; }
	public String getMessagetitle() { return messagetitle; }
	public Event getEvent() { return event; }
}
