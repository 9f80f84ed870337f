/*
 * Runs the article refresh: doInBackground sends the pending search, local and category changes
 * plus stored settings to NewsClient.loadArticles, then writes the ServerResponse under a lock
 * shared by all instances, unless cancel() has flagged a skip. updateDatabase copies server flags
 * and the tenant config into appSettings, orders the categories, and builds one batch of inserts
 * for categories, articles and countries, applied in a single call. onSuccess then consumes a
 * pending in-app purchase, starts hyphenation and shows at most one dialog. setArticleid and
 * setSkipRefreshView only take effect when called before the background work reads those fields.
 */
package com.weltadex.news.tools;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.iab.IabHelper;
import com.weltadex.news.iab.IabResult;
import com.weltadex.news.iab.Inventory;
import com.weltadex.news.iab.Purchase;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.Article;
import com.weltadex.news.model.Category;
import com.weltadex.news.model.Event;
import com.weltadex.news.model.ServerResponse;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.view.IabProcess;
import com.weltadex.news.view.fragment.SimpleDialogFragment;
import com.weltadex.news.view.fragment.TutorialDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * fetch the content from the server and update the local database
 */
public class ArticlesTask extends BaseNewsClientTask<String>
{
	private static String LOG_TAG = ArticlesTask.class.getSimpleName();

	/**
	 * Created in doInBackground; cancel() aborts its pending load and drops it.
	 */
	private NewsClient client;
	/**
	 * Stays null until loadArticles returns; cancel() uses this to decide whether to cancel the
	 * task itself or only skip the database write.
	 */
	private ServerResponse response = null;
	
	/** used to prevent parallel writes */
	private static Object dbMutex = new Object();
	/**
	 * Set by cancel(); read under this object's lock after loading, so a cancelled refresh returns
	 * OK without writing anything.
	 */
	private boolean skipRefresh = false;
	/**
	 * Optional view that is hidden through the handler once the response has arrived.
	 */
	private View skipRefreshView;
    private Handler handler;
	/**
	 * Sent to the server as given, underscore prefix included; a non-null value makes onSuccess
	 * delay hyphenation and skip all dialogs.
	 */
	private String articleid;
	private String message;
	private String messageTitle;
	private String rateUrl;
	/**
	 * Number of top-level categories in the last response; zero disables the rating prompt and the
	 * delayed hyphenation path.
	 */
	private int numOfCategories;
    private Event event;
    /**
     * True only when a local category is being added and the tutorial flag is still set.
     */
    private boolean showTutorialCategories;

	
	public ArticlesTask(FragmentActivity activity, Dialog progressDialog)
	{
		super(activity, progressDialog);

	}

	/**
	 * Returns OFFLINE without any request when there is no network. Only the first two params are
	 * read: the search term to add and the local category to add; the removals and category
	 * changes come from appSettings.
	 */
	@Override
	protected ReturnCode doInBackground(String... params)
	{
        if (!isNetworkActive(getActivity()))
        {
            return ReturnCode.OFFLINE;
        }
        String addSearch = getAt(params, 0);
        String addLocal = getAt(params, 1);
        String removeSearch = appSettings.getRemoveSearch();
        String removeLocal = appSettings.getRemoveLocal();

        String addCategories = appSettings.getAddCategories();
        String removeCategories = appSettings.getRemoveCategories();
        showTutorialCategories = !TextUtils.isEmpty(addLocal) && appSettings.isShowTutorialCategories();

        // The summary length requested depends on the device.
        boolean longSummary = UiUtils.isLongSummary(getActivity());

        Log.d(LOG_TAG, "create client");
        client = new NewsClient(getActivity());

        String accessToken = getAccessToken();
        // Category usage counts are sent to the server serialized as one string.
        Map<String, Integer> categoryUsage = appSettings.getCategoryUsage();

        response = client.loadArticles(accessToken, longSummary, getCountry(), addSearch, removeSearch,
                addLocal, removeLocal, addCategories, removeCategories, articleid,
                appSettings.getReadIds(), appSettings.serializeMap2String(categoryUsage),
                appSettings.getInAppPurchase(),
                appSettings.getTenant().getLastconfig(), appSettings.getEventSubscription(),
                appSettings.getLoyaltyPoints());
		if (articleid != null && articleid.startsWith("_"))
		{	// toplevel should not be cached
			articleid = articleid.substring(1);
		}
		// cancel() is synchronized on the same object, so setting skipRefresh and checking it here
		// cannot interleave.
		synchronized(this)
		{
			if (skipRefresh)
			{
				return ReturnCode.OK;
			}
			
			// there no more elements to be fetched, so display was already painted
			if (skipRefreshView != null)
			{
				// The view change is posted through the handler so it runs on the handler's thread
				// rather than the one running this method.
				handler.post(new Runnable()
				{	
					@Override
					public void run()
					{
						skipRefreshView.setVisibility(View.GONE);
						skipRefreshView = null;
					}
				});
			}
			else
			{
				skipRefreshView = null;
			}
		}

		Log.d(LOG_TAG, "synchronizing db access");
		// dbMutex is static, so two instances of this task never rebuild the tables at the same
		// time.
		synchronized(dbMutex)
		{
			 return updateDatabase(response);
		}
	}
	
	/**
	 * Returns SERVER_ERROR for a null response, CLIENT_ERROR when the batch cannot be applied and
	 * OK otherwise. Settings are stored before the batch runs, so they are kept even when the
	 * batch fails.
	 */
	private ReturnCode updateDatabase(ServerResponse response)
	{
		if (response == null)
		{
			return ReturnCode.SERVER_ERROR;
		}
		updatePremiumSetting(response.getPremium());

		// store the ad
		appSettings.setAdSettings(response.getAd());
		appSettings.setSearchActive(!response.isNosearch());
		appSettings.setOauth(response.getOauth());
		appSettings.setPremiumContent(response.getPremiumcontent());
		appSettings.cleanArticleTaskParams();
		appSettings.setNumLogin(response.getNumlogin());
        appSettings.setSuggestUrl(response.getSuggest());
        appSettings.setWikiCountry(response.getWikipedia());
        appSettings.setInAppSkuList(response.getInappskulist());
        appSettings.setShareServer(response.getShareserver());
        Log.d(LOG_TAG, "loyaltyPoints=" + response.getLoyaltyPoints() + " missing=" + response.getMissingPoints());
        appSettings.setLoyaltyPoints(response.getLoyaltyPoints(), response.getMissingPoints());
        appSettings.setLoyaltyPointIcon(response.getLoyaltyIcon());
        appSettings.setLoyaltyProgramEnd(response.getLoyaltyEnd());
        // A response without a SKU leaves a previously stored one in place until inAppConsume
        // clears it.
        if (response.getInappconsume() != null)
        {
            // remember SKU that must be consumed
            appSettings.setInAppConsume(response.getInappconsume());
        }
        // A config in the response replaces the stored tenant and the background colour; without
        // one the stored tenant is kept and the rate URL comes from a fresh Tenant built for the
        // activity.
        if (response.getConfig() != null)
        {
            Tenant tenant = response.getConfig();
            tenant.setContext(getActivity());
            appSettings.setTenant(tenant);
            AppSettings.backgroundColor = tenant.getBackgroundColor();
            rateUrl = tenant.getRateUrl();
        }
        else
        {
            rateUrl = new Tenant(getActivity()).getRateUrl();
        }
        // Read back after the possible replacement above; it is handed to every article insert.
        Tenant tenant = appSettings.getTenant();

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		try
		{
			long time = System.currentTimeMillis();

            Analytics.getInstance().setCountry(getActivity(), response.getCountry());

            Log.d(LOG_TAG, "accessToken=" + response.getAccessToken());
			Analytics.getInstance().setAccessToken(response.getAccessToken(), response.getNumlogin() == 1);
            Analytics.getInstance().setDetailStats(!response.isNodetailstats());

            // Collects the API names of ignored, top-level and sub categories; being a set,
            // duplicate names collapse.
            Set<String> categoryNames = new HashSet<String>();

			// deleting the cache and old database entries
			clearContent();

			// convert the response to ContentProvider operations
			if (response.getIgnoredcategories() != null)
			{	// put ignored categories
				for (Category category : response.getIgnoredcategories())
				{
                    categoryNames.add(APIConstants.getCategoryName(category.getName(), category.isLocal(), category.isSearch()));
					// Ignored categories are stored with position -1 and get no articles.
					addInsertCategory(operations, category, -1);
				}
			}
			
            numOfCategories = response.getCategories() == null ? 0 : response.getCategories().size();
            // Sorts the list in place, so index i below is the display position passed to
            // addInsertCategory.
            sortCategories(response.getCategories());
			for (int i = 0; i < numOfCategories; i++)
			{
				Category category = response.getCategories().get(i);
                categoryNames.add(APIConstants.getCategoryName(category.getName(), category.isLocal(), category.isSearch()));

                if (i == 0 && category.getLanguage() != null)
                {	// language of the first category
                    appSettings.setCountryLanguage(category.getLanguage());
                }

				Log.d(LOG_TAG, "" + i + " - " + category.getName() + " (" + category.getId() + ")");

				addInsertCategory(operations, category, i);
				
		    	// put each article from the JSON file into the articles table
				if (category.isLocal() && category.isInput())
				{	// add standard article with edit field
					// The placeholder row carries only the category name as title and position 1
					// in both category and cluster.
					appSettings.setLocalInputName(category.getName());

					ContentValues values = new ContentValues();
					values.put("a_title", category.getName());
					values.put("a_pos_in_category", 1);
					values.put("a_pos_in_cluster", 1);
					values.put("a_category_id", category.getId());
					operations.add(ContentProviderOperation.newInsert(articleUri).withValues(values).build());

				}
				// Each category with a read list overwrites the stored read ids, so the last such
				// category in order wins; ids end with a comma, e.g. [a, b] becomes "a,b,".
				if (category.getRead()!= null)
				{	// store read articles
					StringBuffer buf = new StringBuffer();
					for (String id : category.getRead())
					{
						buf.append(id).append(",");
					}
					appSettings.setReadIds(buf.toString());
				}
				addInsertsForArticles(operations, tenant, category, category.getArticles(), false, 1);
				if (category.getCategories() != null)
				{
					for (Category subCategory : category.getCategories())
					{
						// Subcategory names are qualified by the parent's name with a dot, e.g.
						// "sport" and "football" give "sport.football", and use the parent's local
						// and search flags; subcategory rows get position -2.
						String name = category.getName() + "." + subCategory.getName();
                        categoryNames.add(APIConstants.getCategoryName(name, category.isLocal(), category.isSearch()));
						addInsertCategory(operations, subCategory, -2);
						addInsertsForArticles(operations, tenant, subCategory, subCategory.getArticles(), false, 1);
					}
				}
				
			}

            appSettings.setCategoryNames(categoryNames);

			// store the available countries
			if (response.getCountries() != null && response.getCountries().getMap() != null)
			{
		    	// Each map entry becomes one country row with its code and name.
		    	for (Map.Entry<String, String> entry : response.getCountries().getMap().entrySet())
		    	{
					ContentValues values = new ContentValues();
					values.put("c_code", entry.getKey());
					values.put("c_name", entry.getValue());
					operations.add(ContentProviderOperation.newInsert(countryUri).withValues(values).build());
				}
			}

            if (response.getLocalcategories() != null)
            {
                // Joined with "|" and no trailing separator, e.g. [a, b] gives "a|b"; an empty
                // list stores an empty string.
                StringBuilder buf = new StringBuilder();
                for (String localcategory : response.getLocalcategories())
                {
                    if (buf.length() > 0)
                    {
                        buf.append("|");
                    }
                    buf.append(localcategory);
                }
                appSettings.setLocalCategories(buf.toString());
            }

            // An empty message counts as none, so no message dialog is shown for it.
            if (response.getMessage() != null && response.getMessage().length() > 0 )
            {
                message = response.getMessage();
                messageTitle = response.getMessagetitle();
            }

            event = response.getEvent();

			// All inserts go in this one call, after every setting above has been stored.
			getActivity().getContentResolver().applyBatch(NewsContentProvider.getAuthority(getActivity()), operations);

			Log.d(LOG_TAG, "DB update time: " + (System.currentTimeMillis() - time));
			
			return ReturnCode.OK;
		}
        catch (RemoteException e)
        {
            Log.e(LOG_TAG, "Error communicating with content provider: " + e.getMessage());
        }
		catch(OperationApplicationException e)
		{
			Log.e(LOG_TAG, "Content operations could not be applied: " + e.getMessage());
		}
		return ReturnCode.CLIENT_ERROR;
	}

    /**
     * When stored positions exist, each category gets a sort key: top 0, search without stored
     * position 1, known ones stored position + 1, new ones the key of the last known category
     * before them (starting at 2). E.g. stored {A:0, B:1}, list [C, B, A] with C new: C=2, B=2,
     * A=1; the stable sort gives A, C, B, renumbered 0, 1, 2. With no stored map the server order
     * is kept and nothing is saved.
     */
    private void sortCategories(List<Category> categoryList)
    {
        if (categoryList != null)
        {
            // get old positions from current SharedPreferences
            Map<String, Integer> categoryPositions = appSettings.getCategoryPositions();
            int numOfCategories = categoryList.size();
            if (!categoryPositions.isEmpty())
            {
                int pos = 2;
                for (Category category : categoryList)
                {   // put old or new positions in category list
                    Integer position = categoryPositions.get(category.getId());
                    if (category.isTop())
                    {   // this category is always on first position
                        category.setPosition(0);
                    }
                    else if (position != null)
                    {   // reuse last position for this category
                        pos = position + 1;
                        category.setPosition(pos);
                    }
                    else if (category.isSearch())
                    {   // search should be the first after top
                        category.setPosition(1);
                    }
                    else
                    {   // put new categories behind the last known position
                        category.setPosition(pos);
                    }
                }
                Collections.sort(categoryList, new Comparator<Category>()
                {
                    @Override
                    public int compare(Category lhs, Category rhs)
                    {
                        // Keys are small non-negative indexes, so the subtraction cannot overflow.
                        return lhs.getPosition() - rhs.getPosition();
                    }
                });
            }
            // iterate over sorted list and assign new position
            if (categoryPositions.isEmpty())
            {   // map not needed, an empty map is not stored
                categoryPositions = null;
            }
            else
            {   // clear map, values are replaced
                // Cleared before refilling, so categories missing from this response drop out of
                // the stored map.
                categoryPositions.clear();
            }
            for (int i = 0; i < numOfCategories; i++)
            {
                Category category = categoryList.get(i);
                category.setPosition(i);
                // if map is not null, update category id->position in map
                if (categoryPositions != null)
                {
                    categoryPositions.put(category.getId(), i);
                }
            }
            // if map was used, store updated map
            if (categoryPositions != null)
            {
                appSettings.setCategoryPositions(categoryPositions);
            }
        }

    }

    private List<Article> getTestContent()
    {
    	Log.d(LOG_TAG, "addTestContent()");
		String[] strings = new String[] {
		    			"Garage mit Stromanschluss in SOB Hafnerweg od. N\u00e4he, zu mieten gesucht. Tel. 0170/1000001",
		    			"Kl. Wohnung in PAF mit alter Dal\u00ad matinerh\u00fcndin, Garten/Balk. erw\u00fcnscht. Tel. 0170/1000002",
		    			"\u2029Su. Raum zw. 20-30 m2 f\u00fcr Schlagzeug-Unterr., in Wolnzach. Tel. 0170/1000003",
		    			"Seri\u00f6ser INVESTOR sucht Haus/Wohnung. Biete: Hohe monatl. Leibrente/Sofortrente \u201eUnd Sie bleiben wohnen!\u201c Zuschr. unter Chiffre 1139241",
		    			"\u2029Erledige Malerarbeiten innen u. aussen.\nTel. 0170/1000004",
		    			"Verlag\u2029Familie sucht EFH, DHH in SOB, zur Miete bis 1.500,- kalt. Tel. 0170/1000005",
		    			"\u2029Beamtin sucht g\u00fcnstige 2-3 ZKB in Rohrbach o. n\u00e4herer Umgebung, mit Balkon o. Terrasse bis ca. 550,- warm. Tel. 0170/1000006",
		    			"Suche eine 3-Zimmer-Wohnung in SOB, Tel. 0170/1000007 oder 08000/1000008\u2029",
		    			"Dringend gesucht: Bauplatz, auch gerne mit Altbestand. Musterfirma Reichertshausen, Tel. 08000/1000009",
		    			"\u2029Su. Whg./Haus in/um SOB (Hunde/ Katzen) bis ca. 550,- warm. Tel. 0170/1000010",
		    			"Suche 3-Zi.-Wohnung in SOB. Tel. 0170/1000007 od. 08000/1000008\u2029",
		    			"Frau sucht ca. 2 Zi.-Whg. in/um SOB. NR, Festanstellung. Tel. 0170/1000011 ab 18 Uhr\u2029",
		    			"Rentnerin sucht dringend bis 2 1/2-Zi.-Whg., Reichertshsn./Umgebung, Tel. 0170/1000012",
		    			"\u2029Su. DHH od. 4-Zi.-ETW (i. Haus mit wenig Parteien), Terr. od. Gart., in PAF u. n\u00e4h. Umgeb., von Privat. Tel. 0170/1000013",
		    			"\u2029Ang. im \u00f6ff. Dienst sucht 2 ZKB mit Blk./Terr., ab 45 m2, bis 550,- warm, in PAF/Rohrb./R\u2019hofen/Baar-Ebenh., Tel. 0170/1000014",
		    			"\u2029Privat sucht von Privat Bauplatz, PAF-Umgebung, evtl. auch Alt\u00adbestand. Tel. 0170/1000015\u2029",
		    			"Su. Bauplatz od. DHH, Bereich Hohenwart/PAF. Tel. 0170/1000016\u2029",
		    			"Su. 3-4 Zi.-Whg. in PAF, -10 km, zu mieten. Tel. 0170/1000017\u20292-3"
		    			};
		String[] images = new String[] {
		    			"http://www.news-app.example/test/anzeige-4spaltig.png", "903", "480",
		    			"http://www.news-app.example/test/anzeige-1spaltig2.png", "255", "510",
		    			"http://www.news-app.example/test/anzeige-1spaltigk1.png", "255", "113",
		    			"http://www.news-app.example/test/anzeige-2x8.jpg", "522", "2461",
		    			"http://www.news-app.example/test/anzeige-2spaltig.png", "426", "304",
		    			"http://www.news-app.example/test/anzeige-6x1.png", "1449", "315",
		    			"http://www.news-app.example/test/anzeige-1spaltigk3.png", "255", "170",	
		    			"http://www.news-app.example/test/anzeige-1spaltig3.png", "256", "766",
		    			"http://www.news-app.example/test/anzeige-2x8.png", "640", "1279",
		    			"http://www.news-app.example/test/anzeige-2spaltig.png", "426", "304",
		    			"http://www.news-app.example/test/anzeige-3x2.png", "799", "595",
		    			"http://www.news-app.example/test/anzeige-4x1.jpg", "1061", "256",
		    			"http://www.news-app.example/test/anzeige-6x4.jpg", "1599", "1302",
		    			"http://www.news-app.example/test/anzeige-6x8.jpg", "1599", "2461",
		    			"http://www.news-app.example/test/bio.jpg", "522", "284",
		    			"http://www.news-app.example/test/coaching.jpg", "256", "171",
		    			"http://www.news-app.example/test/decke.jpg", "522", "227",
		    			"http://www.news-app.example/test/hypnose.jpg", "522", "318",
		    			"http://www.news-app.example/test/intersport.jpg", "1599", "681",
		    			"http://www.news-app.example/test/schuhe-6x2.jpg", "1599", "567",
		};

		List<Article> articles = new ArrayList<Article>();
		Article article;
		int i;
        for (i=0; i < strings.length; i++)
        {
        	article = new Article();
        	article.setSummary(strings[i]);
        	article.setType(1);
        	articles.add(article);
		}
        for (i=0; i < images.length; i+=3)
        {
        	article = new Article();
        	article.setImage(images[i]);
        	article.setImgwidth(Integer.parseInt(images[i +1]));
        	article.setImgheight(Integer.parseInt(images[i + 2]));
        	article.setType(1);
        	articles.add(i / 2, article);
		}
		return articles;
    }

	/**
	 * Cache expiry is refreshed first. With an article id and at least one category, hyphenation
	 * starts 1400 ms later and no dialog is shown; otherwise it starts at once and the first of
	 * message, event, tutorial or rating prompt that applies is shown.
	 */
	@Override
	protected void onSuccess()
	{ 	// store cache expiration time
		appSettings.updateArticleCacheExpiration();

        inAppConsume();

        if (articleid != null && numOfCategories > 0)
		{
			// run hyphenation delayed
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startHyphenationTask();
				}
			}, 1400);
		}
		else
		{
			startHyphenationTask();
			
			if (message != null)
			{	// display message
				SimpleDialogFragment.show(getActivity(), messageTitle, message, false);
				// Cleared so a later onSuccess on this instance does not show the same message
				// again.
				message = null;
			}
            else if (event != null)
            {	// display event notification
                showEventDialog(event);
            }
            else if (showTutorialCategories)
            {
                TutorialDialogFragment.show(getActivity(), R.layout.tutorial_categories);
                // Reset so the tutorial is shown only once.
                appSettings.setShowTutorialCategories(false);
            }
            else
			{
				checkForRating();
			}
		}
	}

    /**
     * Does nothing unless a SKU to consume is stored. After setup succeeds, the inventory is
     * queried over the known SKU list; if it holds a purchase for that SKU it is consumed, and
     * once the consume callback arrives the stored SKU is cleared whatever the result and the
     * helper disposed. If no matching purchase is found the SKU stays stored for the next refresh.
     */
    private void inAppConsume()
    {
        if (appSettings.getInAppConsume() != null)
        {
            IabProcess iabProcess = new IabProcess(getActivity()) {

                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    if (result.isSuccess())
                    {
                        queryInventoryAsync(appSettings.getInAppSkuList());
                    }
                }

                @Override
                protected void showDialog(Inventory inv)
                {
                    Log.d(LOG_TAG, "inAppConsume() " + appSettings.getInAppConsume());
                    Purchase purchase = inv.getPurchase(appSettings.getInAppConsume());
                    if (purchase != null)
                    {
                        Log.d(LOG_TAG, "inAppConsume() " + purchase);
                        consume(purchase, new IabHelper.OnConsumeFinishedListener()
                        {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result)
                            {
                                Log.d(LOG_TAG, "inAppConsume() result = " + result);
                                appSettings.setInAppConsume(null);
                                dispose();
                            }
                        });
                    }
                }

                @Override
                protected void onSuccess(Purchase info)
                {   // nothing
                }
            };
            iabProcess.start();
        }
    }

    private void startHyphenationTask()
	{
		new HyphenationTask(getActivity(), getHyphenatorFacade(appSettings.getCountryLanguage())).execute();
	}
	/**
	 * Counts calls in the rating setting, capped at 4, and prompts only when the count becomes 3:
	 * stored 2 gives 3 and shows it, stored 3 gives 4 and does not, and at 4 the computed 5 is not
	 * saved, so it never shows again. The neutral button resets the count to 0, bringing the
	 * prompt back after three more calls; the positive button opens rateUrl. Returns whether the
	 * prompt was shown.
	 */
	private boolean checkForRating()
	{
		if (rateUrl != null && numOfCategories != 0)
		{
			int rating = appSettings.getRating() + 1;
			if (rating <= 4)
			{
				appSettings.setRating(rating);
			}
			if (rating == 3)
			{
                Tenant tenant = appSettings.getTenant();
                // The tenant chooses between the two message resources, and the result is
                // formatted with the tenant name.
                String message =  tenant.getString(R.string.ratingMessage, R.string.ratingMessageFormal);
                message = String.format(message, tenant.getName());
                        SimpleDialogFragment.showRating(getActivity(), message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == R.id.positiveButton)
                            {
                                try
                                {
                                    // A URL that no installed app can handle is ignored silently.
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    // ignore
                                }
                            }
                            else if (which == R.id.neutralButton)
                            {
                                appSettings.setRating(0);
                            }
                        }
                    });
                return true;
			}
		}
		return false;
	}

    /**
     * Called from onSuccess with the response's event when there is no message to show; does
     * nothing in this class.
     */
    protected void showEventDialog(Event event)
    {   // to be overridden
    }

    public void setArticleid(String articleid)
	{
		this.articleid = articleid;
	}
	
	/**
	 * The handler is needed to hide the view from doInBackground, so both are set together.
	 */
	public void setSkipRefreshView(Handler handler, View skipRefreshView)
	{
        this.handler = handler;
		this.skipRefreshView = skipRefreshView;
	}
	
	/**
	 * apply changes triggered from progress dialog
	 */
	public synchronized boolean cancel()
	{
		Log.d(LOG_TAG, "cancel()");
		// in case the loading of articles was started, but not yet finished
		boolean rc = false;
		// remember to skip refresh after retrieving the articles has finished
		skipRefresh = true;
		// do only cancel if we are not about really canceling the task but waiting for the articles
		if (response == null)
		{
			rc = cancel(true);
		}
		if (client != null)
		{
			client.abortLoad();
		}
		client = null;
		
		if (isNoData())
		{
			showRetryDialog(getActivity());
		}
		return rc;
	}
	
	/**
	 * Stays zero when the request was never made, e.g. when offline.
	 */
	protected int getNumOfCategories()
	{	
		return numOfCategories;
	}

	/**
	 * A missing value stores 0 and an unparseable one -1; e.g. "2" stores 2 and "abc" stores -1.
	 */
	private void updatePremiumSetting(String premiumFromServer)
	{
		// update premium setting now
		int premium = 0;
		if (premiumFromServer != null)
		{
			try
			{
				premium = Integer.parseInt(premiumFromServer);
			}
			catch (NumberFormatException e)
			{
				premium = -1;
				Log.d(LOG_TAG, "invalid premium value: " + premiumFromServer);
			}
		}
		appSettings.setPremium(premium);
		
	}
	private String getAt(String[] array, int index)
	{
		return array == null || index < array.length ? array[index] : null;
	}
}
