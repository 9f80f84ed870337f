/*
 * Collects usage analytics for the news app and sends them to Mixpanel through a lazily created
 * singleton. resumeSession calls init on first use, which builds the Mixpanel client, identifies
 * the user and loads persisted AnalyticsSessionData through AppSettings. stopSession, or a stale
 * session found on resume, sends one aggregate session event and clears that data. In between, UI
 * code reports view changes to trackView, which credits the seconds since the shared timestamp to
 * the view being left and, when detail stats are on, sends per-view events. Most public methods do
 * nothing until sessionData exists, so resumeSession must run first; counters persist by writing
 * sessionData back through AppSettings.
 */
package com.weltadex.news.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.weltadex.news.R;
import com.weltadex.news.ad.AdAdapter;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.AdSettings;
import com.weltadex.news.model.AnalyticsSessionData;
import com.weltadex.news.view.HomeActivity;
import com.weltadex.news.view.adapter.ArticleSummaryAdapter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for Mixpanel analytics
 */
public class Analytics {
    /**
     * Event names and JSON property keys sent to Mixpanel. Several also serve as prefixes:
     * ADFETCH, ADS and ADCLICKS are joined with an ad server type, and PIS is joined with a
     * category name, to form per-server and per-category property keys.
     */
    public static final String LOADMORE = "LoadMore";

    public static final String SKIPPED = "Skipped";

    public static final String VOTES = "Votes";

    public static final String GALLERIES = "Galleries";

    public static final String IGNOREDGALLERIES = "IgnoredGalleries";

    public static final String GALLERYPAGES = "GalleryPages";

    public static final String VIDEOS = "Videos";

    public static final String IGNOREDVIDEOS = "IgnoredVideos";

    public static final String SIMILAR = "Similar";

    public static final String OTHERPAGES = "OtherPages";

    public static final String STATUS = "Status";
    public static final String TWITTER = "Twitter";
    public static final String FACEBOOK = "Facebook";
    public static final String EMAIL = "Email";
    public static final String SUMMARY = "Summary";
    public static final String CATEGORIES = "Categories";
    public static final String PLATFORM = "Platform";
    public static final String SESSIONSTART = "Session Start";
    public static final String ERROR = "Error";
    public static final String CATEGORY = "Category";
    public static final String OPEN = "Open";
    public static final String VIEWREADER = "ViewReader";
    public static final String VIEWBROWSER = "ViewBrowser";
    public static final String VIEWGALLERY = "ViewGallery";
    public static final String VIEWVIDEO = "ViewVideo";
    public static final String VIEWSUMMARIES = "ViewSummaries";
    public static final String ADS = "Ads";
    public static final String ADFETCH = "AdFetch";
    public static final String AVERAGETIME = "AverageTime";
    public static final String SUMMARYPAGES = "SummaryPages";
    public static final String READERS = "Readers";
    public static final String READERPAGES = "ReaderPages";
    public static final String LATER = "Later";
    public static final String NO = "No";
    public static final String YES = "Yes";
    public static final String ADCLICKS = "AdClicks";
    public static final String BROWSERS = "Browsers";
    public static final String PRODUCT = "Product";
    public static final String PURCHASE = "Purchase";
    public static final String TITLE = "Title";
    public static final String TYPE = "Type";
    public static final String PIS = "PIs";
    public static final String PAGES = "Pages";
    public static final String LOADTIME = "LoadTime";
    public static final String TOTALTIME = "TotalTime";
    public static final String TIME4SIMILAR = "TimeForSimilar";
    public static final String TIME4SUMMARYLIST = "TimeForSummaryList";
    public static final String EVENT = "Event";
    public static final String ACTION = "Action";
    public static final String STARTED = "Started";
    public static final String OK = "OK";
    public static final String CLOSE = "Close";
    public static final String CONTEXTMENU = "ContextMenu";
    public static final String SUMMARYLIST = "SummaryList";
    public static final String CREATED = "Created";
    public static final String PUSH = "Push";
    public static final String INSTALLAPP = "InstallApp";
    public static final String DELAYED = "Delayed";
    public static final String UNDEFINED = "Undefined";
    public static final String LASTSTART = "Last Start";
    public static final String CHANGESETTINGS = "ChangeSettings";
    public static final String MENU = "Menu";

    private static Analytics instance = null;
    public static final String VOTESKIP = "SkipVoting";
    public static final String STARTSESSION = "StartSession";
    public static final String REFRESHCATEGORIES = "RefreshCategories";
    public static final String BACK = "Back";
    public static final String NONE = "None";
    public static final String TOPIC = "Topic";
    public static final String SWIPE = "Swipe";
    public static final String ADDBOOKMARK = "AddBookmark";
    public static final String NOTIFICATION = "Notification";
    public static final String SHARE = "Share";
    public static final String TIME4BROWSERS = "TimeForBrowsers";
    public static final String TIME4READERS = "TimeForReaders";
    public static final String TIME4SUMMARIES = "TimeForSummaries";
    public static final String TIME4GALLERIES = "TimeForGalleries";
    public static final String TIME4VIDEOS = "TimeForVideos";
    public static final String EXIT = "Exit";
    public static final String TIME4CATLIST = "TimeForCategoryList";
    public static final String TIME = "Time";
    public static final String VOTENOTIFICATION = "SetVoteNotification";
    public static final String EXITPAGE = "ExitPage";
    public static final String ACCEPTPROMO = "AcceptPromo";
    public static final String LOYALTYPOINTS = "LoyaltyPoints";
    public static final String NEWSCOUNTRY = "NewsCountry";
    public static final String LANGUAGE = "Language";
    public static final String TIME4ADS = "TimeForAds";
    public static final String PUBLISHER = "Publisher";
    /**
     * Written as a people property in setAccessToken so the stored access token can be read on the
     * Mixpanel profile.
     */
    public static final String LASTNAME = "$last_name";
    public static final String PREMIUM = "Premium";
    /**
     * Upper bound in seconds (one hour) for a reported duration; putTime omits larger values and
     * trackSession checks the session's wall time against it.
     */
    public static final long MAX_TIME = 3600L;

    private static final String LOG_TAG = Analytics.class.getSimpleName();

    /**
     * Milliseconds (one hour). resumeSession keeps a started session if the last recorded
     * transition is more recent than this.
     */
    public static final long SESSION_TIMEOUT = 3600000L;
    /**
     * Null until init runs; every method that talks to Mixpanel relies on init having been called.
     */
    private MixpanelAPI mixpanel;
    /**
     * Counters for the current batch of summaries; resumeSession and initSummaries reset them, and
     * trackViewSummary reports and clears readSummaries and time4Summaries.
     */
    private int readSummaries = 0;
    private int readerPages = 0;
    private int numSummaryList = 0;
    private int numSimilar = 0;
    private int numLoadMore = 0;
    private int numContextMenus = 0;
    /**
     * Seconds spent in LOADBROWSER before the page opened; trackBrowser and trackVideo add it to
     * their viewing time, and initReader resets it.
     */
    private int time4LoadBrowser = 0;
    private int time4SummaryList = 0;
    private int time4Similar = 0;
    /**
     * Wall-clock milliseconds of the last view transition or session start. It is 0 after
     * stopSession, so the next resumeSession always starts a fresh session.
     */
    private long timestamp;
    private int time4Summaries = 0;
    private String category;
    private String topic;
    private String open;
    private String publisher;
    private String title;
    /**
     * Content type of the summary currently shown. If it is still VIDEO or GALLERY when the user
     * moves to another summary, the item counts as ignored; trackViewInt resets it to INIT once
     * such content is actually opened.
     */
    private VIEWTYPE currentContent;
    /**
     * Set by isSessionDataMissing when a call arrives before init; init then sends one error event
     * and clears it.
     */
    private boolean sessionDataMissing;
    private AnalyticsSessionData sessionData;

    /**
     * The view currently on screen. Starting at INIT guarantees that the first trackView call is
     * processed.
     */
    private VIEWTYPE view = VIEWTYPE.INIT;
    /**
     * Gates the detailed per-view Mixpanel events; session totals are collected regardless.
     */
    private boolean isDetailstats;
    private boolean isLocal = false;
    private boolean isSearch = false;
    private AppSettings appSettings;
    private String piName;

    /**
     * Synchronized so concurrent first calls create a single instance. Initialisation is deferred
     * to init because it needs a Context.
     */
    public static synchronized Analytics getInstance() {
        if(instance == null)
            instance = new Analytics();

        return instance;
    }

    private Analytics() {
    }

    /**
     * Creates the settings and Mixpanel client before anything else, because trackError below and
     * all later calls need mixpanel. Ensures a stored access token exists, loads session data,
     * fills in a missing country, then identifies the user and registers super properties.
     * setAccessToken is called with firstLogin false, so no install event is sent here.
     */
    private void init(Context context) {
        Log.d(LOG_TAG, "Init analytics");
        appSettings = new AppSettings(context);

        // Initialize the library with the Mixpanel project token and application context
        String mixpanelid = context.getResources().getString(R.string.mixpanelid);
        // no mixpanel id configured: use the default one
        if (mixpanelid.length() == 0)
            mixpanelid = "YOUR_MIXPANEL_TOKEN";
        // When the resolved id is still the default token and appSettings.isSimply() is false, the
        // test token is used instead.
        if (mixpanelid.equals("YOUR_MIXPANEL_TOKEN") && !appSettings.isSimply())
            mixpanelid = "YOUR_MIXPANEL_TEST_TOKEN";
        mixpanel = MixpanelAPI.getInstance(context, mixpanelid);
        if(sessionDataMissing) {
            trackError("Missing sessionData");
            sessionDataMissing = false;
        }

        String token = appSettings.getAccessToken();
        if (token == null)
            appSettings.setAccessToken(getUuid(context));
        sessionData = appSettings.getSessionData();
        // country parameter may be missing --> set according to appSettings
        if (sessionData.getCountry() == null)
            sessionData.setCountry(appSettings.getCountryCode());
        isDetailstats = appSettings.isDetailStats();
        setAccessToken(appSettings.getAccessToken(), false);
        mixpanel.getPeople().set(LANGUAGE, Locale.getDefault().getLanguage());
        mixpanel.getPeople().set(NEWSCOUNTRY, sessionData.getCountry());
        registerSuperProperties(sessionData.getCountry());
    }

    /**
     * Null tokens are ignored. Re-identification happens only when the token differs from
     * Mixpanel's current distinct id. The token is persisted only when it differs from the stored
     * one, which avoids a redundant settings write on every init.
     */
    public void setAccessToken(String token, boolean firstLogin) {
        if (token != null) {
            if (!token.equals(mixpanel.getDistinctId())) {
                mixpanel.identify(token);
                mixpanel.getPeople().identify(token);
            }
            // required to distinguish local id (android_id) and access token in mixpanel easier later on
            mixpanel.getPeople().set(LASTNAME, token);

            // Uses the private two-argument track, so the install event is sent even when detail
            // stats are off.
            if (firstLogin) track(INSTALLAPP, new JSONObject());
            // no need to update access token in case it doesn't change
            if (!token.equals(appSettings.getAccessToken()))
                appSettings.setAccessToken(token);
        }
    }

    /**
     * Derives the device id used as the initial access token, falling back to a random UUID when
     * the platform id is unusable.
     */
    private String getUuid(Context context) {
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // fall back to a random uuid for missing, known duplicate or too short android ids
        if (uuid == null || "9774d56d682e549c".equals(uuid) || uuid.length() < 14) {
            uuid = UUID.randomUUID().toString();
        }

        // Make country specific in case several country specific apps are installed on one device
        String countryCode = context.getResources().getString(R.string.countryCode);
        // Only a resource value of three or more characters is prepended. A two-letter code leaves
        // the id unchanged; for example, "abc" turns id X into "abcX".
        if (countryCode != null && countryCode.length() > 2)
            uuid = countryCode + uuid;
        return uuid;
    }

    /**
     * Acts only when the country actually changes. It re-runs init, which replaces sessionData
     * with what appSettings returns, then stores the new country, persists it and re-registers the
     * super properties so later events carry the new country.
     */
    public void setCountry(Activity activity, String country) {
        if (!isSessionDataMissing() && country != null && !country.equals(sessionData.getCountry())) {
            init(activity);

            sessionData.setCountry(country);
            appSettings.setSessionData(sessionData);
            registerSuperProperties(country);
            mixpanel.getPeople().set(NEWSCOUNTRY, country);
        }
    }

    /**
     * Starts a new session unless the current one is still active
     */
    public void resumeSession(Activity activity) {
        // First call after process start: init builds Mixpanel and loads the persisted session
        // data.
        if (sessionData == null)
            init(activity);

        // When cached articles are stale and the network is up, a reload is forced. Outside
        // HomeActivity the app returns to HomeActivity (CLEAR_TOP removes the activities above it)
        // and this call ends without touching the session. In HomeActivity the session logic
        // continues.
        if (appSettings.isArticleCacheExpired() && BaseNewsClientTask.isNetworkActive(activity)) {
            appSettings.setForceReload(true);
            if (!activity.getClass().equals(HomeActivity.class)) {
                appSettings.updateArticleCacheExpiration();
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                return; // Force content reload via HomeActivity
            }
        }

        // A session that is still marked started is kept if the last transition was under an hour
        // ago; for example, a timestamp 10 minutes old returns here. After a process restart
        // timestamp is 0, so a persisted open session is always reported as delayed and a new one
        // begins.
        if(sessionData.isSessionStarted()) {
            if (timestamp > 0 && System.currentTimeMillis() - timestamp < SESSION_TIMEOUT)
                return;

            // missed to be closed
            initUndefinedAdEvents();
            trackSession(true);
            sessionData.clear();
        }
        Log.d(LOG_TAG, "Start session");
        sessionData.startSession();
        timestamp = System.currentTimeMillis();

        // Clears the in-memory per-batch counters so nothing from a previous session leaks into
        // the new one.
        readSummaries = 0;
        numSummaryList = 0;
        numSimilar = 0;
        numLoadMore = 0;
        numContextMenus = 0;
        time4LoadBrowser = 0;
        time4SummaryList = 0;
        time4Similar = 0;
        time4Summaries = 0;
        readerPages = 0;
    }

    /**
     * Tracks and closes the current session
     */
    public void stopSession(Activity activity) {
        // Order matters. trackView(EXIT) first credits the time of the current view and flushes
        // any pending summary batch into sessionData. trackSession then reports it, and only
        // afterwards is the data cleared and persisted. Resetting timestamp to 0 makes the next
        // resume start a new session.
        if(sessionData.isSessionStarted()) {
            initUndefinedAdEvents();
            trackView(VIEWTYPE.EXIT, Analytics.EXIT);
            trackSession(false);
            mixpanel.flush();
            sessionData.clear();
            appSettings.setSessionData(sessionData);
            timestamp = 0;
        }
    }

    /**
     * Runs only when additional ad settings exist, meaning more than one ad server. This is the
     * same condition under which trackSession exports per-server ad events; it registers keys for
     * the primary server and for each extra one.
     */
    private void initUndefinedAdEvents() {
        AdSettings adSettings = appSettings.getAdSettings();
        if (adSettings != null) {
            List<AdSettings> more = adSettings.getMore();
            if (more != null && more.size() > 0) {
                initUndefinedAdEvents(AdAdapter.getAdservertype(adSettings));
                for (AdSettings moreSettings : more)
                    initUndefinedAdEvents(AdAdapter.getAdservertype(moreSettings));
            }
        }
    }

    /**
     * Registers the three per-server keys. For a server type T these are "AdFetchT", "AdsT" and
     * "AdClicksT", matching the keys incAdEvents uses in adFetch, adTrack and adClick.
     */
    private void initUndefinedAdEvents(String adservertype) {
        sessionData.initUndefinedAdEvent(ADFETCH + adservertype);
        sessionData.initUndefinedAdEvent(ADS + adservertype);
        sessionData.initUndefinedAdEvent(ADCLICKS + adservertype);
    }

    /**
     * trackSharing sends the ordinal as the PREMIUM property (UNDEFINED = 0 through VOTERESULT =
     * 4), so reordering these values changes reported data.
     */
    public enum SHARETYPE {
        UNDEFINED,
        PREMIUM,
        RECOMMEND,
        VOTE,
        VOTERESULT
    }

    /**
     * The states trackViewInt switches on. getExitPage turns their names into page labels, so
     * renaming them changes reported exit pages.
     */
    public enum VIEWTYPE {
        INIT,
        CATEGORY,
        SUMMARY,
        LIST,
        SIMILAR,
        READER,
        BROWSER,
        LOADBROWSER,
        EXIT,
        GALLERY,
        VIDEO,
        AD
    }

    /**
     * To be called whenever new summaries have been loaded
     */
    public void initSummaries(String category, boolean isLocal, boolean isSearch) {
        if(!isSessionDataMissing()) {
            if(time4Summaries != 0) {
                // trigger missed summary
                Log.d(LOG_TAG,"Missing trackViewSummary()");
                sessionData.addTime4Summaries(time4Summaries);
                sessionData.addSummaryPages(readSummaries);
            }

            readSummaries = 0;
            numSummaryList = 0;
            numSimilar = 0;
            numLoadMore = 0;
            numContextMenus = 0;
            time4SummaryList = 0;
            time4Similar = 0;
            time4Summaries = 0;

            this.category = category;
            this.isLocal = isLocal;
            this.isSearch = isSearch;
            // With INIT, the first setSummary of the new batch does not count anything as ignored.
            this.currentContent = VIEWTYPE.INIT;
        }
    }

    /**
     * To be called immediately whenever data from a new summary needs to be remembered for later analytics tracking
     */
    public void setSummary(int position, String title, String topic, String publisher, String piName, VIEWTYPE nextContent) {
        if(!isSessionDataMissing()) {
            // Moving to a new summary while currentContent is still VIDEO or GALLERY means that
            // content was never opened, so it is counted as ignored. INIT leaves currentContent
            // unchanged.
            if(nextContent != VIEWTYPE.INIT) {
                if(currentContent == VIEWTYPE.VIDEO) {
                    sessionData.incIgnoredVideos();
                    appSettings.setSessionData(sessionData);
                } else if(currentContent == VIEWTYPE.GALLERY) {
                    sessionData.incIgnoredGalleries();
                    appSettings.setSessionData(sessionData);
                }

                currentContent = nextContent;
            }

            // if this is called while previous view is still AD then log previous view
            if (view == VIEWTYPE.AD) {
                long timer = System.currentTimeMillis();
                // Integer division truncates to whole seconds; 12,500 ms gives 12.
                long diff = (timer - timestamp) / 1000;
                sessionData.addTime4Ads(diff);
                view = VIEWTYPE.SUMMARY;
                timestamp = timer;
            } else if (view == VIEWTYPE.CATEGORY) {
                long timer = System.currentTimeMillis();
                long diff = (timer - timestamp) / 1000;
                time4Summaries += diff;
                view = VIEWTYPE.SUMMARY;
                timestamp = timer;
            }

            // A negative position skips the read counter and the page impression, while the
            // article details below are still updated.
            if(position >= 0) {
                readSummaries += 1;
                incPageImpression();
            }

            this.title = title;
            // A null topic keeps the previous one; title, publisher and piName are overwritten
            // even with null.
            if(topic != null)
                this.topic = topic;
            this.publisher = publisher;
            this.piName = piName;
        }
    }

    public void setPiName(String piName) {
        this.piName = piName;
    }

    /**
     * Increments the impression counter of the current category, named by APIConstants from
     * category, isLocal and isSearch. If piName is set, its counter is incremented too, with
     * spaces turned into underscores ("Top News" becomes "Top_News"). trackSession reports these
     * counters as PIs<name> properties.
     */
    private void incPageImpression() {
        sessionData.incCategory(APIConstants.getCategoryName(category, isLocal, isSearch));
        if (!TextUtils.isEmpty(this.piName)) {
            // spaces are replaced by underscores
            sessionData.incCategory(piName.replace(' ', '_'));
        }
    }

    public void incLoyaltyPoints() {
        sessionData.incLoyaltyPoints();
    }

    /**
     * Trigger when opening the article reader. Tracking happens when closing the article reader with trackView() again
     */
    public void initReader(String open, int pages) {
        Log.d(LOG_TAG, "initReader()");
        if(!isSessionDataMissing()) {
            this.open = open;
            readerPages = 0;
            time4LoadBrowser = 0;
        }
    }

    /**
     * Trigger when a new page of article reader is read. Tracking happens when closing the article reader with trackView() again
     */
    public void readPage(int pageNo) {
        Log.d(LOG_TAG, "readPage(" + pageNo + ")");
        if(!isSessionDataMissing()) {
            readerPages++;
            incPageImpression();
        }
    }

    /**
     * Checks the current cursor row in order: a video value gives VIDEO, then a positive gallery
     * size gives GALLERY, then positive pages gives READER, otherwise BROWSER. Any exception while
     * reading gives INIT, which setSummary treats as keeping the current content type.
     */
    public static VIEWTYPE getAnalyticsViewType(Cursor cursor) {
        VIEWTYPE result = VIEWTYPE.BROWSER;
        try {
            if (cursor.getString(ArticleSummaryAdapter.COL_VIDEO) != null)
                result = VIEWTYPE.VIDEO;
            else if (cursor.getInt(ArticleSummaryAdapter.COL_GALLERY_SIZE) > 0)
                result = VIEWTYPE.GALLERY;
            else if (cursor.getInt(ArticleSummaryAdapter.COL_PAGES) > 0)
                result = VIEWTYPE.READER;
        } catch (Exception e) {
            result = VIEWTYPE.INIT;
        }

        return result;
    }

    /**
     * To be called when an ad is clicked
     */
    public void adClick(String adServerType) {
        if(!isSessionDataMissing()) {
            sessionData.incAdEvents(ADCLICKS, adServerType);
            sessionData.incAdClicks();
            appSettings.setSessionData(sessionData);
            Log.d(LOG_TAG, "AdClicks adServerType=" + adServerType);
        }
    }

    /**
     * To be called in case an AD has been layed out and shown to the user
     */
    public void adTrack(String adServerType) {
        if(!isSessionDataMissing()) {
            trackViewInt(VIEWTYPE.AD, SWIPE);
            sessionData.incAdEvents(ADS, adServerType);
            sessionData.incAds();
            appSettings.setSessionData(sessionData);
            Log.d(LOG_TAG, "Ads adServerType=" + adServerType);
        }
    }

    /**
     * To be called in case a valid Ad response was returned
     */
    public void adFetch(String adServerType) {
        if(!isSessionDataMissing()) {
            sessionData.incAdEvents(ADFETCH, adServerType);
            sessionData.incAdFetch();
            appSettings.setSessionData(sessionData);
            Log.d(LOG_TAG, "AdFetch: adServerType=" + adServerType);
        }
    }

    /**
     * Only increments the in-memory counter reported as ContextMenu in the summary event; it works
     * even before init.
     */
    public void showMenu() {
        numContextMenus++;
    }

    public void otherPages() {
        if(!isSessionDataMissing())
            sessionData.incOtherPages();
    }

    public void setPush() {
        if(!isSessionDataMissing())
            sessionData.setPush(true);
    }

    /**
     * Delegates with SWIPE as the close reason.
     */
    public void trackView(VIEWTYPE newView, Context context) {
        trackView(newView, SWIPE);
    }

    /**
     * Triggered upon every view change. Fired when a view was left and a new one was loaded.
     */
    public void trackView(VIEWTYPE newView, String close) {
        if(!isSessionDataMissing()) {
            try {
                trackViewInt(newView, close);
            } catch(Exception e) {
                trackError("Exception in trackView() " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Credits the whole seconds since the last transition to the view being left, then makes
     * newView current.
     */
    private void trackViewInt(VIEWTYPE newView, String close) {
        long timer = System.currentTimeMillis();
        long diff = (timer - timestamp) / 1000;

        // Repeats of the same view within 3 seconds are ignored, and the timestamp is not reset,
        // so that time keeps accumulating. For example, SUMMARY to SUMMARY after 2 s does nothing,
        // while after 5 s the 5 s are credited. Leaving INIT is always processed.
        if (view != newView || diff > 3 || view == VIEWTYPE.INIT) {
            switch (view) {
                case CATEGORY:
                    sessionData.addTime4Categories(diff);
                    break;
                case SUMMARY:
                    time4Summaries += diff;
                    // Summary time accumulates across summaries; the batch event is sent only when
                    // the user returns to the category list or exits.
                    if (newView == VIEWTYPE.CATEGORY ||
                            newView == VIEWTYPE.EXIT) {
                        trackViewSummary(close);
                    }
                    break;
                // For the views below, leaving with EXIT flushes the pending summary batch so its
                // time and pages are not lost at session end.
                case LIST:
                    time4SummaryList += diff;
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                case SIMILAR:
                    numSimilar += 1;
                    time4Similar += diff;
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                // Resetting currentContent marks the video as opened, so the next setSummary does
                // not count it as ignored.
                case VIDEO:
                    currentContent = VIEWTYPE.INIT;
                    trackVideo(diff, close);
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                case GALLERY:
                    currentContent = VIEWTYPE.INIT;
                    trackGallery(diff, close);
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                case READER:
                    currentContent = VIEWTYPE.INIT;
                    trackReader(diff, close);
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                case BROWSER:
                    currentContent = VIEWTYPE.INIT;
                    trackBrowser(diff, close);
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                // Load time is kept apart and added to browser or video time when that view
                // closes.
                case LOADBROWSER:
                    time4LoadBrowser += diff;
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                // Returning here keeps view as AD and leaves timestamp unchanged. A following
                // setSummary then credits the whole elapsed time to ads.
                case AD:
                    // If one Ad swipes to another directly, only track one mixpanel event or simply ignore them if summary follows
                    if (newView == VIEWTYPE.BROWSER || newView == VIEWTYPE.LOADBROWSER || newView == VIEWTYPE.SUMMARY)
                        return;
                    sessionData.addTime4Ads(diff);
                    if (newView == VIEWTYPE.EXIT) {
                        // trigger missed summary
                        trackViewSummary(EXIT);
                    }
                    break;
                default:
                    break;
            }

            // EXIT never becomes the current view, so getExitPage in trackSession still reports
            // the page the user left. The timestamp is updated in every case.
            if (newView != VIEWTYPE.EXIT)
                this.view = newView;
            timestamp = timer;
        }
    }

    /**
     * Sends the event with no properties, and only while detail stats are enabled.
     */
    public void track(String event) {
        // only tracked when detail stats are enabled
        if (isDetailstats) {
            track(event, new JSONObject());
        }
    }

    /**
     * Unlike the public overload, this sends regardless of isDetailstats; setAccessToken relies on
     * it for the install event.
     */
    private void track(String event, JSONObject properties) {
        JSONObject props = new JSONObject();
        Log.d(LOG_TAG, "Track " + event + ": " + props.toString());
        mixpanel.track(event, props);
    }

    /**
     * Closes a summary batch. The average time per summary is time4Summaries / readSummaries in
     * whole seconds (90 s over 6 summaries gives 15). It is 0 without detail stats or without
     * reads, which avoids dividing by zero.
     */
    private void trackViewSummary(String close) {
        int time4;

        if(!isSessionDataMissing()) {
            if (isDetailstats && readSummaries > 0) {
                time4 = time4Summaries / readSummaries;
            } else
                time4 = 0;

            sessionData.addTime4Summaries(time4Summaries);

            sessionData.addSummaries(1);
            sessionData.addSummaryPages(readSummaries);

            // Adds this batch's reads to the per-category usage stored in settings; a stored 7
            // plus 3 reads gives 10, and a missing entry starts at 3.
            Map<String, Integer> categoryusage = appSettings.getCategoryUsage();
            Integer numread = categoryusage.get(category);
            if (numread == null)
                numread = readSummaries;
            else
                numread += readSummaries;
            categoryusage.put(category, numread);
            appSettings.setCategoryUsage(categoryusage);

            appSettings.setSessionData(sessionData);
            if (isDetailstats) {
                JSONObject props = new JSONObject();
                try {
                    props.put(CATEGORY, category);
                    putTime(props, SUMMARYPAGES, readSummaries);
                    putTime(props, AVERAGETIME,time4);
                    props.put(SUMMARYLIST, numSummaryList);
                    props.put(SIMILAR, numSimilar);
                    props.put(TIME4SUMMARYLIST, time4SummaryList);
                    putTime(props, TIME4SIMILAR, time4Similar);
                    props.put(CONTEXTMENU, numContextMenus);
                    props.put(LOADMORE, numLoadMore);
                    props.put(CLOSE, close);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
                }
                Log.d(LOG_TAG, "Track view summaries: " + props.toString());
                mixpanel.track(VIEWSUMMARIES, props);
            }

            // Clearing these lets initSummaries see that the batch was reported and not count it
            // again.
            readSummaries = 0;
            time4Summaries = 0;
        }
    }

    /**
     * Sends one aggregate event per session. delayed marks a session that was closed late by
     * resumeSession instead of by stopSession. diff is the session's wall-clock length in seconds.
     */
    private void trackSession(boolean delayed) {
        if(!isSessionDataMissing()) {
            long diff = (System.currentTimeMillis() - sessionData.getStart()) / 1000;

            JSONObject props = new JSONObject();
            try {
                props.put(DELAYED, delayed);
                // Sums only the times actually reported; putTime returns 0 for any value above
                // MAX_TIME and omits it.
                long total = 0;
                total += putTime(props, TIME4SUMMARIES, sessionData.getTime4Summaries());
                total += putTime(props, TIME4READERS, sessionData.getTime4Readers());
                total += putTime(props, TIME4BROWSERS, sessionData.getTime4Browsers());
                total += putTime(props, TIME4GALLERIES, sessionData.getTime4Galleries());
                total += putTime(props, TIME4VIDEOS, sessionData.getTime4Videos());
                total += putTime(props, TIME4ADS, sessionData.getTime4Ads());
                // If the session lasted at most an hour and the unattributed remainder exceeds the
                // recorded category time, the remainder is reported as category list time and diff
                // as the total. Example: diff 600, total 400, categories 150 gives
                // TimeForCategoryList 200 and TotalTime 600. With categories 250, the recorded 250
                // is used and TotalTime is 650.
                if (diff <= MAX_TIME && sessionData.getTime4Categories() <= MAX_TIME && (diff - total) > sessionData.getTime4Categories()) {
                    props.put(TIME4CATLIST, diff - total);
                    props.put(TOTALTIME, diff);
                }
                else {
                    total += putTime(props, TIME4CATLIST, sessionData.getTime4Categories());
                    props.put(TOTALTIME, total);
                }
                props.put(STARTED, sessionData.getStarted());
                props.put(SUMMARYPAGES, sessionData.getSummaryPages());
                props.put(READERPAGES, sessionData.getReaderPages());
                props.put(READERS, sessionData.getReaders());
                props.put(BROWSERS, sessionData.getBrowsers());
                props.put(CATEGORIES, sessionData.getSummaries());
                props.put(VOTES, sessionData.getVotes());
                props.put(GALLERIES, sessionData.getGalleries());
                props.put(GALLERYPAGES, sessionData.getGalleryPages());
                props.put(IGNOREDGALLERIES, sessionData.getIgnoredGalleries());
                props.put(VIDEOS, sessionData.getVideos());
                props.put(IGNOREDVIDEOS, sessionData.getIgnoredVideos());
                props.put(ADFETCH, sessionData.getAdFetch());
                props.put(ADS, sessionData.getAds());
                props.put(ADCLICKS, sessionData.getAdClicks());
                // track AdServerType related events only if there are more than one
                AdSettings adSettings = appSettings.getAdSettings();
                // Per-server ad counters are exported only with more than one ad server, the same
                // condition under which initUndefinedAdEvents registers their keys.
                if (adSettings != null) {
                    List<AdSettings> more = adSettings.getMore();
                    if (more != null && more.size() > 0) {
                        for (Map.Entry<String, Integer> mapEntry : sessionData.getAdEvents().entrySet())
                            props.put(mapEntry.getKey(), mapEntry.getValue());
                    }
                }
                props.put(SIMILAR, sessionData.getSimilar());
                props.put(OTHERPAGES, sessionData.getOtherPages());
                // Page impressions are the sum of all the listed page-like counters.
                props.put(PIS, sessionData.getSummaryPages() +
                        sessionData.getReaderPages() +
                        sessionData.getVideos() +
                        sessionData.getBrowsers() +
                        sessionData.getGalleryPages() +
                        sessionData.getOtherPages() +
                        sessionData.getSimilar() +
                        sessionData.getVotes());
                Set<String> categories = appSettings.getCategoryNames();
                // Per-category impressions are reported only when appSettings.isSimply() is true
                // or country selection is inactive. Every known category name gets a property,
                // with 0 for categories that had no impressions.
                if (appSettings.isSimply() || !appSettings.isCountrySelectionActive()) {
                    Iterator iterator = sessionData.getCategories().entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Integer> pair = (Map.Entry) iterator.next();
                        categories.remove(pair.getKey());
                        props.put(PIS + pair.getKey(), pair.getValue());
                    }
                    // report zero for the remaining categories without impressions
                    iterator = categories.iterator();
                    while (iterator.hasNext()) {
                        String categoryName = (String) iterator.next();
                        props.put(PIS + categoryName, 0);
                    }
                }
                props.put(EXITPAGE, getExitPage());
                props.put(PUSH, (sessionData.isPush()) ? "true" : "false");
                if (appSettings.getLoyaltyProgramEnd() > 0)
                    props.put(LOYALTYPOINTS, sessionData.getLoyaltypoints());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to add mixpanel property " + e);
            }
            Log.d(LOG_TAG, "Track session: " + props.toString());
            // Emitted under STARTSESSION at session end. The people properties record the session
            // start time, and flush sends the data right away.
            mixpanel.track(STARTSESSION, props);
            mixpanel.getPeople().set(LASTSTART, sessionData.getStart());
            mixpanel.getPeople().set(STARTSESSION, sessionData.getStart());
            mixpanel.flush();
        }
    }

    /**
     * Maps the last view to the page label reported as ExitPage. INIT and CATEGORY report
     * "CategoryList"; LIST and SIMILAR count as Summary; LOADBROWSER counts as Browser; EXIT and
     * anything else report an empty string.
     */
    private String getExitPage() {
        String exitpage;

        switch(view) {
            case INIT:
                exitpage = "CategoryList";
                break;
            case CATEGORY:
                exitpage = "CategoryList";
                break;
            case SUMMARY:
                exitpage = toCamelCase(VIEWTYPE.SUMMARY);
                break;
            case LIST:
                exitpage = toCamelCase(VIEWTYPE.SUMMARY);
                break;
            case SIMILAR:
                exitpage = toCamelCase(VIEWTYPE.SUMMARY);
                break;
            case READER:
                exitpage = toCamelCase(VIEWTYPE.READER);
                break;
            case BROWSER:
                exitpage = toCamelCase(VIEWTYPE.BROWSER);
                break;
            case LOADBROWSER:
                exitpage = toCamelCase(VIEWTYPE.BROWSER);
                break;
            case VIDEO:
                exitpage =  toCamelCase(VIEWTYPE.VIDEO);
                break;
            case GALLERY:
                exitpage =  toCamelCase(VIEWTYPE.GALLERY);
                break;
            case AD:
                exitpage =  toCamelCase(VIEWTYPE.AD);
                break;
            case EXIT:
                exitpage = "";
                break;
            default:
                exitpage = "";
        }

        return exitpage;
    }

    /**
     * Uppercases the first character and lowercases the rest, so "SUMMARY" becomes "Summary" and
     * "AD" becomes "Ad". Locale.US keeps the result independent of the device locale, for example
     * Turkish dotted i.
     */
    private String toCamelCase(VIEWTYPE type) {
        String runner = type.toString();
        return runner.substring(0, 1).toUpperCase(Locale.US) + runner.substring(1).toLowerCase(Locale.US);
    }

    /**
     * time is the seconds spent in the reader, and pages come from readPage calls since
     * initReader. The session totals are persisted, and the event is sent only with detail stats.
     */
    private void trackReader(long time, String close) {
        if(!isSessionDataMissing()) {
            sessionData.addTime4Readers(time);
            sessionData.incReaders();
            sessionData.addReaderPages(readerPages);
            appSettings.setSessionData(sessionData);
            if (isDetailstats) {
                JSONObject props = new JSONObject();
                try {
                    props.put(CATEGORY, category);
                    props.put(TOPIC, topic);
                    props.put(TITLE, title);
                    props.put(PUBLISHER, publisher);
                    props.put(OPEN, open);
                    putTime(props, TIME, time);
                    props.put(PAGES, readerPages);
                    props.put(CLOSE, close);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
                }
                Log.d(LOG_TAG, "Track reader: " + props.toString());
                mixpanel.track(VIEWREADER, props);
            }
        }
    }

    /**
     * The stored browser time includes the load time measured in LOADBROWSER. The event reports
     * the two times separately, and opening a browser counts one page impression.
     */
    private void trackBrowser(long time, String close) {
        if(!isSessionDataMissing()) {
            sessionData.addTime4Browsers(time4LoadBrowser + time);
            sessionData.incBrowsers();
            incPageImpression();
            appSettings.setSessionData(sessionData);
            if (isDetailstats) {
                JSONObject props = new JSONObject();
                try {
                    props.put(CATEGORY, category);
                    props.put(TOPIC, topic);
                    props.put(TITLE, title);
                    props.put(PUBLISHER, publisher);
                    props.put(OPEN, open);
                    putTime(props, TIME, time);
                    putTime(props, LOADTIME, time4LoadBrowser);
                    props.put(CLOSE, close);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
                }
                Log.d(LOG_TAG, "Track browser: " + props.toString());
                mixpanel.track(VIEWBROWSER, props);
            }
        }
    }

    /**
     * Gallery pages come from readerPages, the same counter that readPage increments, so gallery
     * paging must call readPage.
     */
    private void trackGallery(long time, String close) {
        if(!isSessionDataMissing()) {
            sessionData.addTime4Galleries(time);
            sessionData.incGalleries();
            sessionData.addGalleryPages(readerPages);
            appSettings.setSessionData(sessionData);
            if (isDetailstats) {
                JSONObject props = new JSONObject();
                try {
                    props.put(CATEGORY, category);
                    props.put(TOPIC, topic);
                    props.put(TITLE, title);
                    props.put(PUBLISHER, publisher);
                    props.put(OPEN, open);
                    putTime(props, TIME, time);
                    props.put(PAGES, readerPages);
                    props.put(CLOSE, close);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
                }
                Log.d(LOG_TAG, "Track gallery: " + props.toString());
                mixpanel.track(VIEWGALLERY, props);
            }
        }
    }

    /**
     * Like trackBrowser, the stored video time includes time4LoadBrowser, and each video counts
     * one page impression.
     */
    private void trackVideo(long time, String close) {
        if(!isSessionDataMissing()) {
            sessionData.addTime4Videos(time4LoadBrowser + time);
            sessionData.incVideos();
            incPageImpression();
            appSettings.setSessionData(sessionData);
            if (isDetailstats) {
                JSONObject props = new JSONObject();
                try {
                    props.put(CATEGORY, category);
                    props.put(TOPIC, topic);
                    props.put(TITLE, title);
                    props.put(PUBLISHER, publisher);
                    props.put(OPEN, open);
                    putTime(props, TIME, time);
                    putTime(props, LOADTIME, time4LoadBrowser);
                    props.put(CLOSE, close);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
                }
                Log.d(LOG_TAG, "Track video: " + props.toString());
                mixpanel.track(VIEWVIDEO, props);
            }
        }
    }

    /**
     * A vote counts toward the session totals and as one page impression in the current category.
     */
    public void trackVote() {
        if(!isSessionDataMissing()) {
            sessionData.incVotes();
            incPageImpression();
            appSettings.setSessionData(sessionData);
        }
    }

    /**
     * Tracks the vote notification setting
     */
    public void trackVoteNotification(String type) {
        if (isDetailstats) {
            JSONObject props = new JSONObject();
            try {
                props.put(TYPE, type);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
            }
            Log.d(LOG_TAG, "Track vote notification: " + props.toString());
            mixpanel.track(VOTENOTIFICATION, props);
        }
    }

    /**
     * piName is cleared before counting the impression, so only the category counter increases.
     * Later impressions also skip the piName counter until setSummary or setPiName sets it again.
     */
    public void trackSimilar() {
        if(!isSessionDataMissing()) {
            sessionData.incSimilar();
            piName = null;
            incPageImpression();
            appSettings.setSessionData(sessionData);
        }
    }

    /**
     * Track voting stats
     */
    public void trackSkipVoting(Context context) {
        if (isDetailstats) {
            JSONObject props = new JSONObject();
            try {
                props.put(SKIPPED, appSettings.getTotalSkippedVotes());
                props.put(VOTES, appSettings.getVotes());
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
            }
            Log.d(LOG_TAG, "Track skip voting: " + props.toString());
            mixpanel.track(VOTESKIP, props);
        }
    }

    /**
     * Errors are always tracked, even if detail stats are disabled
     */
    public void trackError(String message) {
        JSONObject props = new JSONObject();
        try {
            props.put(ERROR, message);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
        }
        Log.d(LOG_TAG, "Track error: " + props.toString());
        mixpanel.track(ERROR, props);
        mixpanel.flush();
    }

    /**
     * Article details are attached only while a summary is on screen, because title, topic and
     * publisher belong to the last summary shown.
     */
    public void trackSharing(String platform, String status, SHARETYPE sharetype) {
        if(!isSessionDataMissing()) {
            JSONObject props = new JSONObject();
            try {
                props.put(PLATFORM, platform);
                props.put(STATUS, status);
                props.put(PREMIUM, sharetype.ordinal());
                if (view == VIEWTYPE.SUMMARY) {
                    props.put(CATEGORY, category);
                    props.put(TOPIC, topic);
                    props.put(TITLE, title);
                    props.put(PUBLISHER, publisher);
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
            }
            Log.d(LOG_TAG, "Track Share: " + props.toString());
            mixpanel.track(SHARE, props);
        }
    }

    /**
     * Sent regardless of detail stats and of whether session data exists.
     */
    public void trackAcceptPromo(String event, String action) {
        JSONObject props = new JSONObject();
        try {
            props.put(EVENT, event);
            props.put(ACTION, action);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
        }
        Log.d(LOG_TAG, "Track HandlePromo: " + props.toString());
        mixpanel.track(ACCEPTPROMO, props);
    }

    public void trackPurchase(String product) {
        JSONObject props = new JSONObject();
        try {
            props.put(PRODUCT, product);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
        }
        Log.d(LOG_TAG, "Track purchase: " + props.toString());
        mixpanel.track(PURCHASE, props);
    }

    /**
     * Before init, only the in-memory flag changes, and init later replaces it with the stored
     * setting.
     */
    public void setDetailStats(boolean detailstats) {
        this.isDetailstats = detailstats;
        if(appSettings != null)
            appSettings.setDetailStats(isDetailstats);
    }

    /**
     * Puts the value and returns it when it is at most MAX_TIME. Otherwise it removes the key and
     * returns 0, so 4000 is omitted while 120 is stored and returned. The return value lets
     * callers total only the times that were reported.
     */
    private long putTime(JSONObject props, String name, long value) throws JSONException {
        if(value > MAX_TIME) {
            props.remove(name);
            return 0;
        } else {
            props.put(name, value);
            return value;
        }
    }

    /**
     * Besides returning the result, this sets sessionDataMissing so init can report the premature
     * call as an error event.
     */
    private boolean isSessionDataMissing() {
        boolean result = false;
        if (sessionData == null) {
            Log.w(LOG_TAG, "Error: analytics not initialized");
            result = true;
            sessionDataMissing = true;
        }
        return result;
    }

    /**
     * Clears the existing super properties first, so every later event carries exactly the
     * creation date, country and language set here.
     */
    private void registerSuperProperties(String country) {
        JSONObject props = new JSONObject();
        try {
            props.put(CREATED, new Date(sessionData.getCreated()));
            props.put(NEWSCOUNTRY, country);
            props.put(LANGUAGE, Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Failed to add mixpanel property " + e);
        }
        mixpanel.clearSuperProperties();
        mixpanel.registerSuperProperties(props);
    }
}
