/*
 * Wraps the app's default SharedPreferences in typed getters and setters, with each setting kept
 * under a fixed string key and a default supplied on read. Many writers go through the private
 * setString, setInt, setLong and setBoolean helpers, which commit synchronously; setString and
 * setBoolean skip the write when the stored value would not change. Several values are packed into
 * delimited strings (pipe-separated lists, name|number pairs, comma-terminated ids) and parsed
 * back on read. Some settings depend on each other: setTenant updates the refresh period that
 * isArticleCacheExpired measures against, and checkDatabaseVersion and cleanArticleTaskParams
 * reset groups of keys in one commit.
 */
package com.weltadex.news.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltadex.news.R;
import com.weltadex.news.model.AdSettings;
import com.weltadex.news.model.AnalyticsSessionData;
import com.weltadex.news.model.Tenant;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppSettings {

	/**
	 * The key strings are what is persisted on the device, so changing any of them leaves values
	 * already saved under the old text unreadable.
	 */
	private final static String PREF_KEY_ACCESSTOKEN = "accesstoken";

	private final static String PREF_KEY_TUTORIAL_SWIPE = "tutorialSwipe";

	private final static String PREF_KEY_TUTORIAL_CATEGORIES = "tutorialCategories";

	private final static String PREF_KEY_SESSION = "session";

	private final static String PREF_KEY_PREMIUM = "premium";

	private final static String PREF_KEY_PREMIUM_CONTENT = "premiumConent";

	private final static String PREF_KEY_FORCE_RELOAD = "forceReload";

	private final static String PREF_KEY_RATING = "rating";

	private final static String PREF_KEY_NUM_LOGIN = "numLogin";

	private final static String PREF_KEY_SEARCH_ACTIVE = "searchActive";

	private final static String PREF_KEY_SHARE_SERVER = "shareServer";

	private final static String PREF_KEY_INIT_ADD_CATEGORIES = "addCategories";

	private final static String PREF_KEY_REMOVE_CATEGORIES = "removeCategories";

	private final static String PREF_KEY_REMOVE_SEARCH = "removeSearch";

	private final static String PREF_KEY_REMOVE_LOCAL = "removeLocal";

	private static final String PREF_KEY_TUTORIAL_SWIPE_DOWN = "tutorialSwipeDown";

	private static final String PREF_KEY_DETAIL_STATS = "detailStats";
	
	private static final String PREF_KEY_DATABASE_VERSION = "databaseVersion";
	
	private static final String PREF_KEY_GALLERY_SMALL = "gallerySmall";

	private static final String PREF_KEY_EVENT_SUBSCRIPTION = "eventSubscription";

	private static final String PREF_KEY_OAUTH = "oauth";
	
	private static final String PREF_KEY_CATEGORY_USAGE = "categoryUsage";
	
	private static final String PREF_KEY_CATEGORY_NAMES = "categoryNames";
	private static final String PREF_KEY_CATEGORY_POSITIONS = "categoryPositions";

	private static final String PREF_KEY_IN_APP_CONSUME = "inAppConsume";
	
	private static final String PREF_KEY_IN_APP_PURCHASE = "inAppPurchase";
	
	private static final String PREF_KEY_IN_APP_SKU_LIST = "inAppSkuList";
	
	private static final String PREF_KEY_LOYALTY_POINTS = "loyaltyPoints";

	private static final String PREF_KEY_LOYALTY_POINTS_MISSING = "loyaltyPointsMissing";

	private static final String PREF_KEY_LOYALTY_POINTS_FOUND = "loyaltyPointsFound";

	private static final String PREF_KEY_LOYALTY_POINT_ICON = "loyaltyPointIcon";
	
	private static final String PREF_KEY_LOYALTY_PROGRAM_END = "loyaltyProgramEnd";

	private static final String PREF_KEY_REFRESH_PERIOD = "refreshPeriod";

	private static final String PREF_KEY_TENANT = "tenant";

	private static final String PREF_KEY_LOCAL_INPUT_NAME = "localInputName";
	
	private static final String PREF_KEY_LOCAL_CATEGORIES = "localCategories";
	
	/**
	 * Kept for resource lookups that supply defaults and for building Tenant objects.
	 */
	private Context context;
	private Resources resources;

	// --- Config settings ---
	public static int backgroundColor;
	
	// ---
	
	private SharedPreferences prefs;
	
	/**
	 * Uses the context's default shared preferences, so every instance built for the same app
	 * reads and writes the same stored values.
	 */
	public AppSettings(Context context) {
		this.context = context;
		resources = context.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getAccessToken() {
		return prefs.getString(PREF_KEY_ACCESSTOKEN, null);
	}

	public void setAccessToken(String s) {
		setString(PREF_KEY_ACCESSTOKEN, s);
	}

	// -----------------------------------
	
	public boolean isCountrySelectionActive() {
		// Country selection is on only when the countryCode resource is empty; a non-empty
		// resource fixes the country for the build.
		return isCountrySelectionActive(resources.getString(R.string.countryCode));
	}

	private boolean isCountrySelectionActive(String cc) {
		return (cc == null || cc.length() == 0);
	}
	
	@SuppressLint("DefaultLocale")
	public String getCountryCode() {
		// The resource value wins; only when it is null or empty is the user's stored choice used,
		// and failing that the device locale's country, lowercased (for example "DE" becomes
		// "de").
		String countryCode = resources.getString(R.string.countryCode);

		if (isCountrySelectionActive(countryCode)) {
			countryCode = prefs.getString(PREF_KEY_COUNTRY, null);
			if (countryCode == null) {
				countryCode = Locale.getDefault().getCountry().toLowerCase();
			}
		}

		return countryCode;
	}

	public boolean isSimply() {
		// Short codes such as "de" (length 2) give true; any code of five or more characters gives
		// false.
		return getCountryCode().length() < 5;
	}

	private final static String PREF_KEY_COUNTRY = "country";
	public void setCountryCode(String s) {
		setString(PREF_KEY_COUNTRY, s);
	}

	// -----------------------------------
	
	public boolean isShowTutorialSwipe() {
		return prefs.getBoolean(PREF_KEY_TUTORIAL_SWIPE, true);

	}

	public void setShowTutorialSwipe(boolean show) {
		setBoolean(PREF_KEY_TUTORIAL_SWIPE, show, true);
	}

	// -----------------------------------

	public boolean isShowTutorialCategories() {
		return prefs.getBoolean(PREF_KEY_TUTORIAL_CATEGORIES, true);
	}

	public void setShowTutorialCategories(boolean show) {
		setBoolean(PREF_KEY_TUTORIAL_CATEGORIES, show, true);
	}

	// -----------------------------------

	public boolean isShowTutorialSwipeDown() {
		// Every call counts as one view: the counter is incremented and saved before the check, so
		// a fresh install returns true from the 16th call onward.
		int level = prefs.getInt(PREF_KEY_TUTORIAL_SWIPE_DOWN, 0) + 1;
		setInt(PREF_KEY_TUTORIAL_SWIPE_DOWN, level);

		return level > 15;
	}

	public void resetShowTutorialSwipeDown() {
		// Starting from -10, the counter needs 26 more calls before it passes 15 again.
		setInt(PREF_KEY_TUTORIAL_SWIPE_DOWN, -10);
	}

	// -----------------------------------
	
	public boolean isDetailStats() {
		return prefs.getBoolean(PREF_KEY_DETAIL_STATS, true);
	}

	public void setDetailStats(boolean value) {
		setBoolean(PREF_KEY_DETAIL_STATS, value, true);
	}

	// -----------------------------------
	
	public int getRating() {
		return prefs.getInt(PREF_KEY_RATING, 0);
	}
	
	public void setRating(int rating) {
		setInt(PREF_KEY_RATING, rating);
	}

	// -----------------------------------

	private void setRefreshPeriod(int minutes) {
		if (minutes > 0) {
			// Stores milliseconds, e.g. 30 minutes becomes 30 * 60,000 = 1,800,000, and only
			// writes when this differs from the current period.
			int newValue = (int) (minutes * DateUtils.MINUTE_IN_MILLIS);
			if (newValue != getRefreshPeriod()) {
				setLong(PREF_KEY_REFRESH_PERIOD, newValue);
			}
		} else {
        	// Zero or a negative value removes the key, so getRefreshPeriod falls back to one
        	// hour.
        	if (prefs.getLong(PREF_KEY_REFRESH_PERIOD, 0) > 0) {
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.remove(PREF_KEY_REFRESH_PERIOD);
        		editor.commit();
        	}
		}
	}
	
	private long getRefreshPeriod() {
		// Defaults to one hour when no tenant has set a period.
		return prefs.getLong(PREF_KEY_REFRESH_PERIOD, DateUtils.HOUR_IN_MILLIS);
	}
	
	// -----------------------------------

	public boolean isForceReload() {
		return prefs.getBoolean(PREF_KEY_FORCE_RELOAD, false);
	}

	public void setForceReload(boolean value) {
		setBoolean(PREF_KEY_FORCE_RELOAD, value, false);
	}

	// -----------------------------------
	
	private final static String PREF_KEY_LAST_ARTICLE_ACCESS = "lastArticleAccess";
	
	public long getLastArticleAccess() {
		return prefs.getLong(PREF_KEY_LAST_ARTICLE_ACCESS, 0);
	}
	
	public boolean isArticleCacheExpired() {
		long last = prefs.getLong(PREF_KEY_LAST_ARTICLE_ACCESS, 0);
		// With no stored access time the value is 0, so the cache always counts as expired on
		// first use or after clearLastArticleAccess.
		return (System.currentTimeMillis() - last > getRefreshPeriod());
	}
	
	public void clearLastArticleAccess() {
		SharedPreferences.Editor editor = prefs.edit();
		// Writing 0 makes isArticleCacheExpired true on its next call, forcing a reload.
		editor.putLong(PREF_KEY_LAST_ARTICLE_ACCESS, 0);
		editor.commit();
	}
	
	public void updateArticleCacheExpiration() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_KEY_LAST_ARTICLE_ACCESS, System.currentTimeMillis());
		editor.commit();
	}

	// -----------------------------------

	public int getNumLogin() {
		return prefs.getInt(PREF_KEY_NUM_LOGIN, 0);
	}
	
	public void setNumLogin(int numLogin) {
		setInt(PREF_KEY_NUM_LOGIN, numLogin);
	}
	
	// ---------------------------------------------------
	// Article Task Parameters + Analytics Data
	// ---------------------------------------------------

	public AnalyticsSessionData getSessionData() {
		// The stored string, or null when nothing was saved, is handed to the AnalyticsSessionData
		// constructor; setSessionData saves the object's toString() text for this round trip.
		return new AnalyticsSessionData(prefs.getString(PREF_KEY_SESSION, null));
	}

	public void setSessionData(AnalyticsSessionData data) {
		setString(PREF_KEY_SESSION, data.toString());
	}

	public void addRemoveSearch(String value) {
		// Null values are ignored; others are appended with a "|" separator, e.g. "a" then "b"
		// gives "a|b". Duplicates are not filtered.
		if (value != null) {
			String s =  prefs.getString(PREF_KEY_REMOVE_SEARCH, null);
			if (s == null) {
				s = value;
			} else {
				s += "|" + value;
			}
			setString(PREF_KEY_REMOVE_SEARCH, s);
		}
	}

	public String getRemoveSearch() {
		return prefs.getString(PREF_KEY_REMOVE_SEARCH, null);
	}

	public String getRemoveLocal() {
		return prefs.getString(PREF_KEY_REMOVE_LOCAL, null);
	}

	public void addRemoveLocal(String value) {
		// Same pipe-joined list building as addRemoveSearch, under its own key.
		if (value != null) {
			String s =  prefs.getString(PREF_KEY_REMOVE_LOCAL, null);
			if (s == null) {
				s = value;
			} else {
				s += "|" + value;
			}
			setString(PREF_KEY_REMOVE_LOCAL, s);
		}
	}

	public void addRemoveCategory(String value) {
		// Same pipe-joined list building as addRemoveSearch; setRemoveCategories replaces the
		// whole list instead.
		if (value != null) {
			String s =  prefs.getString(PREF_KEY_REMOVE_CATEGORIES, null);
			if (s == null) {
				s = value;
			} else {
				s += "|" + value;
			}
			setString(PREF_KEY_REMOVE_CATEGORIES, s);
		}
	}

	public void setRemoveCategories(String value) {
		setString(PREF_KEY_REMOVE_CATEGORIES, value);
	}
	
	public String getRemoveCategories() {
		return prefs.getString(PREF_KEY_REMOVE_CATEGORIES, null);
	}

	public void setAddCategories(String value) {
		setString(PREF_KEY_INIT_ADD_CATEGORIES, value);
	}
	
	public String getAddCategories() {
		return prefs.getString(PREF_KEY_INIT_ADD_CATEGORIES, null);
	}

	public void cleanArticleTaskParams() {
		// Collects all removals in one editor so they are committed together; keys that hold no
		// string are left untouched.
		SharedPreferences.Editor editor = prefs.edit();

		if (prefs.getString(PREF_KEY_REMOVE_SEARCH, null) != null) {
			editor.remove(PREF_KEY_REMOVE_SEARCH);
		}

		if (prefs.getString(PREF_KEY_REMOVE_LOCAL, null) != null) {
			editor.remove(PREF_KEY_REMOVE_LOCAL);
		}

		if (prefs.getString(PREF_KEY_REMOVE_CATEGORIES, null) != null) {
			editor.remove(PREF_KEY_REMOVE_CATEGORIES);
		}

		if (prefs.getString(PREF_KEY_INIT_ADD_CATEGORIES, null) != null) {
			editor.remove(PREF_KEY_INIT_ADD_CATEGORIES);
		}

		if (prefs.getString(PREF_KEY_EVENT_SUBSCRIPTION, null) != null) {
			editor.remove(PREF_KEY_EVENT_SUBSCRIPTION);
		}

		if (prefs.getString(PREF_KEY_CATEGORY_USAGE, null) != null) {
			editor.remove(PREF_KEY_CATEGORY_USAGE);
		}

		if (prefs.getString(PREF_KEY_IN_APP_PURCHASE, null) != null) {
			editor.remove(PREF_KEY_IN_APP_PURCHASE);
		}
		
		editor.commit();
	}

	// ------------------------------
	
	private final static String PREF_KEY_SUGGEST_URL = "suggestUrl";
	
	public String getSuggestUrl() {
		return prefs.getString(PREF_KEY_SUGGEST_URL, null);
	}
	
	public void setSuggestUrl(String suggestUrl) {
		setString(PREF_KEY_SUGGEST_URL, suggestUrl);
	}

	// ------

	private final static String PREF_KEY_WIKICOUNTRY = "wikiCountry";

	public String getWikiCountry() {
		return prefs.getString(PREF_KEY_WIKICOUNTRY, "en");
	}
	
	public void  setWikiCountry(String wikiCountry) {
		// Null or empty values are ignored, so the stored country, or the "en" default, stays in
		// place.
		if (wikiCountry != null && wikiCountry.length() > 0) {
			setString(PREF_KEY_WIKICOUNTRY, wikiCountry);
		}
	}
	
	// ------

	private final static String PREF_KEY_COUNTRY_LANGUAGE = "countryLanguage";

	public String getCountryLanguage() {
		// Falls back to the device locale's language when no value was stored.
		return prefs.getString(PREF_KEY_COUNTRY_LANGUAGE, Locale.getDefault().getLanguage());
	}
	
	public boolean setCountryLanguage(String language) {
		// Reads the old value first so the return value can report whether the language changed.
		String oldValue = getCountryLanguage();
		setString(PREF_KEY_COUNTRY_LANGUAGE, language);
		return (language == null && oldValue != null || !language.equals(oldValue));
	}

	// ------
	
	public String getLocalCategories() {
		return prefs.getString(PREF_KEY_LOCAL_CATEGORIES, "");
	}
	
	public void setLocalCategories(String localCategories) {
		setString(PREF_KEY_LOCAL_CATEGORIES, localCategories);
	}
	
	// ------

	public String getLocalInputName() {
		// Defaults to the local_news string resource when nothing was stored.
		return prefs.getString(PREF_KEY_LOCAL_INPUT_NAME, context.getString(R.string.local_news));
	}
	
	public void setLocalInputName(String localInputName) {
		setString(PREF_KEY_LOCAL_INPUT_NAME, localInputName);
	}
	
	// ------

	
	public int getPremium() {
		return prefs.getInt(PREF_KEY_PREMIUM, 0);
	}

	public boolean isPremium() {
		return getPremium() > 0;
	}

	public void setPremium(int premium) {
		// The premium level can only stay the same or rise; a lower value is ignored, so isPremium
		// cannot be turned off through this setter.
		if (getPremium() <= premium) {
			setInt(PREF_KEY_PREMIUM, premium);
		}
	}

	// ---------------------
	
	private final static String PREF_KEY_GCM_ID = "gcmId";
	private final static String PREF_KEY_APP_VERSION = "appVersion";
	
	public String getGcmRegistrationId() {
		return prefs.getString(PREF_KEY_GCM_ID, null);
	}

	public String getGcmRegistrationId(int appVersion) {
		// A registration id counts only for the app version it was saved with; any mismatch,
		// including no stored version, yields "".
		int registeredVersion = prefs.getInt(PREF_KEY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != appVersion) {
			return "";
		} else {
			return prefs.getString(PREF_KEY_GCM_ID, "");
		}
	}

	public int getAppVersion() {
		return prefs.getInt(PREF_KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public void setGcmRegistrationId(String registrationId, int appVersion) {
		// Id and version go into one commit so they are always stored as a pair.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_GCM_ID, registrationId);
		editor.putInt(PREF_KEY_APP_VERSION, appVersion);
		editor.commit();
	}

	// ---------------------
	
	private final static String PREF_KEY_EMAIL = "email";
	
	public String getEmail() {
		return prefs.getString(PREF_KEY_EMAIL, null);
	}

	public void setEmail(String email) {
		setString(PREF_KEY_EMAIL, email);
	}

	// ---------------------
	
	private final static String PREF_KEY_READIDS = "readids";
	
	public String getReadIds() {
		// Stored as ids each followed by a comma; the last comma is cut off, e.g. "12,34," becomes
		// "12,34". An empty store returns "".
		String s = prefs.getString(PREF_KEY_READIDS, "");
		if (s.length() != 0) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public void setReadIds(String ids) {
		setString(PREF_KEY_READIDS, ids);
	}

	public void addReadId(String readid) {
		// Each id is stored with a trailing comma. An id already read is not appended again.
		String newId = readid + ","; 
		// Reading s before the check is harmless; nothing is written when the id is already
		// present.
		String s = prefs.getString(PREF_KEY_READIDS, "");
		if (!isReadId(readid)) {
			setString(PREF_KEY_READIDS, s + newId);
		}
	}

	public boolean isReadId(String readid) {
		// With a comma put in front, every stored id, the first too, matches only as a whole.
		String newId = "," + readid + ","; 
		// Putting a comma in front of the stored list and around the id means "2" does not match
		// inside "12,", e.g. ",12,34," contains ",34," but not ",2,".
		String s = "," + prefs.getString(PREF_KEY_READIDS, "");
		return s.indexOf(newId) >= 0;
	}
	
	// ---------------------
	
	private final static String PREF_KEY_NOTIFY = "notify";
	
	public String getNotify() {
		// When no notify value exists, a legacy voteFeedbackType int is migrated: 0 becomes
		// breaking-news only, 1 becomes all; the result is saved so this runs only once. Any other
		// type leaves the result null.
		String notify = prefs.getString(PREF_KEY_NOTIFY, null);
		if (notify == null) {
			int type = prefs.getInt("voteFeedbackType", -1);
			if (type == 0) {
				notify = NOTIFY_BREAKING_NEWS;
				setNotify(notify);
			} else if (type == 1) {
				notify = NOTIFY_ALL;
				setNotify(notify);
			}
		}
		return notify;
	}

	public void setNotify(String value) {
		setString(PREF_KEY_NOTIFY, value);
	}

	// ---------------------
	
	private final static String PREF_KEY_SEND_NOTIFY = "sendNotify";

	public boolean isSendNotifyToServer() {
		return prefs.getBoolean(PREF_KEY_SEND_NOTIFY, false);
	}

	public void setSendNotifyToServer(boolean value) {
		setBoolean(PREF_KEY_SEND_NOTIFY, value, false);
	}

	// ---------------------

	private final static String PREF_KEY_NOTIFICATION_DEFAULTS = "notificationDefaults";

	public int getNotificationDefaults() {
		return prefs.getInt(PREF_KEY_NOTIFICATION_DEFAULTS, -1);
	}

	public void setNotificationDefaults(int value) {
		setInt(PREF_KEY_NOTIFICATION_DEFAULTS, value);
	}

	// ---------------------

	public static final String NOTIFY_BREAKING_NEWS = "breaking"; 
	public static final String NOTIFY_ALL 			= "true";
	public static final String NOTIFY_VOTE 			= "vote";
	public static final String NOTIFY_OFF 			= "false";

	// ---------------------

	private final static String PREF_KEY_SKIPPED_VOTES = "skippedVotes";
	private final static String PREF_KEY_TOTAL_SKIPPED_VOTES = "totalSkippedVotes";
	private final static String PREF_KEY_SKIP_VOTES_UNTIL = "skipVotesUntil";
	private final static String PREF_KEY_VOTES = "votes";

	public boolean isSkipVote() {
		long until = prefs.getLong(PREF_KEY_SKIP_VOTES_UNTIL, 0L);
		// Votes are skipped while the stored end time lies in the future; an unset value of 0
		// never skips.
		boolean skip = until > System.currentTimeMillis();
		if (skip) {
			// initialize the total from the current skip count if it was never stored
			int totalSkippedFeedbacks = prefs.getInt(PREF_KEY_TOTAL_SKIPPED_VOTES, 0);
			if (totalSkippedFeedbacks == 0) {
				setInt(PREF_KEY_TOTAL_SKIPPED_VOTES, prefs.getInt(PREF_KEY_SKIPPED_VOTES, 0));
			}
		}
		return skip;
	}
	
	public void incSkippedVotes() {
		// The running total is kept at least as large as the current skip streak, since
		// resetSkippedVotes clears only the streak.
		int totalSkippedFeedbacks = prefs.getInt(PREF_KEY_TOTAL_SKIPPED_VOTES, 0);
		totalSkippedFeedbacks++;
		
		int skippedVotes = prefs.getInt(PREF_KEY_SKIPPED_VOTES, 0);
		skippedVotes++;

		if (totalSkippedFeedbacks < skippedVotes) {
			totalSkippedFeedbacks = skippedVotes;
		}
		
		setInt(PREF_KEY_TOTAL_SKIPPED_VOTES, totalSkippedFeedbacks);
		setInt(PREF_KEY_SKIPPED_VOTES, skippedVotes);
		
		// From the third skip in a row, votes pause for five days per skip beyond two: a streak of
		// 3 pauses 5 days, 4 pauses 10 days.
		if (skippedVotes > 2) {
			long now = System.currentTimeMillis();
			long until = now + (skippedVotes - 2) * 5L * 24 * 3600 * 1000;
			setLong(PREF_KEY_SKIP_VOTES_UNTIL, until);
		}
	}

	public void incVotes() {
		int votes = prefs.getInt(PREF_KEY_VOTES, 0);
		votes++;
		setInt(PREF_KEY_VOTES, votes);
	}
	
	public int getVotes() {
		return prefs.getInt(PREF_KEY_VOTES, 0);
	}

	public int getSkippedVotes() {
		return prefs.getInt(PREF_KEY_SKIPPED_VOTES, 0);
	}

	public int getTotalSkippedVotes() {
		return prefs.getInt(PREF_KEY_TOTAL_SKIPPED_VOTES, 0);
	}

	public void resetSkippedVotes() {
		setInt(PREF_KEY_SKIPPED_VOTES, 0);
	}

	// ---------------------

	private static final String PREF_KEY_AD_SETTINGS = "adSettings";

	public void setAdSettings(AdSettings adSettings) {
		// Stored as Gson JSON text and parsed back with the same class in getAdSettings.
		setString(PREF_KEY_AD_SETTINGS, new Gson().toJson(adSettings));
	}
	
	public AdSettings getAdSettings() {
		AdSettings adSettings = null;
		try {
			// Gives null when nothing was stored or the JSON cannot be parsed, so callers must
			// handle a missing AdSettings.
			adSettings = new Gson().fromJson(prefs.getString(PREF_KEY_AD_SETTINGS, null), AdSettings.class);
		} catch (Exception ex) {
			// nothing
		}
		return adSettings;
	}

	// ---------------------

	public boolean isSearchActive() {
		return prefs.getBoolean(PREF_KEY_SEARCH_ACTIVE, false);
	}

	public void setSearchActive(boolean value) {
		setBoolean(PREF_KEY_SEARCH_ACTIVE, value, false);
	}

	// ---------------------

	public Map<String, Integer> getCategoryUsage() {
		// Format is name|count|name|count, as written by serializeMap2String.
		String val = prefs.getString(PREF_KEY_CATEGORY_USAGE, "");

		Map<String, Integer> usage = new HashMap<String, Integer>();

		if (val.length() != 0) {
			String[] vals = val.split("\\|");
			// Steps through pairs and stops before a lone trailing element; empty names and
			// non-numeric counts are skipped. A name containing "|" would shift every later pair.
			for (int i = 0; i < vals.length - 1; i += 2) {
				if (vals[i].length() != 0) {
					try {
						Integer u = Integer.valueOf(vals[i + 1]);
						usage.put(vals[i], u);
					} catch (NumberFormatException ex) {
						// ignore malformed entries
					}
				}
			}
		}

		return usage;
	}

	public void setCategoryUsage(Map<String, Integer> usage) {
		setString(PREF_KEY_CATEGORY_USAGE, serializeMap2String(usage));
	}

	// ---------------------

	public Set<String> getCategoryNames() {
		// Splitting an empty store gives one empty string, which the emptiness check drops, so the
		// result is an empty set.
		String[] all = prefs.getString(PREF_KEY_CATEGORY_NAMES, "").split("\\|");

		Set<String> names = new HashSet<String>();
		for (String s : all) {
			if (!TextUtils.isEmpty(s)) {
				names.add(s);
			}
		}
		return names;
	}

	public void setCategoryNames(Set<String> categoryNames) {
		// Names are joined with "|", so a name containing that character would be split into two
		// on reading.
		StringBuilder buf = new StringBuilder();
		if (categoryNames != null) {
			for (String name : categoryNames) {
				if (buf.length() > 0) {
					buf.append("|");
				}
				buf.append(name);
			}
		}
		setString(PREF_KEY_CATEGORY_NAMES, buf.toString());
	}

	// ---------------------

	public Map<String, Integer> getCategoryPositions() {
		return getPositionMap(PREF_KEY_CATEGORY_POSITIONS);
	}

	public void setCategoryPositions(Map<String, Integer> positions) {
		setPositionMap(PREF_KEY_CATEGORY_POSITIONS, positions);
	}

	// ---------------------

	private Map<String, Integer> getPositionMap(String key) {
		// Same name|number pair format as getCategoryUsage, e.g. "news|0|sport|1" gives {news=0,
		// sport=1}; bad numbers and empty names are skipped.
		String[] all = prefs.getString(key, "").split("\\|");

		Map<String, Integer> tmpPositions = new HashMap<String, Integer>();

		for (int i = 0; i < all.length - 1; i +=2) {
			try {
				String k = all[i];
				Integer v = Integer.valueOf(all[i + 1]);
				if (!TextUtils.isEmpty(k)) {
					tmpPositions.put(k, v);
				}
			} catch (NumberFormatException ex) {
				// nothing
			}
		}
		return tmpPositions;
	}

	private void setPositionMap(String key, Map<String, Integer> positions) {
		StringBuilder buf = new StringBuilder();
		// HashMap order is not fixed, so the stored text can differ between writes of equal maps;
		// only the pairs matter when reading.
		for (Map.Entry<String, Integer> entry : positions.entrySet()) {
			if (buf.length() > 0) {
				buf.append("|");
			}
			buf.append(entry.getKey()).append("|").append(entry.getValue());
		}
		setString(key, buf.toString());
	}

	// ---------------------

	public String getEventSubscription() {
		return prefs.getString(PREF_KEY_EVENT_SUBSCRIPTION, null);
	}

	public void setEventSubscription(String eventSubscription) {
		setString(PREF_KEY_EVENT_SUBSCRIPTION, eventSubscription);
	}

	// ---------------------

	public void setGallerySmall(boolean smallGallery) {
		// The bool resource serves as the default here and in isGallerySmall, so saving the
		// default value while the key is unset writes nothing.
		setBoolean(PREF_KEY_GALLERY_SMALL, smallGallery, context.getResources().getBoolean(R.bool.default_gallery_small));
	}
	
	public boolean isGallerySmall() {
		return prefs.getBoolean(PREF_KEY_GALLERY_SMALL, context.getResources().getBoolean(R.bool.default_gallery_small));
	}

	// ---------------------

	public void setOauth(String value) {
		setString(PREF_KEY_OAUTH, value);
	}
	
	public String getOauth() {
		return prefs.getString(PREF_KEY_OAUTH, null);
	}

	// ---------------------

	public boolean isPremiumContent() {
		return prefs.getBoolean(PREF_KEY_PREMIUM_CONTENT, false);
	}

	public void setPremiumContent(boolean value) {
		setBoolean(PREF_KEY_PREMIUM_CONTENT, value, false);
	}

	// ---------------------

	public String getInAppConsume() {
		return prefs.getString(PREF_KEY_IN_APP_CONSUME, null); 
	}

	public void setInAppConsume(String value) {
		setString(PREF_KEY_IN_APP_CONSUME, value);
	}
	
	// ---------------------

	public String getInAppPurchase() {
		return prefs.getString(PREF_KEY_IN_APP_PURCHASE, null); 
	}

	public void setInAppPurchase(String value) {
		setString(PREF_KEY_IN_APP_PURCHASE, value);
	}
	
	// ---------------------

	public List<String> getInAppSkuList() {
		String csv = prefs.getString(PREF_KEY_IN_APP_SKU_LIST, null);
		// Spaces are removed before splitting on commas, e.g. "a, b" gives [a, b]. The list comes
		// from Arrays.asList and cannot grow or shrink; null is returned when nothing was stored.
		return csv != null ? Arrays.asList(csv.replaceAll(" ", "").split(",")) : null;
	}

	public void setInAppSkuList(String csv) {
		setString(PREF_KEY_IN_APP_SKU_LIST, csv);
	}
	
	// ---------------------
	
	public String getShareServer() {
		return prefs.getString(PREF_KEY_SHARE_SERVER, "http://news.example"); 
	}
	
	public void setShareServer(String value) {
		setString(PREF_KEY_SHARE_SERVER, value);
	}
	
	// ---------------------

	public String getLoyaltyPoints() {
		return prefs.getString(PREF_KEY_LOYALTY_POINTS, null);
	}
	
	public void setLoyaltyPoints(int found, int missing) {
		SharedPreferences.Editor editor = prefs.edit();
		// Restarts the collected-id list whenever a list exists or either count differs; putString
		// with null removes the key, and both counts are stored in the same commit.
		if (getLoyaltyPoints() != null || getLoyaltyPointsFound() != found || getLoyaltyPointsMissing() != missing) {
			editor.putString(PREF_KEY_LOYALTY_POINTS, null);
			editor.putInt(PREF_KEY_LOYALTY_POINTS_MISSING, missing);
			editor.putInt(PREF_KEY_LOYALTY_POINTS_FOUND, found);
			editor.commit();
		}
	}

	public void setLoyaltyPoints(int found) {
		setInt(PREF_KEY_LOYALTY_POINTS_FOUND, found);
	}
	
	public void addLoyaltyPoint(String id) {
		String points = prefs.getString(PREF_KEY_LOYALTY_POINTS, "");

		int missing = getLoyaltyPointsMissing();
		// Ignores null ids, ids already collected (matched whole via surrounding commas) and calls
		// when no points are missing.
		if (id == null || ("," + points + ",").contains("," + id + ",") || missing == 0) {
			return;
		}

		if (points.length() == 0) {
			points = id;
		} else {
			points = points + "," + id;
		}

		// Appends the id and moves one point from missing to found in one commit, e.g. list "a,b"
		// with missing 3 and found 2 becomes "a,b,c", 2 and 3.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_LOYALTY_POINTS, points);
		editor.putInt(PREF_KEY_LOYALTY_POINTS_MISSING, getLoyaltyPointsMissing() - 1);
		editor.putInt(PREF_KEY_LOYALTY_POINTS_FOUND, getLoyaltyPointsFound() + 1);
		editor.commit();
	}

	public int getLoyaltyPointsMissing() {
		return prefs.getInt(PREF_KEY_LOYALTY_POINTS_MISSING, 0);
	}

	public int getLoyaltyPointsFound() {
		return prefs.getInt(PREF_KEY_LOYALTY_POINTS_FOUND, 0);
	}

	public String getLoyaltyPointIcon() {
		return prefs.getString(PREF_KEY_LOYALTY_POINT_ICON, "http://news.example/images/loyalty.png"); 
	}
	
	public void setLoyaltyPointIcon(String value) {
		setString(PREF_KEY_LOYALTY_POINT_ICON, value);
	}
	
	// ---------------------

	public long getLoyaltyProgramEnd() {
		return prefs.getLong(PREF_KEY_LOYALTY_PROGRAM_END, 0L);
	}
	
	public void setLoyaltyProgramEnd(Date date) {
		// Null clears the end to 0; otherwise stores epoch milliseconds.
		if (date == null) {
			setLong(PREF_KEY_LOYALTY_PROGRAM_END, 0L);
		} else {
			setLong(PREF_KEY_LOYALTY_PROGRAM_END, date.getTime());
		}
	}

	// ---------------------

	public Tenant getTenant() {
		String s = prefs.getString(PREF_KEY_TENANT, null);
		// When the stored JSON cannot be turned into a Tenant, the error is reported, the bad
		// value is removed and a default Tenant built from the context is returned; with nothing
		// stored the default is returned without a report.
		Tenant tenant = Tenant.createFromJson(context, s);
		if (tenant == null) {
			if (s != null) {
				Analytics.getInstance().trackError("AppSettings, failed to create tenant from JSON: " + s);
				setString(PREF_KEY_TENANT, null);
			}
			tenant = new Tenant(context);
		}
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		if (tenant == null) {
			setString(PREF_KEY_TENANT, null);
			return;
		} else {
			// The refresh period is updated before the tenant is saved, so the article cache check
			// uses the new tenant's period.
			setRefreshPeriod(tenant.getRefreshPeriod());
			
			setString(PREF_KEY_TENANT, new GsonBuilder().create().toJson(tenant));
		}
	}
	
	// ---------------------

	public String serializeMap2String(Map<String, Integer> usage) {
		StringBuilder val = new StringBuilder();
		// Writes key|value pairs joined by "|", the format getCategoryUsage and getPositionMap
		// parse.
		for (Map.Entry<String, Integer> entry : usage.entrySet()) {
			if (val.length() > 0) {
				val.append("|");
			}
			val.append(entry.getKey()).append("|").append(entry.getValue());
		}
		return val.toString();
	}

	// ---------------------

	private void setString(String key, String value) {
		String oldValue = prefs.getString(key, null);
		// Skips the commit when the value is unchanged, with two nulls counting as equal; a null
		// value otherwise removes the key.
		if ((oldValue == null && value == null) || (oldValue != null && oldValue.equals(value))) {
			return;
		}
			
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private void setInt(String key, int value) {
		// Unlike setString and setBoolean, this always commits, even when the value is unchanged.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	private void setLong(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	private void setBoolean(String key, boolean value, boolean defaultValue) {
		// Compares against the caller's default, so writing the default when the key is unset
		// leaves it unset.
		boolean oldValue = prefs.getBoolean(key, defaultValue);
		if (oldValue != value) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
	
	// ---------------------
	
	public void checkDatabaseVersion() {
		final int newDatabaseVersion = 53;
		// A fresh install reads the default 1, which differs from 53, so the reset also runs on
		// first start.
		int oldDatabaseVersion = prefs.getInt(PREF_KEY_DATABASE_VERSION, 1);
		if (oldDatabaseVersion != newDatabaseVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			// clear reload
			editor.putLong(PREF_KEY_LAST_ARTICLE_ACCESS, 0);
			editor.putBoolean(PREF_KEY_FORCE_RELOAD, true);
			editor.putInt(PREF_KEY_DATABASE_VERSION, newDatabaseVersion);
			editor.commit();
		}
	}

}
