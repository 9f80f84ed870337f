/*
 * Counts one session's activity. Times and counts go into one counters map under fixed string
 * keys, and ad events and categories each go into their own map. Counters are only added to, never
 * set, and a key not yet added reads as 0.
 */
package com.weltadex.news.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The counters of one analytics session. toString() gives JSON that the String constructor reads
 * back; null starts fresh data. Times are in seconds, created and start in milliseconds.
 * clear() keeps country and created.
 */
public class AnalyticsSessionData {
	private String country;
	/**
	 * Set when the object is built. A restore replaces it only if the JSON contains the field.
	 */
	private long created = System.currentTimeMillis();
	private boolean sessionStarted;
	private long start;
	private boolean push;
	/**
	 * Holds every time, in seconds, and every count by key. The count getters narrow the long to
	 * int, so a value above Integer.MAX_VALUE keeps only its low 32 bits.
	 */
	private Map<String, Long> counters = new HashMap<String, Long>();
	/**
	 * Keys are a prefix joined directly to an ad server type: prefix "show" and type "x" give
	 * "showx".
	 */
	private Map<String, Integer> adEvents = new HashMap<String, Integer>();
	private Map<String, Integer> categories = new HashMap<String, Integer>();

	public AnalyticsSessionData(String json) {
		if (json != null) {
			// The instance creator hands Gson this object instead of a new one, so parsed fields
			// are written into it. Fields missing from the JSON keep their initial values, which
			// is why fromJson's return value can be ignored.
			new GsonBuilder().registerTypeAdapter(AnalyticsSessionData.class, new InstanceCreator<AnalyticsSessionData>() {
				@Override
				public AnalyticsSessionData createInstance(Type type) {
					return AnalyticsSessionData.this;
				}
			}).create().fromJson(json, AnalyticsSessionData.class);
		}
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	/**
	 * The maps are emptied in place, so maps returned earlier by getAdEvents or getCategories
	 * become empty too.
	 */
	public void clear() {
		sessionStarted = false;
		start = 0;
		push = false;
		counters.clear();
		adEvents.clear();
		categories.clear();
	}

	public void startSession() {
		sessionStarted = true;
		// Stores wall-clock milliseconds, which getStarted wraps in a Date. Before startSession it
		// is 0, the epoch.
		start = System.currentTimeMillis();
	}

	public boolean isSessionStarted() { return sessionStarted; }
	public long getStart() { return start; }
	public Date getStarted() { return new Date(start); }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public long getCreated() { return created; }
	public boolean isPush() { return push; }
	public void setPush(boolean push) { this.push = push; }

	private long get(String key) {
		Long value = counters.get(key);
		return value == null ? 0 : value;
	}

	/**
	 * Adding creates the key if needed. For example, two addSummaries(3) calls leave summaries at
	 * 6.
	 */
	private void add(String key, long value) {
		counters.put(key, get(key) + value);
	}

	/**
	 * A missing key starts at 1, so one call on an empty map stores 1.
	 */
	private static void inc(Map<String, Integer> map, String key) {
		Integer value = map.get(key);
		map.put(key, value == null ? 1 : value + 1);
	}

	/**
	 * Puts 0 only under an absent key, so an event type with no events still shows up in the map
	 * and its JSON. An existing count is left alone.
	 */
	public void initUndefinedAdEvent(String key) {
		if (!adEvents.containsKey(key)) {
			adEvents.put(key, 0);
		}
	}

	public void incAdEvents(String prefix, String adServerType) { inc(adEvents, prefix + adServerType); }
	public Map<String, Integer> getAdEvents() { return adEvents; }
	public void incCategory(String name) { inc(categories, name); }
	public Map<String, Integer> getCategories() { return categories; }

	public void addTime4Summaries(long seconds) { add("time4Summaries", seconds); }
	public void addTime4Ads(long seconds) { add("time4Ads", seconds); }
	public void addTime4Categories(long seconds) { add("time4Categories", seconds); }
	public void addTime4Readers(long seconds) { add("time4Readers", seconds); }
	public void addTime4Browsers(long seconds) { add("time4Browsers", seconds); }
	public void addTime4Galleries(long seconds) { add("time4Galleries", seconds); }
	public void addTime4Videos(long seconds) { add("time4Videos", seconds); }
	public long getTime4Summaries() { return get("time4Summaries"); }
	public long getTime4Ads() { return get("time4Ads"); }
	public long getTime4Categories() { return get("time4Categories"); }
	public long getTime4Readers() { return get("time4Readers"); }
	public long getTime4Browsers() { return get("time4Browsers"); }
	public long getTime4Galleries() { return get("time4Galleries"); }
	public long getTime4Videos() { return get("time4Videos"); }

	public void addSummaryPages(int count) { add("summaryPages", count); }
	public void addSummaries(int count) { add("summaries", count); }
	public void addReaderPages(int count) { add("readerPages", count); }
	public void addGalleryPages(int count) { add("galleryPages", count); }
	public void incIgnoredVideos() { add("ignoredVideos", 1); }
	public void incIgnoredGalleries() { add("ignoredGalleries", 1); }
	public void incAdClicks() { add("adClicks", 1); }
	public void incAds() { add("ads", 1); }
	public void incAdFetch() { add("adFetch", 1); }
	public void incOtherPages() { add("otherPages", 1); }
	public void incLoyaltyPoints() { add("loyaltypoints", 1); }
	public void incReaders() { add("readers", 1); }
	public void incBrowsers() { add("browsers", 1); }
	public void incGalleries() { add("galleries", 1); }
	public void incVideos() { add("videos", 1); }
	public void incVotes() { add("votes", 1); }
	public void incSimilar() { add("similar", 1); }
	public int getSummaryPages() { return (int) get("summaryPages"); }
	public int getSummaries() { return (int) get("summaries"); }
	public int getReaderPages() { return (int) get("readerPages"); }
	public int getGalleryPages() { return (int) get("galleryPages"); }
	public int getIgnoredVideos() { return (int) get("ignoredVideos"); }
	public int getIgnoredGalleries() { return (int) get("ignoredGalleries"); }
	public int getAdClicks() { return (int) get("adClicks"); }
	public int getAds() { return (int) get("ads"); }
	public int getAdFetch() { return (int) get("adFetch"); }
	public int getOtherPages() { return (int) get("otherPages"); }
	public int getLoyaltypoints() { return (int) get("loyaltypoints"); }
	public int getReaders() { return (int) get("readers"); }
	public int getBrowsers() { return (int) get("browsers"); }
	public int getGalleries() { return (int) get("galleries"); }
	public int getVideos() { return (int) get("videos"); }
	public int getVotes() { return (int) get("votes"); }
	public int getSimilar() { return (int) get("similar"); }
}
