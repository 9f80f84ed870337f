/*
 * Drives the home screen: a pull-to-refresh list of categories read from the news content provider
 * through a CursorLoader, with a search row and a settings row as the list footer. onResume either
 * starts an ArticlesTask that fetches from the server or restarts the loader; when the task
 * finishes it restarts the loader and reloads the tenant settings. Tapping a row opens
 * SummaryActivity or BrowserTurnOverActivity and hands them animationMessenger, through which
 * those screens hide or show rows of this list. Premium and search limits are enforced through
 * billing processes held in iabProcess, one reference at a time.
 */
package com.weltadex.news.view.fragment;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.iab.IabResult;
import com.weltadex.news.iab.Inventory;
import com.weltadex.news.iab.Purchase;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.Category;
import com.weltadex.news.model.Event;
import com.weltadex.news.model.ServerResponse;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.ArticlesTask;
import com.weltadex.news.tools.BaseNewsClientTask;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.tools.CategoryTag;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.GCMWrapper;
import com.weltadex.news.tools.MoreArticlesTask;
import com.weltadex.news.tools.NewsClient;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.BrowserActivity;
import com.weltadex.news.view.BrowserTurnOverActivity;
import com.weltadex.news.view.HomeInput;
import com.weltadex.news.view.IabProcess;
import com.weltadex.news.view.PremiumContentProcess;
import com.weltadex.news.view.ProgressText;
import com.weltadex.news.view.SetPremiumProcess;
import com.weltadex.news.view.SettingsActivity;
import com.weltadex.news.view.SummaryActivity;
import com.weltadex.news.view.adapter.CategoryCursorAdapter;
import com.weltadex.news.view.adapter.CategorySelectionAdapter;

import eu.erikw.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The category list fragment.
 */
public class CategoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener, View.OnClickListener, HomeInput.OnSearchListener {

    /**
     * Tag for every log line written here.
     */
    private static final String LOG_TAG = CategoryListFragment.class.getSimpleName();
    /**
     * Bundle key for the hidden category id; an empty string stored under it instead records that
     * the search row was hidden.
     */
    private static final String STATE_HIDDEN_CATEGORY_ID = "hiddenCategoryId";
    /**
     * Bundle key for whether the settings row was INVISIBLE when state was saved.
     */
    private static final String STATE_HIDDEN_SETTINGS = "hiddenSettings";

    /**
     * Created in onCreate from the host activity; every other method reads and writes settings
     * through it, so it must exist before any of them run.
     */
    private AppSettings appSettings;
    /**
     * Created in onCreateView with this fragment as listener; its forward calls open the search or
     * local input, and the entered terms come back through onSearchChanged.
     */
    private HomeInput homeInput;

    //These are the homescreen views
    private View skipRefreshView;
    /**
     * Footer row that starts a search; hidden and shown by the messenger handler, resetVisibility,
     * updateSearchRow and restored state.
     */
    private View searchRow;
    /**
     * Footer row whose on-screen top is passed to SettingsActivity as "button.top".
     */
    private View settingsRow;
    /**
     * Empty FrameLayout added as the list header in onCreateView.
     */
    private ViewGroup header;

    /**
     * Cursor adapter for the category rows; it is also the scroll listener and holds the hidden
     * category id and the delete-icon mode that click handling checks first.
     */
    private CategoryCursorAdapter listAdapter;
    /**
     * Non-null only while a server fetch runs; loadArticles starts a new fetch only when this is
     * null, and onPostExecute or the skip button set it back to null.
     */
    private ArticlesTask articlesTask;
    /**
     * Tenant configuration; read in onCreateView and read again after each completed fetch, since
     * the server can change its values.
     */
    private Tenant tenant;

    /**
     * True if search requires a premium subscription.
     */
    private boolean isPremiumSearch;
    /**
     * Article id from a deep link or the "article.id" extra; a leading underscore marks a vote
     * result. onLoadFinished opens a category for it once and then clears it.
     */
    private String articleId;
    /**
     * Number of rows with c_is_search == 1 in the last loaded cursor; set to 0 when a fetch starts
     * and recounted in onLoadFinished, then checked against the search limits in onClick.
     */
    private int localCategories;
    /**
     * Event whose sharing was started; onActivityResult opens its link after the share screen
     * returns and then clears it.
     */
    private Event event;

    /**
     * Current billing process, if any; it is disposed in onDestroy and at the start of
     * loadArticles, and cleared after a successful purchase.
     */
    private IabProcess iabProcess;
    /**
     * Set when onCreateView restored hidden rows from saved state, so the next onResume skips
     * resetVisibility one time only.
     */
    private boolean skipResetVisibility;

    /**
     * Handed to the summary, browser and settings screens so they can change this list's rows. A
     * Boolean shows (true) or hides (false) the settings row. A String is a category id to hide,
     * an empty string to undo the hiding and bring back the search row, or "AdHocSearch" to hide
     * only the search row.
     */
    private Messenger animationMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj instanceof Boolean) {
                if ((Boolean) msg.obj) {
                    settingsRow.setVisibility(View.VISIBLE);
                    // When the settings row returns while a reload is pending, the list is
                    // replaced by the splash view so stale rows are not seen before onResume
                    // starts the fetch.
                    if (appSettings.isForceReload()) {
                        //hide list when forcing a reload
                        getListView().setVisibility(View.GONE);
                        getListView().getEmptyView().setVisibility(View.VISIBLE);
                    }
                } else {
                    settingsRow.setVisibility(View.INVISIBLE);
                }
            } else {
                // Any obj that is not a Boolean is cast to String; a message carrying another type
                // would throw ClassCastException here.
                String id = (String) msg.obj;
                // Empty id: clear the hidden category and show the search row again if it was
                // hidden.
                if (id.length() == 0) {
                    listAdapter.setHiddenCategoryId(null);
                    if (searchRow.getVisibility() == View.INVISIBLE) {
                        searchRow.setVisibility(View.VISIBLE);
                    }
                } else if (id.equals("AdHocSearch")) {
                    searchRow.setVisibility(View.INVISIBLE);
                } else {
                    listAdapter.setHiddenCategoryId(id);
                }
            }
            // Every message is reported as handled.
            return true;
        }
    }));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = new AppSettings(getActivity());

        //check if there is a new id for deeplinking
        Uri data = getActivity().getIntent().getData();
        if (data != null) {
            Log.d(LOG_TAG, "got data " + data);
            List<String> paths = data.getPathSegments();
            // Needs at least two path segments: the last is the article id, the one before it the
            // account. Example: path segments ["r", "ab12c"] give a five-character id under
            // account "r", so articleId becomes "_ab12c".
            if (paths.size() > 1) {
                String aid = paths.get(paths.size() - 1);
                // Only five-character ids are accepted; any other length leaves articleId null and
                // forces no reload.
                if (aid.length() == 5) {
                    String account = paths.get(paths.size() - 2);
                    if ("r".equals(account) || "v".equals(account)) {
                        articleId = "_" + aid;
                    } else {
                        articleId = aid;
                    }
                    // The forced reload makes onResume fetch from the server when online, so the
                    // linked article is stored before onLoadFinished looks for it.
                    appSettings.setForceReload(true);
                }
            }
        } else {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                // getString returns null when the extra is absent, in which case no reload is
                // forced.
                articleId = extras.getString("article.id");
                if (articleId != null) {
                    Log.d(LOG_TAG, "got extra " + articleId);
                    appSettings.setForceReload(true);
                }
            }
        }
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated layout holds the list (android.R.id.list), its empty view used as splash,
        // and the skip button.
        View rootView = inflater.inflate(R.layout.home, container, false);

        homeInput = new HomeInput(getActivity(), rootView, this);

        skipRefreshView = rootView.findViewById(R.id.skipRefresh);
        // The skip button cancels a running fetch; see the R.id.skipRefresh case in onClick.
        skipRefreshView.setOnClickListener(this);

        tenant = appSettings.getTenant();
        // Kept in a field because onClick checks it on every search tap; refreshed in
        // onPostExecute.
        isPremiumSearch = tenant.isPremiumsearch();

        //build a new list adapter
        listAdapter = new CategoryCursorAdapter(getActivity(), tenant, this);
        // setListAdapter is called before the list is fetched, so the ListFragment owns this
        // adapter from the start.
        setListAdapter(listAdapter);

        final PullToRefreshListView listView = rootView.findViewById(android.R.id.list);

        // The list cannot be scrolled while the pull indicator is in its refreshing state.
        listView.setLockScrollWhileRefreshing(true);
        listView.setOnScrollListener(listAdapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            // Time of the last accepted pull, kept by this listener instance; 0 lets the first
            // pull pass.
            long refreshtime = 0;

            @Override
            public void onRefresh() {
                // The pull indicator is closed at once; progress is shown through the splash view
                // instead.
                listView.onRefreshComplete();

                //only perform a pull-refresh once in 5 seconds
                long now = System.currentTimeMillis();
                // Example: a pull at 1000 ms passes (1000 - 0 > 5000 is false only for small
                // clocks; real clock values pass), a second pull 3000 ms later is ignored, one
                // 6000 ms after the first is accepted.
                if (now - refreshtime > 5000) {
                    refreshtime = now;
                    // The splash is shown and the list hidden before the fetch, the same swap the
                    // messenger handler does on a forced reload.
                    getListView().getEmptyView().setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.GONE);
                    // Posting with a 10 ms delay runs loadArticles after this refresh callback has
                    // returned.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Analytics.getInstance().track("RefreshCategories");
                            loadArticles(null, null);
                        }
                    }, 10);
                }
            }
        });

        // The footer holds both the search row and the settings row, so both sit after the last
        // category.
        View footer = inflater.inflate(R.layout.category_footer, listView, false);
        searchRow = footer.findViewById(R.id.search_row);
        searchRow.setOnClickListener(this);

        ImageView searchButton = searchRow.findViewById(R.id.search_button);
        // The search icon is loaded by the name "search_eingabe" through the shared bitmap loader,
        // the same name later passed when an ad hoc search opens.
        CategoryCursorAdapter.setCategoryImage(getActivity(), BitmapLru.getImageLoader(getActivity()), searchButton, "search_eingabe", false);
        searchButton.setOnClickListener(this);

        UiUtils.updateCategoryRowLayout(getActivity(), searchRow, searchButton, FontUtils.findNormalTextView(searchRow, R.id.search_name));
        // Sets search visibility from the settings and the premium overlay from the tenant.
        updateSearchRow(tenant);

        settingsRow = footer.findViewById(R.id.settings_row);
        // The settings color comes from the tenant and is set again after each fetch.
        settingsRow.setBackgroundColor(tenant.getSettingsColor());

        ImageView settingsButton = settingsRow.findViewById(R.id.settings_button);
        settingsRow.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        UiUtils.updateCategoryRowLayout(getActivity(), settingsRow, settingsButton, FontUtils.findNormalTextView(settingsRow, R.id.settings_name));

        // Added as not selectable, so taps on the footer reach the row click listeners and not
        // onListItemClick.
        listView.addFooterView(footer, null, false);

        header = new FrameLayout(getActivity());
        // The header is an empty FrameLayout inside the list.
        listView.addHeaderView(header);

        // Rows hidden when state was saved are hidden again, and skipResetVisibility stops the
        // following onResume from showing them.
        if (savedInstanceState != null) {

            String hidden = savedInstanceState.getString(STATE_HIDDEN_CATEGORY_ID);
            if (hidden != null) {
                skipResetVisibility = true;
                // Empty id is the marker written by onSaveInstanceState for a hidden search row.
                if (hidden.length() == 0) {
                    searchRow.setVisibility(View.INVISIBLE);
                } else {
                    listAdapter.setHiddenCategoryId(hidden);
                }
            }

            // getBoolean returns false when the key is missing, so nothing is hidden by default.
            if (savedInstanceState.getBoolean(STATE_HIDDEN_SETTINGS)) {
                skipResetVisibility = true;
                settingsRow.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated()");

        // The splash is the list's empty view, which only exists after onCreateView returned.
        updateSplash(appSettings.getTenant());

        if (!BaseNewsClientTask.isNetworkActive(getActivity())) {
            // A last article access of 0 means no articles were ever loaded, so there is nothing
            // to show offline and the retry dialog is used.
            if (appSettings.getLastArticleAccess() == 0) {
                //the first open can only be online
                BaseNewsClientTask.showRetryDialog(getActivity());
            } else {
                // With earlier articles stored, only an offline notice is shown and the stored
                // data stays usable.
                SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //otherwise restoring state would not work
        if (!skipResetVisibility) {
            resetVisibility();
        }
        // The skip flag covers just one onResume.
        skipResetVisibility = false;

        if (appSettings.isSendNotifyToServer()) {
            // saveNotify clears the send flag only after the server answers, so an offline or
            // failed send is tried again on a later resume.
            saveNotify();
        }

        appSettings.checkDatabaseVersion();

        // Fetch from the server only when a reload was requested and the network is up; otherwise
        // the stored categories are shown. The reload flag stays set while offline, because only
        // loadArticles clears it.
        if (appSettings.isForceReload() && BaseNewsClientTask.isNetworkActive(getActivity())) {
            Log.d(LOG_TAG, "Load articles from server.");
            loadArticles(null, null);
        } else {
            Log.d(LOG_TAG, "Use existing articles.");
            // restartLoader rather than initLoader, so the categories are queried again on every
            // resume.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Undoes all hiding done through the messenger; called from onResume and before each fetch.
     */
    private void resetVisibility() {
        if (listAdapter.getHiddenCategoryId() != null) {
            listAdapter.setHiddenCategoryId(null);
        }
        if (settingsRow.getVisibility() == View.INVISIBLE) {
            settingsRow.setVisibility(View.VISIBLE);
        }
        if (searchRow.getVisibility() == View.INVISIBLE) {
            searchRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a boolean and read back in onCreateView.
        outState.putBoolean(STATE_HIDDEN_SETTINGS, settingsRow.getVisibility() == View.INVISIBLE);
        // May store null when no category is hidden; onCreateView treats null as nothing to
        // restore.
        outState.putString(STATE_HIDDEN_CATEGORY_ID, listAdapter.getHiddenCategoryId());
        // A hidden search row overwrites the stored category id with "", so only one of the two
        // can be restored.
        if (searchRow.getVisibility() == View.INVISIBLE) {
            //an empty id marks the hidden search row
            outState.putString(STATE_HIDDEN_CATEGORY_ID, "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iabProcess != null) {
            // Disposing releases the billing process before the fragment goes away.
            iabProcess.dispose();
            iabProcess = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabProcess != null) {
            // Billing processes receive every activity result so they can finish a purchase flow.
            iabProcess.handleActivityResult(requestCode, resultCode, data);
        }

        // A set event means startEventSharing launched a share screen; its link opens now and the
        // event is cleared so it opens only once.
        if (event != null) {
            startViewActivity(event.getLink());
            event = null;
        }
    }

    /**
     * Starts a server fetch of categories and articles, passing an added search term and an added
     * local name (either may be null). A call while a fetch runs only clears the reload flag and
     * disposes the billing process.
     */
    private void loadArticles(String addedSearch, String addedLocal) {
        Log.d(LOG_TAG, "loadArticles()");

        // Cleared first, so the onResume that follows does not start another fetch.
        appSettings.setForceReload(false);

        // destroy old iabProcess
        if (iabProcess != null) {
            iabProcess.dispose();
            iabProcess = null;
        }

        if (articlesTask == null) {
            articlesTask = new ArticlesTask(getActivity(), null) {

                @Override
                protected void onPostExecute(BaseNewsClientTask.ReturnCode rc) {
                    // only do something when the fragment is attached
                    if (!CategoryListFragment.this.isAdded()) {
                        return;
                    }

                    Analytics.getInstance().otherPages();

                    super.onPostExecute(rc);
                    // Cleared so the next loadArticles can start a fetch and the skip button takes
                    // its retry branch.
                    CategoryListFragment.this.articlesTask = null;

                    // Loads the newly stored categories into the list.
                    getLoaderManager().restartLoader(0, null, CategoryListFragment.this);
                    new GCMWrapper(getActivity()).init();

                    // update the tenant, as some values might have been
                    // updated by the server
                    // like search or simply flag
                    CategoryListFragment.this.tenant = appSettings.getTenant();
                    CategoryListFragment.this.isPremiumSearch = CategoryListFragment.this.tenant.isPremiumsearch();
                    CategoryListFragment.this.listAdapter.setTenant(CategoryListFragment.this.tenant);
                    CategoryListFragment.this.settingsRow.setBackgroundColor(CategoryListFragment.this.tenant.getSettingsColor());

                    updateSearchRow(CategoryListFragment.this.tenant);
                }

                @Override
                protected void onSuccess() {
                    super.onSuccess();

                    // A fetch that yields no categories either reports that none can be chosen (no
                    // category names in the settings) or guides the user to the category settings.
                    if (getNumOfCategories() == 0) {
                        if (appSettings.getCategoryNames().size() == 0) {
                            // the category settings are empty, so we can't help
                            // the user.
                            SimpleDialogFragment.show(getActivity(), 0, R.string.noCategories, false);
                        } else {
                            // the category settings are not empty, so guide the
                            // user to them
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // launch the settings dialog
                                    int[] location = new int[2];
                                    settingsRow.getLocationOnScreen(location);

                                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                                    intent.putExtra("button.top", location[1]);
                                    intent.putExtra("openSetting", CategorySettingsFragment.class.getName());

                                    startSettingsActivity(intent);
                                }
                            }, 300);
                        }
                    }
                }

                @Override
                protected void showEventDialog(Event event) {
                    // The task's event dialog is shown by this fragment, which holds the settings
                    // and share logic.
                    CategoryListFragment.this.showEventDialog(event);
                }

            };
            // An article id means the app was opened from a push or a link, which is reported to
            // analytics.
            if (articleId != null) {
                Analytics.getInstance().setPush();
            }
            articlesTask.setArticleid(articleId);
            articlesTask.setSkipRefreshView(new Handler(), skipRefreshView);
            // Reset here; onLoadFinished counts the search categories again.
            localCategories = 0;

            // Shows "loading articles for" the added term, or hides the progress text when there
            // is none.
            updateLoadArticlesProgressText(addedSearch, addedLocal);

            // Destroying the loader calls onLoaderReset, which removes the old cursor from the
            // adapter; onPostExecute starts the loader again.
            getLoaderManager().destroyLoader(0);

            // Hidden rows are shown again, since the fetch rebuilds the list.
            resetVisibility();

            updateSplash(appSettings.getTenant());

            // Makes the skip button visible so the user can cancel the fetch.
            skipRefreshView.setVisibility(View.VISIBLE);
            // The search term comes first and the local name second in the task's arguments.
            articlesTask.execute(addedSearch, addedLocal);

            // preload the hyphenator
            new Thread(new Runnable() {
                @Override
                public void run() {
                    articlesTask.getHyphenatorFacade(appSettings.getCountryLanguage());
                }
            }).start();
        }
    }

    /**
     * Styles the splash (the list's empty view) from the tenant's colors and intro image; called
     * when the view is ready and before each fetch.
     */
    @SuppressWarnings("deprecation")
    private void updateSplash(Tenant tenant) {
        DisplayMetrics metrics = UiUtils.getDisplayMetrics(getActivity());

        final View emptyView = getListView().getEmptyView();

        int introTextColor = tenant.getIntroTextColor();
        // A static field, so the tenant's background color becomes visible to every user of
        // AppSettings.
        AppSettings.backgroundColor = tenant.getBackgroundColor();

        TextView progress = emptyView.findViewById(R.id.progressText);
        progress.setTextColor(introTextColor);

        TextView skipRefresh = emptyView.findViewById(R.id.skipRefresh);
        skipRefresh.setTextColor(introTextColor);

        //transparent background with a rounded, faint border
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        // Corner radius of 4 dp in pixels, e.g. 8 px at density 2.0; the eight values are x and y
        // radii for the four corners.
        float d = 4 * metrics.density;
        float[] radius = new float[]{d, d, d, d, d, d, d, d};
        gradient.setCornerRadii(radius);
        gradient.setColor(Color.TRANSPARENT);
        // The mask keeps the color bits and ANDs the alpha with 0x33: an opaque color becomes
        // alpha 0x33, 51 of 255 or about 20 %, giving a faint 1-pixel border.
        gradient.setStroke(1, introTextColor & 0x33FFFFFF);
        UiUtils.setBackgroundDrawable(skipRefresh, gradient);

        TextView poweredBy = emptyView.findViewById(R.id.poweredBy);
        poweredBy.setTextColor(introTextColor);

        // The "powered by" line is hidden for the simply variant and shown otherwise.
        if (appSettings.isSimply()) {
            poweredBy.setVisibility(View.INVISIBLE);
        } else {
            poweredBy.setVisibility(View.VISIBLE);
        }
        emptyView.setBackgroundColor(tenant.getIntroBackgroundColor());
        final ImageView image = emptyView.findViewById(R.id.image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();

        String introImage = tenant.getIntroImage();
        // The built-in splash is used only when the app has no intro image string resource and the
        // tenant's intro image equals the resource id of splash_image written as text.
        if (TextUtils.isEmpty(getString(R.string.image_intro)) && String.valueOf(R.drawable.splash_image).equals(introImage)) {
            //start, revert to origin simply image
            //reset the image
            image.setImageBitmap(null);
            image.setTag(null);

            // The built-in splash fills the whole view, cropped, with no margins.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(R.drawable.splash);

            params.setMargins(0, 0, 0, 0);
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            //other brand, use a custom image
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Box width is the screen width minus marginS on both sides and height two thirds of
            // it. Example: 1080 px and marginS of 32 px give 1016 x 677 (1016 * 200 / 300, integer
            // division).
            final int width = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.marginS) * 2;
            final int height = width * 200 / 300;
            Log.d(LOG_TAG, "updateSplash() introImage=" + introImage);
            UiUtils.loadImage(getActivity(), image, width, height, introImage);

            //apply a margin to the image
            int margin = getResources().getDimensionPixelSize(R.dimen.marginXS);
            // Only left and right margins are applied; the image area is half the screen height.
            params.setMargins(margin, 0, margin, 0);

            params.height = metrics.heightPixels / 2;
        }
    }

    /**
     * Shows the search row when search is active in the settings, colors it from the tenant and
     * sets its premium overlay.
     */
    private void updateSearchRow(Tenant tenant) {
        searchRow.setVisibility(UiUtils.getVisibility(appSettings.isSearchActive()));
        searchRow.setBackgroundColor(tenant.getSearchColor());

        ImageView contentType = searchRow.findViewById(R.id.contentType);
        // Premium search puts the tenant's premium image over the search icon at iconSize in both
        // directions.
        if (tenant.isPremiumsearch()) {
            //for search the category image can be a premium image
            int iconSize = getResources().getDimensionPixelSize(R.dimen.iconSize);
            UiUtils.loadImage(getActivity(), contentType, iconSize, iconSize, tenant.getPremiumImage());
            contentType.setVisibility(View.VISIBLE);
        } else {
            //no premium overlay
            contentType.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a promotional event with yes, later and no buttons; yes and no are stored as the event
     * subscription "event=<name>" or "ignoreevent=<name>".
     */
    private void showEventDialog(final Event event) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is compared with button view ids from SimpleDialogFragment.
                if (which == R.id.positiveButton) {
                    //yes persist a chosen subscription
                    if (event.isTrackYesNo()) {
                        Analytics.getInstance().trackAcceptPromo(event.getName(), "Yes");
                    }
                    appSettings.setEventSubscription("event=" + event.getName());

                    // With a sharing message the reload is only flagged and runs on the next
                    // resume after sharing; without one, the link opens and a requested reload
                    // starts at once.
                    if (!TextUtils.isEmpty(event.getSharingmessage())) {
                        if (event.isReload()) {
                            appSettings.setForceReload(true);
                        }
                        startEventSharing(event);
                    } else {
                        startViewActivity(event.getLink());
                        if (event.isReload()) {
                            loadArticles(null, null);
                        }
                    }
                } else if (which == R.id.negativeButton) {
                    //no persist a chosen subscription
                    if (event.isTrackYesNo()) {
                        Analytics.getInstance().trackAcceptPromo(event.getName(), "No");
                    }
                    appSettings.setEventSubscription("ignoreevent=" + event.getName());
                } else if (event.isTrackLater()) {
                    //analytics only
                    Analytics.getInstance().trackAcceptPromo(event.getName(), "Later");
                }

            }
        };

        // The three button texts are passed in yes, later, no order.
        SimpleDialogFragment.showCustom(getActivity(), 
                event.getImage(), 
                event.getMessage(), 
                onClickListener, 
                event.getYes(), 
                event.getLater(), 
                event.getNo());
    }

    /**
     * Builds and starts a share for the event; the event is kept for onActivityResult.
     */
    private void startEventSharing(Event event) {
        this.event = event;

        String chooserTitle = event.getChoosertitle();
        if (TextUtils.isEmpty(chooserTitle)) {
            // Missing chooser title and subject fall back to texts built from the tenant name.
            chooserTitle = getString(R.string.setting_recommend_subject, tenant.getName());
        }
        String subject = event.getSharingtitle();
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.setting_recommend, tenant.getName());
        }

        // The HTML sharing message is turned into plain text for the body; the raw HTML is also
        // passed to the share client.
        String text = Html.fromHtml(event.getSharingmessage()).toString();
        // Body, tweet and Facebook each get their own share URL, under /share/m, /share/t and
        // /share/f, each with the country code and event name.
        text = text + " \n" + appSettings.getShareServer() + "/share/m?" + appSettings.getCountryCode() + "&e=" + event.getName();

        String tweet = event.getTwittermessage();
        String url = appSettings.getShareServer() + "/share/t?" + appSettings.getCountryCode() + "&e=" + event.getName();

        String fbUrl = appSettings.getShareServer() + "/share/f?" + appSettings.getCountryCode() + "&e=" + event.getName();
        // The tweet and its URL are combined by the "%1$s\n%2$s" pattern together with the
        // tenant's Twitter name.
        tweet = Tenant.formatTwitterText("%1$s\n%2$s", tweet, url, "", "", tenant.getTwitterName());
        UiUtils.startShareClient(getActivity(), chooserTitle, subject, text, event.getSharingmessage(), tweet, fbUrl);
    }

    /**
     * Opens the link in any app that can view it; an empty or null link does nothing.
     */
    private void startViewActivity(String link) {
        if (!TextUtils.isEmpty(link)) {
            this.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * Sends the notification setting to the server on a background thread; offline nothing is sent
     * and the send flag stays set.
     */
    private void saveNotify() {
        if (BaseNewsClientTask.isNetworkActive(getActivity())) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    String notify = appSettings.getNotify();
                    String email = null;
                    String devicetoken = null;
                    // A null or "false" setting sends null for both device token and email.
                    if (notify == null || "false".equals(notify)) {
                        //devicetoken and email are null while a notification is turned off
                    } else {
                        //send the email when a notification is setup
                        email = appSettings.getEmail();
                        devicetoken = appSettings.getGcmRegistrationId();
                    }
                    NewsClient client = new NewsClient(getActivity());
                    ServerResponse response = client.saveNotify(appSettings.getAccessToken(), notify, devicetoken, email);
                    // A null response keeps the flag set, so the next onResume sends again.
                    if (response != null) {
                        appSettings.setSendNotifyToServer(false);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Prefers the search term over the local name: ("weather", "north") shows the text for
     * "weather"; two null or empty values hide the text.
     */
    private void updateLoadArticlesProgressText(String addedSearch, String addedLocal) {
        String text = null;
        if (addedSearch != null && addedSearch.length() > 0) {
            text = getResources().getString(R.string.load_articles_for, addedSearch);
        } else if (addedLocal != null && addedLocal.length() > 0) {
            text = getResources().getString(R.string.load_articles_for, addedLocal);
        }

        // The progress text sits inside the fragment's view, in the same splash that updateSplash
        // colors.
        TextView textView = getView().findViewById(R.id.progressText);
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Callback from HomeInput. For a one-search tenant, a new search term loads only that term's
     * articles and opens them directly; any other change runs a full fetch with the terms.
     */
    @Override
    public void onSearchChanged(final String addedSearch, final String addedLocal) {
        if (addedSearch != null && tenant.isOneSearch()) {

            //turn on an additional search without performing a full server fetch
            final Dialog progressDialog = ProgressText.show(getActivity(), R.string.more_articles_progress);
            Uri articles = NewsContentProvider.getUri(getActivity(), "articles");
            // Articles already stored under the search term as category id are deleted before the
            // task loads new ones.
            getActivity().getContentResolver().delete(articles, "a_category_id = ?", new String[] { addedSearch });

            MoreArticlesTask newSearchTask = new MoreArticlesTask(getActivity(), progressDialog) {

                @Override
                protected void onSuccess() {
                    Category category = getCategory();
                    if (category != null) {
                        // Opens the summary with hidden id "AdHocSearch", so the messenger hides
                        // the search row rather than a list row; last position 1 and top 0 with
                        // searchRow as the source view.
                        showCategory(searchRow, false, "AdHocSearch", category.getId(), CategoryListFragment.this.getString(R.string.search), "", "search_eingabe", getColor(category), category.getPremium() > 0, null, null, 1, category.isMoreArticles(), 0, 0);
                    }
                }
            };

            newSearchTask.execute(new String[] { addedSearch });
        } else {
            // The list scrolls to the top before the full fetch.
            getListView().setSelection(0);
            loadArticles(addedSearch, addedLocal);
        }
    }

    /**
     * Every loader id maps to the same query: all rows of the categories URI, no selection,
     * default order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        //loader for all categories
        Uri categories = NewsContentProvider.getUri(getActivity(), "categories");
        return new CursorLoader(getActivity(), categories, null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A null or already closed cursor is ignored and the adapter keeps its current one.
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        if (cursor.getCount() > 0) {

            localCategories = 0;
            int indexForDetail = -1;

            //loop over all categories and count the search categories to know when the limit is reached
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("c_is_search")) == 1) {
                    localCategories++;
                }

                //find the vote category of a linked vote result
                if (articleId != null && articleId.startsWith("_")) {
                    String cid = cursor.getString(cursor.getColumnIndex("c_id"));
                    String aid = cursor.getString(cursor.getColumnIndex("a_id"));
                    if ("VOTE".equals(cid) && articleId.endsWith(aid)) {
                        indexForDetail = cursor.getPosition();
                    }
                }
            }

            // The adapter gets the cursor after the scan; showCategory below moves it to the row
            // it needs.
            listAdapter.swapCursor(cursor);

            if (articleId != null) {

                if (indexForDetail > -1) {

                    cursor.moveToPosition(indexForDetail);

                    // Without a row view, the row's top is estimated from its index, e.g. index 2
                    // with 150 px rows gives 300.
                    int top = UiUtils.getCategoryRowHeight(getActivity()) * indexForDetail;
                    //navigate to a clicked article
                    showCategory(null, cursor, top);
                } else {

                    // When no vote row matches, the first category is opened; top 0 leaves the
                    // start position at 0.
                    cursor.moveToPosition(0);

                    //navigate to the first category
                    showCategory(null, cursor, 0);
                }

                // Cleared so the link opens a category only once.
                articleId = null;
            }
        } else {

            // With no categories the splash is removed, leaving the empty list with its footer
            // rows.
            listAdapter.swapCursor(cursor);

            //remove the emptyview
            getListView().getEmptyView().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor from the adapter when the loader is destroyed or reset.
        listAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        // While a category is hidden, another screen is open for it, so taps are ignored.
        if (listAdapter.getHiddenCategoryId() != null) {
            //something else is already hidden, forget it
            return;
        }

        // The first tap after a long press only leaves delete mode.
        if (listAdapter.isDeleteIconVisible()) {
            //the delete icon was already visible, so hide it here.
            listAdapter.setDeleteIconVisible(false);
            return;
        }

        if (position < 0) {
            //invalid position
            return;
        }

        //get the correct cursor for the position, so all fields can be read
        Cursor cursor = (Cursor) listAdapter.getItem(position);

        // A premium category without premium access offers the premium dialog when online, naming
        // the category, or the search categories label for a search row.
        if ((cursor.getInt(cursor.getColumnIndex("c_premium")) > 0) && !appSettings.isPremiumContent()) {
            //the category needs premium access, but is is not available
            if (BaseNewsClientTask.isNetworkActive(getActivity())) {
                String category = cursor.getString(cursor.getColumnIndex("c_name"));
                if (cursor.getInt(cursor.getColumnIndex("c_is_search")) > 0) {
                    category = getString(R.string.search_categories);
                }
                showPremiumContentDialog(category);
            } else {
                SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageContent);
            }
        } else if (cursor.getInt(cursor.getColumnIndex("c_is_input")) > 0) {
            //the local category view needs a network connection.
            if (BaseNewsClientTask.isNetworkActive(getActivity())) {
                homeInput.forward(view, true);
            } else {
                SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageLocal);
            }
        } else {
            // The image shown in the row is cached under the article's a_image key before a
            // category opens.
            BitmapLru.putBitmapIntoCache(cursor.getString(cursor.getColumnIndex("a_image")), listAdapter.getImage(view));
            String categories = cursor.getString(cursor.getColumnIndex("c_categories"));
            // A c_categories value holds a JSON list of sub-categories, which are offered first;
            // without it the category opens directly.
            if (categories != null) {
                showSubCategorySelection(view, cursor, categories);
            } else {
                showCategory(view, cursor, -1);
            }
        }

    }

    /**
     * Shows a dialog of sub-categories next to the tapped row and opens the chosen one.
     */
    private void showSubCategorySelection(final View categoryView, final Cursor cursor, String categories) {
        Gson gson = new GsonBuilder().create();

        Type type = new TypeToken<List<Category>>() {
        }.getType();
        // The JSON array is read into Category objects through Gson with a TypeToken for the
        // generic list.
        final List<Category> subCategories = gson.fromJson(categories, type);
        final int color = cursor.getInt(cursor.getColumnIndex("c_color"));
        // The list moves the shared cursor while it draws, so the row is found again on a choice.
        final int position = cursor.getPosition();

        int[] location = new int[2];
        // The row's top on screen positions the selection dialog.
        categoryView.getLocationOnScreen(location);
        UiUtils.getCategoryRowHeight(getActivity());

        ArrayAdapter<Category> adapter = new CategorySelectionAdapter(getActivity(), subCategories, color);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                // which is the index of the chosen entry in subCategories.
                final Category category = subCategories.get(which);
                final Handler handler = new Handler();
                // The chosen sub-category opens 200 ms after the click.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        cursor.moveToPosition(position);
                        boolean isLocal = cursor.getInt(cursor.getColumnIndex("c_is_local")) > 0;
                        boolean isSearch = cursor.getInt(cursor.getColumnIndex("c_is_search")) > 0;

                        boolean topCategory = cursor.getInt(cursor.getColumnIndex("c_is_top")) > 0;
                        boolean showStars = cursor.getInt(cursor.getColumnIndex("c_premium")) > 0;
                        Analytics.getInstance().trackView(Analytics.VIEWTYPE.SUMMARY, getActivity());
                        // Analytics names the summary as "<category>.<sub-category>".
                        Analytics.getInstance().initSummaries(cursor.getString(cursor.getColumnIndex("c_name")) + "." + category.getName(), isLocal, isSearch);

                        String name = cursor.getString(cursor.getColumnIndex("c_name"));
                        String image = cursor.getString(cursor.getColumnIndex("c_image"));
                        String text = cursor.getString(cursor.getColumnIndex("c_text"));
                        // A sub-category with a link opens the browser; otherwise the summary
                        // opens with the parent's c_id as hidden id and the sub-category's id as
                        // category id, and its last position is read from the database.
                        if (!TextUtils.isEmpty(category.getLink())) {
                            showBrowser(categoryView, cursor.getString(cursor.getColumnIndex("c_id")), name, category.getLink(), text, image, color, showStars);
                        } else {
                            showCategory(categoryView,
                                    topCategory,
                                    cursor.getString(cursor.getColumnIndex("c_id")),
                                    category.getId(),
                                    name,
                                    text,
                                    image,
                                    color,
                                    showStars,
                                    cursor.getString(cursor.getColumnIndex("a_title")),
                                    cursor.getString(cursor.getColumnIndex("a_image")),
                                    readLastPosition(category.getId()),
                                    category.isMoreArticles(),
                                    cursor.getLong(cursor.getColumnIndex("c_loyalty_start")),
                                    -1);
                        }
                    }
                }, 200);
            }
        };

        SimpleDialogFragment.showCategorySelection(getActivity(), adapter, buttonListener, location[1]);
    }

    /**
     * Picks texts for the premium dialog: OAuth adds a login button, billing SKUs add a subscribe
     * button, and each choice has its own message, with a combined message when both exist.
     */
    private void showPremiumContentDialog(String category) {

        List<String> skuList = appSettings.getInAppSkuList();
        // Billing is offered only when the settings list at least one in-app SKU.
        boolean isIab = skuList != null && skuList.size() > 0;

        // With neither OAuth nor SKUs, the dialog without billing is shown with empty message and
        // login text.
        String message = "", positiveText = "", neutralText = "";
        if (tenant.isOauth()) {
            positiveText = getString(R.string.premium_content_login);
            message = tenant.getPremiumCategoryOauth(category);
        }
        if (isIab) {
            neutralText = getString(R.string.premium_content_subscribe);
            message = tenant.getPremiumCategoryInapp(category);
        }
        if (tenant.isOauth() && isIab) {
            message = tenant.getPremiumCategory(category);
        }
        if (isIab) {
            showPremiumContentDialogWithIab(message, positiveText, neutralText);
        } else {
            showPremiumContentDialogWithoutIab(message, positiveText);
        }
    }

    /**
     * Premium dialog without a purchase option; only the positive button acts, by opening the
     * login.
     */
    private void showPremiumContentDialogWithoutIab(String message, String positiveText) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == R.id.positiveButton) {
                    showLogin();
                }

            }
        };


        String img = appSettings.getTenant().getPremiumDialogImage();

        SimpleDialogFragment.showCustom(getActivity(), 
                img, 
                message, 
                buttonListener, 
                R.drawable.dialogb_yes, 
                positiveText, 
                R.drawable.dialogb_subscribe, 
                "", 
                0, 
                getString(R.string.premium_content_no));
    }

    /**
     * Starts a billing process whose showDialog callback gets the store inventory before the
     * dialog opens.
     */
    private void showPremiumContentDialogWithIab(final String premiumMessage, final String positiveText, final String neutralText) {
        iabProcess = new PremiumContentProcess(getActivity()) {

            @Override
            public void onIabSetupFinished(IabResult result) {
                // For response code 3, when a login option exists, the dialog without billing is
                // shown with the result's message as text.
                if (result.getResponse() == 3 && !TextUtils.isEmpty(positiveText)) {
                    showPremiumContentDialogWithoutIab(result.getMessage(), positiveText);
                } else {
                    super.onIabSetupFinished(result);
                }
            }

            @Override
            protected void showDialog(final Inventory inv) {
                // When the inventory already holds an active purchase, the process is disposed and
                // the articles reloaded instead of offering a purchase.
                if (containsActivePurchase(inv)) {
                    // an active purchase exists; reload the articles
                    CategoryListFragment.this.iabProcess.dispose();
                    CategoryListFragment.this.iabProcess = null;
                    loadArticles(null, null);
                } else {
                    // do the normal dialog stuff
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == R.id.positiveButton) {
                                showLogin();
                            } else if (which == R.id.neutralButton) {
                                // Subscribe opens the SKU selection with the inventory already
                                // loaded.
                                showSkuSelectionDialog(inv);
                            }
                        }
                    };
                    String img = CategoryListFragment.this.appSettings.getTenant().getPremiumDialogImage();
                    SimpleDialogFragment.showCustom(CategoryListFragment.this.getActivity(), 
                            img, 
                            premiumMessage, 
                            buttonListener, 
                            R.drawable.dialogb_yes, 
                            positiveText, 
                            R.drawable.dialogb_subscribe, 
                            neutralText, 
                            0, 
                            CategoryListFragment.this.getString(R.string.premium_content_no));
                }
            }

            @Override
            public void onSuccess(Purchase purchase) {
                super.onSuccess(purchase);
                // The reference is cleared after a purchase.
                CategoryListFragment.this.iabProcess = null;
            }

        };
        iabProcess.start();
    }

    /**
     * Opens the OAuth login in the in-app browser, with the access token as the last path segment
     * of the server URL.
     */
    private void showLogin() {
        Intent intent = new Intent(this.getActivity(), BrowserActivity.class);
        intent.putExtra("link", getString(R.string.server_url) + "/oauth/" + appSettings.getAccessToken());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.up_enter, R.anim.wait);
    }

    /**
     * Opens the category at the cursor's current row: a row with a link opens the browser, any
     * other row opens the summary.
     */
    private void showCategory(View view, Cursor cursor, int top) {

        String id = cursor.getString(cursor.getColumnIndex("c_id"));
        boolean isTop = cursor.getInt(cursor.getColumnIndex("c_is_top")) > 0;
        boolean isVote = APIConstants.isVoteCategory(id);
        boolean premium = cursor.getInt(cursor.getColumnIndex("c_premium")) > 0;
        boolean moreArticles = cursor.getInt(cursor.getColumnIndex("c_more_articles")) > 0;
        long loyaltyStart = cursor.getLong(cursor.getColumnIndex("c_loyalty_start"));
        String name = cursor.getString(cursor.getColumnIndex("c_name"));
        String image = cursor.getString(cursor.getColumnIndex("c_image"));
        String link = cursor.getString(cursor.getColumnIndex("c_link"));
        String text = cursor.getString(cursor.getColumnIndex("c_text"));
        int color = cursor.getInt(cursor.getColumnIndex("c_color"));

        if (!TextUtils.isEmpty(link)) {
            Analytics.getInstance().initSummaries(name, false, false);
            showBrowser(view, id, name, link, text, image, color, premium);
        } else {
            String title = cursor.getString(cursor.getColumnIndex("a_title"));
            String articleImage = cursor.getString(cursor.getColumnIndex("a_image"));
            int lastPosition = cursor.getInt(cursor.getColumnIndex("c_last_position"));

            // Vote categories use the "vote_cell" image and the a_vote text as title.
            if (isVote) {
                image = "vote_cell";
                title = cursor.getString(cursor.getColumnIndex("a_vote"));
            }

            // A null title, i.e. no article on the row, shows the missing-search message instead
            // of opening the category.
            if (title == null) {
                String message = String.format(getString(R.string.missingSearchMessage), name);
                SimpleDialogFragment.show(getActivity(), getString(R.string.missingSearchTitle), message);
            } else {

                boolean isLocal = cursor.getInt(cursor.getColumnIndex("c_is_local")) > 0;
                boolean isSearch = cursor.getInt(cursor.getColumnIndex("c_is_search")) > 0;

                Analytics.getInstance().trackView(Analytics.VIEWTYPE.SUMMARY, getActivity());
                Analytics.getInstance().initSummaries(name, isLocal, isSearch);

                // The row's c_id serves as both hidden id and category id.
                showCategory(view, isTop, id, id, name, text, image, color, premium, title, articleImage, lastPosition, moreArticles, loyaltyStart, top);
            }
        }
    }

    /**
     * Reads c_last_position for the given c_id; returns 1 when no row matches.
     */
    private int readLastPosition(String category) {
        Uri categoryUri = ContentUris.withAppendedId(NewsContentProvider.getUri(getActivity(), "categories"), 0);
        Cursor cursor = getActivity().getContentResolver().query(categoryUri, new String[] { "c_last_position" },
                "c_id=?", new String[] { category }, null);
        int last = 1;
        if (cursor.moveToFirst()) {
            last = cursor.getInt(cursor.getColumnIndex("c_last_position"));
        }
        cursor.close();

        return last;
    }

    /**
     * Opens a linked category in the browser screen, online only; with a null view the start top
     * is 0.
     */
    private void showBrowser(View view, String hiddenCategoryId, String name, String link, String text, String image, int color, boolean premium) {

        if (BaseNewsClientTask.isNetworkActive(getActivity())) {

            int[] location = new int[2];
            if (view != null) {
                view.getLocationOnScreen(location);
            }

            Intent intent = new Intent(getActivity(), BrowserTurnOverActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("header", name);
            intent.putExtra("link", link);
            intent.putExtra("hiddenCategoryId", hiddenCategoryId);
            intent.putExtra("categoryButton.top", location[1]);
            intent.putExtra("categoryButton.title", name);
            intent.putExtra("categoryButton.text", text);
            intent.putExtra("categoryButton.image", image);
            intent.putExtra("categoryButton.color", color);
            // The premium image is passed only for premium categories.
            if (premium) {
                intent.putExtra("categoryButton.premium", tenant.getPremiumImage());
            }
            // The messenger lets the browser screen hide and show rows of this list.
            intent.putExtra("animationMessenger", animationMessenger);

            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        } else {
            SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageContent);
        }
    }

    /**
     * Builds the SummaryActivity intent with the row's look, the first article and the reading
     * position.
     */
    private void showCategory(View categoryView,
            boolean isTop, String hiddenCategoryId, String id, String title, String text, String image, int color, boolean showStars, String articleTitle, String articleImage, int lastPosition,
            boolean loadManyArticles, long loyaltyStart, int top) {

        int[] location = new int[2];
        // Start top: the row's real position on screen, else an explicit top above 0, else 0; both
        // -1 and 0 give 0.
        if (categoryView != null) {
            categoryView.getLocationOnScreen(location);
        } else if (top > 0) {
            location[1] = top;
        }

        Intent intent = new Intent(this.getActivity(), SummaryActivity.class);
        // The flag and overridePendingTransition(0, 0) below both suppress the system window
        // animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("hiddenCategoryId", hiddenCategoryId);
        intent.putExtra("categoryId", id);
        intent.putExtra("isTop", isTop);
        intent.putExtra("categoryButton.top", location[1]);
        intent.putExtra("categoryButton.title", title);
        intent.putExtra("categoryButton.text", text);
        intent.putExtra("categoryButton.image", image);
        intent.putExtra("categoryButton.color", color);
        if (showStars) {
            //the image is a premium image
            intent.putExtra("categoryButton.premium", tenant.getPremiumImage());
        }
        intent.putExtra("article.title", articleTitle);
        intent.putExtra("article.image", articleImage);
        intent.putExtra("animationMessenger", animationMessenger);
        intent.putExtra("lastPosition", lastPosition);
        intent.putExtra("moreArticles", loadManyArticles);
        intent.putExtra("loyaltyStart", loyaltyStart);

        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Enters delete mode and turns off the category tutorial; returning true keeps the long press
     * from also counting as a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(LOG_TAG, "onItemLongClick()");
        appSettings.setShowTutorialCategories(false);
        listAdapter.setDeleteIconVisible(true);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_row:
        case R.id.search_button: {

            // Premium search without premium access offers the premium dialog when online, or an
            // offline notice.
            if (isPremiumSearch && !appSettings.isPremiumContent()) {
                if (BaseNewsClientTask.isNetworkActive(getActivity())) {
                    showPremiumContentDialog(getString(R.string.search_categories));
                } else {
                    SimpleDialogFragment.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageContent);
                }
            } else {
                // Removed search names are stored as one "|"-separated string; "a|b" counts as 2.
                String removed = appSettings.getRemoveSearch();

                int removedCount = 0;
                if (removed != null) {
                    removedCount = removed.split("\\|").length;
                }

                // More than 9 remaining search categories blocks adding another: 12 found and 2
                // removed leave 10, blocked; 3 removed leave 9, allowed.
                if ((localCategories - removedCount) > 9) {
                    //the limit of search categories is reached
                    SimpleDialogFragment.show(getActivity(), 0, R.string.maxSearchMessage);
                } else if (!BaseNewsClientTask.isNetworkActive(getActivity())) {
                    //no network connection to load more categories
                    SimpleDialogFragment.show(getActivity(), R.string.offlineTitle, R.string.offlineMessageSearch);
                } else {
                    // More than 2 remaining search categories, e.g. 3, require a premium purchase
                    // before the search input opens.
                    final int premiumCategories = localCategories - removedCount;
                    if (premiumCategories > 2 && !appSettings.isPremium()) {
                        //more search categories need premium
                        iabProcess = new SetPremiumProcess(getActivity(), R.string.search_premium) {

                            @Override
                            public void onSuccess(Purchase purchase) {
                                super.onSuccess(purchase);
                                CategoryListFragment.this.iabProcess = null;
                                // After a successful purchase the search input opens right away.
                                homeInput.forward(searchRow, false);
                            }

                        };
                        iabProcess.start();
                    } else {
                        //add an additional category
                        homeInput.forward(searchRow, false);
                    }
                }
            }
        }
            break;
        case R.id.settings_row:
        case R.id.settings_button: {
            int[] location = new int[2];
            v.getLocationOnScreen(location);

            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("button.top", location[1]);

            startSettingsActivity(intent);
        }
            break;
        // The delete icon's view carries a CategoryTag. A local category turns back into the input
        // row under the local input name, a search category is deleted, any other is set inactive;
        // each removal is recorded by name in the settings.
        case R.id.delete: {
            listAdapter.setDeleteIconVisible(false);
            Uri categories = NewsContentProvider.getUri(getActivity(), "categories");
            CategoryTag tag = (CategoryTag) v.getTag();
            if (tag.isLocal) {
                ContentValues values = new ContentValues();
                values.put("c_is_input", 1);
                values.put("c_name", appSettings.getLocalInputName());
                getActivity().getContentResolver().update(categories, values, "c_id = ?", new String[] { tag.remoteid });
                appSettings.addRemoveLocal(tag.name);
            } else if (tag.isSearch) {
                getActivity().getContentResolver().delete(categories, "c_id = ?", new String[] { tag.remoteid });
                //keep track of removed search categories
                appSettings.addRemoveSearch(tag.name);
            } else {
                ContentValues values = new ContentValues();
                values.put("c_is_active", 0);
                getActivity().getContentResolver().update(categories, values, "c_id = ?", new String[] { tag.remoteid });
                appSettings.addRemoveCategory(tag.name);
            }
        }
            break;
        // Skip cancels a running fetch; the stored categories are loaded again only when cancel
        // reports success, and the task reference is cleared in both cases. Without a fetch, a
        // device that never loaded articles gets the retry dialog.
        case R.id.skipRefresh: {
            if (articlesTask != null) {
                if (articlesTask.cancel()) {
                    getLoaderManager().restartLoader(0, null, this);
                }
                articlesTask = null;
            } else {
                if (appSettings.getLastArticleAccess() == 0) {
                    //the first open can only be online
                    ArticlesTask.showRetryDialog(getActivity());
                }
            }
        }
            break;
        default:
            // Any other view id is only logged.
            Log.w(LOG_TAG, "Unknown view clicked: " + v);
        }

    }

    /**
     * Each time the options menu is prepared, the settings screen is opened instead.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);

        int[] location = new int[2];
        settingsRow.getLocationOnScreen(location);
        // A top of 0 means no screen position was available, so the bottom of the screen is used.
        if (location[1]==0) {
            // no location available, use the bottom of the screen instead
            location[1] = UiUtils.getDisplayMetrics(getActivity()).heightPixels;
        }

        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("button.top", location[1]);

        startSettingsActivity(intent);
    }

    /**
     * Shared start for the settings screen: tracks the change, adds the messenger so settings can
     * show or hide the settings row, and starts without a window animation.
     */
    private void startSettingsActivity(final Intent intent) {
        Analytics.getInstance().track("ChangeSettings");
        intent.putExtra("animationMessenger", animationMessenger);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

}
