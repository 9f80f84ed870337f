/*
 * Turns rows of an article summary cursor into full-screen pages for a FlipViewController, with ad
 * pages and one optional trailing page (page11) placed among them. The flip view sees positions;
 * getAdViewsBefore subtracts the ads placed earlier to get the cursor row, and getCount adds
 * reserved ad slots and the trailing page to the row count. A row becomes an article summary page,
 * or a page of stacked content elements when its content column holds JSON; the holder tagged on
 * each root view tells the two kinds apart when views are reused. Ads move through INIT, LOADING
 * and READY: createAdView prefetches one ad, getView places inline ads, and onViewFlipped shows
 * popups, tracks impressions and moves the next ad index on. The owner must forward onResume and
 * onPause so sensor images and ads follow the host lifecycle.
 */
package com.weltadex.news.view.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.aphidmobile.flip.FlipViewController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.R;
import com.weltadex.news.ad.AdAdapter;
import com.weltadex.news.ad.AdView;
import com.weltadex.news.model.AdSettings;
import com.weltadex.news.model.ContentElement;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.ArticleTag;
import com.weltadex.news.tools.BaseNewsClientTask;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.BaseFragmentActivity;
import com.weltadex.news.view.LoyaltyPointAnimator;
import com.weltadex.news.view.fragment.SummaryFlipFragment;
import com.weltadex.news.view.ui.SensorImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Uses the inherited mContext, mCursor and mDataValid fields directly, because getView here
 * replaces the usual cursor adapter flow so it can insert ad and trailing pages between rows.
 */
public class ArticleSummaryAdapter extends ImageLoaderCursorAdapter {
	private final static String LOG_TAG = ArticleSummaryAdapter.class.getSimpleName();
	/**
	 * getLoader passes this array to CursorLoader, so each column's cursor index is its index in
	 * this array and matches the COL_ constant of the same name.
	 */
	public final static String[] SUMMARY_PROJECTION = new String[]{//must be in the same order as COL values
									"_id",			//COL_ID 
									"a_id",			//COL_REMOTE_ID
									"a_category_id",//COL_CATEGORY_ID 
									"a_title",		//COL_TITLE
									"a_topic",		//COL_TOPIC
									"a_summary",	//COL_SUMMARY
									"a_summary_lines",//COL_SUMMARY_LINES
									"a_summary_original",//COL_SUMMARY_ORIGINAL
									"a_image",		//COL_IMAGE
									"a_image_author",//COL_IMAGE_AUTHOR
									"a_publication_date",//COL_PUBLICATION
									"a_feed_title",	//COL_FEED_TITLE
									"a_feed_image",	//COL_FEED_IMAGE
									"a_feed_track",	//COL_FEED_TRACK
									"a_words",		//COL_WORDS
									"a_pages",		//COL_PAGES
									"a_pos_in_category",//COL_POS_IN_CATEGORY
									"a_cluster_id",	//COL_CLUSTER_ID
									"a_cluster_size",//COL_CLUSTER_SIZE
									"a_vote",		//COL_VOTE
									"a_voteend",	//COL_VOTEEND
									"a_answer1",	//COL_ANSWER1
									"a_answer2",	//COL_ANSWER2
									"a_voteresult1",//COL_VOTERESULT1
									"a_voteresult2",//COL_VOTERESULT2
									"a_voteart",	//COL_VOTEART
									"a_myvote",		//COL_MYVOTE
									"a_votetotal",	//COL_VOTETOTAL
									"a_brand_image1",//COL_BRAND_IMAGE1
									"a_brand_image2",//COL_BRAND_IMAGE2
									"a_brand_image3",//COL_BRAND_IMAGE3
									"a_summary_image",//COL_SUMMARY_IMAGE
									"a_gallery_size",//COL_GALLERY_SIZE
									"a_video",		//COL_VIDEO
									"a_content",	//COL_CONTENT
									"a_link",		//COL_LINK
									"a_loyalty_point",	//COL_LOYALTY_POINT
									"a_price",			//COL_PRICE
									};
	/**
	 * Static initializers run in textual order, so each COL_ constant takes the next value of this
	 * counter: COL_ID is 0, COL_REMOTE_ID is 1 and so on up to COL_PRICE at 37, one for each of
	 * the 38 projection entries. A new column must be added at the same place in both lists.
	 */
	private static int col = 0;
	public static final int COL_ID = col++;
	public static final int COL_REMOTE_ID = col++;
	public static final int COL_CATEGORY_ID = col++;
	public static final int COL_TITLE = col++;
	public static final int COL_TOPIC = col++;
	public static final int COL_SUMMARY = col++;
	public static final int COL_SUMMARY_LINES = col++;
	public static final int COL_SUMMARY_ORIGINAL = col++;
	public static final int COL_IMAGE = col++;
	private static final int COL_IMAGE_AUTHOR = col++;
	private static final int COL_PUBLICATION = col++;
	public static final int COL_FEED_TITLE = col++;
	private static final int COL_FEED_IMAGE = col++;
	public static final int COL_FEED_TRACK = col++;
	private static final int COL_WORDS = col++;
	public static final int COL_PAGES = col++;
	public static final int COL_POS_IN_CATEGORY = col++;
	public static final int COL_CLUSTER_ID = col++;
	private static final int COL_CLUSTER_SIZE = col++;
	public static final int COL_VOTE = col++;
	public static final int COL_VOTEEND = col++;
	public static final int COL_ANSWER1 = col++;
	public static final int COL_ANSWER2 = col++;
	public static final int COL_VOTERESULT1 = col++;
	public static final int COL_VOTERESULT2 = col++;
	public static final int COL_VOTEART = col++;
	public static final int COL_MYVOTE = col++;
	public static final int COL_VOTETOTAL = col++;
	public static final int COL_BRAND_IMAGE1 = col++;
	public static final int COL_BRAND_IMAGE2 = col++;
	public static final int COL_BRAND_IMAGE3 = col++;
	public static final int COL_SUMMARY_IMAGE = col++;
	public static final int COL_GALLERY_SIZE = col++;
	public static final int COL_VIDEO = col++;
	public static final int COL_CONTENT = col++;
	public static final int COL_LINK = col++;
	public static final int COL_LOYALTY_POINT = col++;
	public static final int COL_PRICE= col++;
	/**
	 * Holds the loyalty point views that both page kinds have, so initLoyaltyPointHolder and
	 * setLoyaltyPointVisibility can work on either subclass.
	 */
	private static class LoyaltyPointHolder {
		ImageView loyaltyPoint;
		View loyaltyPointFound;
		ImageView loyaltyPointIcon;
		TextView loyaltyPointText;
	}
	/**
	 * Tag of an article summary page. titlePaddingBottom keeps the layout's own bottom padding so
	 * bindArticleView can restore it after raising it to make room for an image author line.
	 */
	private final static class SummaryItemHolder extends LoyaltyPointHolder {
		ImageView image, contentType, contentType2, summaryImage, publisherIcon, brand1, brand2, brand3;
		TextView contentLength, title, text, publisherName, time, similarArticles, page, tutorial;
		TextView imgauthor, redeem;
		int titlePaddingBottom;
		View brandsButton;
		View imageContainer;
	}
	/**
	 * Tag of a content page; content is the LinearLayout that bindContentView empties and rebuilds
	 * from the row's JSON on every bind.
	 */
	private final static class ContentHolder extends LoyaltyPointHolder{
		LinearLayout content;
		ImageView contentType2;
		TextView page, publisherName;
	}
	/**
	 * Pixel sizes read once from resources; bindContentView uses textSize both as a text size and
	 * as the size of the progress spinner and the cap on gaps between elements.
	 */
	private final int marginXS, marginS, textSize, loyaltyPointSize;
	private final DisplayMetrics metrics;
	private final int imgHeight, imgWidth;
	private final ImageLoader iconLoader;
	private Gson gson;
	private final int bgColorContent;
	private final LayerDrawable bgTextContent;
	private final String categoryName;
	/**
	 * Holds one recycled view of the other page kind so getBufferedView can hand it out later
	 * instead of inflating a new one.
	 */
	private View bufferedView;
	/**
	 * Flip position the pager opens at; the first ad index is counted from it, and getCount
	 * compares against it.
	 */
	private int startPosition=0;
	/**
	 * Any value above zero switches the time line of article pages from publication age to loyalty
	 * program texts.
	 */
	private long loyaltyStart=0;
	/**
	 * Set by UiUtils.fitSummaryViewToScreen each time newArticleView inflates a page;
	 * bindArticleView lowers it by 0.1 for long summaries.
	 */
	private float defaultLineSpacingMultiplier = 1f;
	private final Random rand = new Random();
	/**
	 * Stored by getLoader; a loyalty point animation ends by calling notifyChange on this URI when
	 * the page is still shown.
	 */
	private Uri contentUri;
	private final View.OnClickListener onClickListener;
	private Handler handler;
	private final AppSettings appSettings;
	private final Tenant tenant;
	
	private final AdAdapter adAdapter;
	public interface ImageReadyListener {
		void onImageReady(View view);
	}
	/**
	 * Reads sizes and colors, builds the ad adapter from the stored AdSettings and chooses the
	 * first ad position as startPosition plus the configured offset.
	 */
	public ArticleSummaryAdapter(Context context, View.OnClickListener onClickListener, int startPosition, String categoryName, int categoryColor) {
		super(context);
		this.onClickListener = onClickListener;
		this.startPosition = startPosition;
		this.categoryName = categoryName;
		
		Resources r = context.getResources();
		marginXS = r.getDimensionPixelSize(R.dimen.marginXS);
		marginS = r.getDimensionPixelSize(R.dimen.marginS);
		textSize = r.getDimensionPixelSize(R.dimen.textSize);
		loyaltyPointSize = r.getDimensionPixelSize(R.dimen.loyaltyPointSize);
		metrics = UiUtils.getDisplayMetrics(context);
    	imgWidth = metrics.widthPixels;
    	// Integer math multiplies before dividing, so a 1280 px high screen gives 1280 * 35 =
    	// 44800 / 100 = 448 px; every image and icon is requested at this size with the full
    	// screen width.
    	imgHeight = metrics.heightPixels * 35/100;
		iconLoader = BitmapLru.getIconLoader(context);
		
		// Content pages get a background 60% of the way from the category color to white, and the
		// text box outline 20% of the way.
		bgColorContent = getBrighterColor(categoryColor, 0.6f);
		bgTextContent = (LayerDrawable)r.getDrawable(R.drawable.box_white);
		GradientDrawable back = (GradientDrawable)bgTextContent.findDrawableByLayerId(R.id.box_white);
		back.setStroke(1, getBrighterColor(categoryColor, 0.2f));
		
		handler = new Handler();
		appSettings = new AppSettings(context);
		tenant = appSettings.getTenant(); 
		
		final AdSettings as = appSettings.getAdSettings();
		adAdapter = AdAdapter.create(as);

		// With no ad settings adpos stays 0 and adViewCount keeps its default 0, so the ad index
		// starts at startPosition but no ad page is reserved.
		int adpos = 0;
		if (as != null) {
			adpos = as.getAdsummarypos();			
			adViewCount = as.getAdsummary();
		}
		Log.d(LOG_TAG, "adpos=" + adpos);
		setNewAdViewIndex(startPosition + adpos);
		// An index of -1 turns ads off everywhere else: createAdView requires it to be at least 0,
		// and getView and getItem only match it against real positions.
		if (!adAdapter.isSummaryAdActive() || !BaseNewsClientTask.isNetworkActive(context)) {
			newAdViewIndex = -1;
			adViewCount = 0;
		}
		
		// Only an offset of exactly 2 triggers this prefetch; other offsets wait until getView or
		// onViewFlipped calls createAdView.
		if (newAdViewIndex > -1 && adpos == 2) {
			// prefetch the first ad early when it is placed two pages after the start
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// getView or onViewFlipped may have started an ad during the 1400 ms delay, so
					// a second one is created only if none exists.
					if (newAdView == null)
						createAdView();
				}
			}, 1400);
		}
	}
	

	/**
	 * Blends each color channel linearly toward 255 by the fraction brighter. For 0xFF336699 and
	 * 0.6, red 51 becomes 153 + 20.4 = 173, green 102 becomes 193 and blue 153 becomes 214. A
	 * fraction of 0 keeps the color, 1 gives white, and values from 0 to 1 keep each channel
	 * within 0 to 255.
	 */
	public static int getBrighterColor(int color, float brighter) {
		int mask1 = 0x000000FF;
		int mask2 = 0x0000FF00;
		int mask3 = 0x00FF0000;
		
		int blue = (color & mask1);
		// Masking before shifting leaves each channel in 0 to 255; the input alpha byte is never
		// read.
		int green = (color & mask2) >> 8;
		int red = (color & mask3) >> 16;
		
		// blend each channel towards white
		red = (int) (brighter * 255 + (1 - brighter) * red);
		green = (int) (brighter * 255 + (1 - brighter) * green);
		blue = (int) (brighter * 255 + (1 - brighter) * blue);
		         
		// The alpha byte is always forced to 0xFF, so the result is opaque even for a translucent
		// input.
		return 0xFF << 24 | red << 16 | green << 8 | blue;
	}

	
	/**
	 * INIT means no prefetch is running, LOADING that one was requested, and READY that newAdView
	 * can be placed as a page or shown as a popup.
	 */
	private enum AdViewState {
		INIT, LOADING, READY
	}

	/**
	 * newAdView is the ad being fetched or waiting to be placed; trackAdView is the last inline ad
	 * returned by getView, kept until onViewFlipped reaches its position.
	 */
	private AdView newAdView;
	private AdView trackAdView;
	/**
	 * Flip position where the next ad goes, or -1 when ads are off; setNewAdViewIndex never lets
	 * it rest on the trailing page.
	 */
	private int newAdViewIndex;
	private AdViewState newAdViewState = AdViewState.INIT;
	/**
	 * Popups shown so far; they count against the adsummary budget together with the inline ads in
	 * loadedAdViews.
	 */
	private int loadedAdPopups;
	/**
	 * Starts a prefetch only when idle, when the ad index is valid and before the last position,
	 * and when inline ads plus popups are still below adsummary. If the ad adapter returns no view
	 * the state stays INIT, so a later call tries again; a failed prefetch also returns to INIT.
	 */
	private void createAdView() {
			
		// if nothing is in progress and not at the end of the list
		if ((newAdViewState == AdViewState.INIT) && (newAdViewIndex >= 0) && (newAdViewIndex < (getCount() - 1)) && (adAdapter.getAdSettings() != null) && (loadedAdViews.size() + loadedAdPopups < adAdapter.getAdSettings().getAdsummary() )) {
			Log.d(LOG_TAG, "createAdView()");
			if (newAdView == null) {
				newAdView = adAdapter.createSummaryAdView(mContext, categoryName);
				if (newAdView == null)
					return;
				newAdView.setContentListener(new AdView.ContentListener() {
					@Override
					public void onPrefetchResponse(AdView adView, boolean error, String message) {
						if (error) {
							newAdViewState = AdViewState.INIT;
							Log.d(LOG_TAG, "onPrefetchRespose() error response.message=" + message);
						} else {
							newAdViewState = AdViewState.READY;
							Log.d(LOG_TAG, "onPrefetchRespose()");
						}
				}
	
					@Override
					public void onLoad(AdView adView) {
						Log.d(LOG_TAG, "AdView.ContentListener.onLoad()");
					}
				});
			}
				
			// The state becomes LOADING before prefetch starts, so calls from getView or
			// onViewFlipped made while it is running cannot start a second fetch.
			newAdViewState = AdViewState.LOADING;
			newAdView.prefetch();
			Analytics.getInstance().adFetch(newAdView.getAdservertype());
		}
}

	
	/**
	 * Ad pages getCount reserves beyond the cursor rows: the adsummary budget at first, cut to the
	 * ads actually placed when the last page is near, and raised again by setPage11Active.
	 */
	private int adViewCount;
	@Override
	public int getCount() {
		int count = super.getCount();
		if (count != 0) {
			if (page11) count++; // one more page for page 11
			if ((startPosition + 1) >= (count - 1))
				count += loadedAdViews.size();
			else
				count += adViewCount;
		}
		return count;
	}
	
	/**
	 * Scans placed ads from the newest back and returns the one placed at exactly this position,
	 * or null.
	 */
	private AdView findLoadedAdView(int position) {
		for (int i = loadedAdViews.size()-1; i >= 0; i--) {
			AdView adView = loadedAdViews.get(i);
			if (adView.getPosition() == position)
				return adView;
		}
		return null;
	}
	
	@Override
	public Object getItem(int position) {
		if (isPage11(position))
			return null;
		if (newAdViewIndex == position) {
			if (newAdViewState == AdViewState.READY) {
				if (!newAdView.isPopup()) {
					return null;
				}
			}
		}
		else {
			AdView adView = findLoadedAdView(position);
			if (adView != null)
				return null;
		}

		// Converts the flip position to a cursor row by removing the inline ads placed before it.
		return super.getItem(position - getAdViewsBefore(position));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(LOG_TAG, "getView("+position+") adViewCount=" + adViewCount + " newAdViewIndex=" + newAdViewIndex + " newAdViewState=" + newAdViewState);
		if (isPage11(position)) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.page11, parent, false);
			v.setBackgroundColor(AppSettings.backgroundColor);
			return v;
		}
		if (newAdViewIndex == position) {
			// Placing the ad adds it to loadedAdViews, which shifts the row mapping of every later
			// position by one, and moves the next ad index adsummarydis + 1 pages on. The state
			// stays READY with newAdView null until onViewFlipped reaches the ad.
			if (newAdView != null && newAdViewState == AdViewState.READY) {
				
				if (!newAdView.isPopup()) {
					newAdView.setPosition(position);
					loadedAdViews.add(newAdView);
					trackAdView = newAdView;
					newAdView = null;
					incrementNewAdViewIndex(newAdViewIndex);
					return trackAdView.getView();
				}
			}
			else
				createAdView();
		}
		else {
			AdView adView = findLoadedAdView(position);
			if (adView != null)
				return adView.getView();
		}

		// An ad index at or before this position that received no ad moves to the next page, so
		// the ad lands on the first page drawn after it becomes ready. A waiting popup keeps its
		// index, because onViewFlipped shows it.
		if (newAdViewIndex >= 0 && newAdViewIndex <= position) {
			if (newAdView==null || !newAdView.isPopup()) {
				setNewAdViewIndex(position + 1);
			}
		}

		// Only views carrying a holder tag are reused; any other recycled view is dropped so a
		// fresh page is inflated.
		if (!isArticle(convertView))
			convertView = null;

		return getViewFor(position - getAdViewsBefore(position), convertView, parent);
	}

	/**
	 * Chooses the page kind by whether the row's content column is null, reuses convertView when
	 * it already has that kind, and binds the row. Both exceptions mirror the checks of the stock
	 * cursor adapter.
	 */
	private View getViewFor(int position, View convertView, ViewGroup parent) {
		if (!mDataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}

        String content = mCursor.getString(COL_CONTENT);
        
        // A recycled view of the wrong kind is swapped for the one waiting in bufferedView, or
        // parked there while a new view is inflated.
        if (convertView != null) {
            Object tag = convertView.getTag();
            
            if (content == null && tag instanceof ContentHolder) { //need normal view
            	convertView = getBufferedView(convertView, SummaryItemHolder.class);
            } else if (content != null && tag instanceof SummaryItemHolder) { //need content view
            	convertView = getBufferedView(convertView, ContentHolder.class);
            }
        }
        
        View v = convertView;
        if (v == null) {
            v = content == null ? newArticleView(mContext, mCursor, parent) : newContentView(mContext, mCursor, parent);
        } 
        bindView(v, mContext, mCursor);
        return v;
	}

	/**
	 * Returns the waiting view when its holder is of class dest and clears the slot. Otherwise it
	 * parks convertView there, replacing any view already waiting, and returns null so the caller
	 * inflates a new view.
	 */
	private View getBufferedView(View convertView, Class<?> dest) {
		View v;
		
		if (bufferedView != null && dest.isInstance(bufferedView.getTag())) {
			v = bufferedView;
			bufferedView = null;
		} else {
			v = null;
			bufferedView = convertView; //wrong type!
		}
		return v;
	}

	/**
	 * Called with the flip position now shown; it updates ad bookkeeping, shows a due popup, may
	 * start the swipe tutorial, and returns the cursor row of that position.
	 */
	public int onViewFlipped(final FlipViewController flipView, final int position) {
		// When the next page is the last one, unplaced ad slots are dropped from the count and the
		// flip view is told the new size, so the pager cannot run into empty ad pages.
		if (isLastPage(position + 1)) {
			adViewCount = loadedAdViews.size();
			flipView.updateAdapterCount();
		}
		Log.d(LOG_TAG, "onViewFlipped() position=" + position + " newAdViewIndex=" + newAdViewIndex);
		if (isPage11(position)) {
			Analytics.getInstance().otherPages();
		}
		// Called before the reset below, so the ad after a just-reached inline ad is fetched on a
		// later flip.
		createAdView();
		AdView adView = findLoadedAdView(position);
		if (adView != null) {
			Analytics.getInstance().adTrack(adView.getAdservertype());
			adView.track();
		}
		
		// Reaching the placed inline ad returns the state to INIT, which lets createAdView fetch
		// the next ad; the page is redrawn 100 ms later.
		if (trackAdView != null && trackAdView.getPosition() == position) {
			trackAdView = null;
			newAdViewState = AdViewState.INIT;
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					flipView.refreshPage(position);
				}
			}, 100);
		}
		
		// Popups are shown once the ad index is reached or passed; they take no page, so the index
		// moves adsummarydis + 1 past the current position and the popup counter grows.
		if (newAdViewState == AdViewState.READY  && newAdViewIndex <= position) {
			if (newAdView.isPopup()) {
				Log.d(LOG_TAG, "show ad view");
				Analytics.getInstance().adTrack(newAdView.getAdservertype());
				// Sets the static BaseFragmentActivity.continueSession flag before the popup is
				// shown.
				BaseFragmentActivity.continueSession = true;
				newAdView.show();
				newAdView.track();
				newAdView = null;
				newAdViewState = AdViewState.INIT;
				loadedAdPopups++;
				incrementNewAdViewIndex(position);
			}
		}

		// The tutorial starts only on an article page whose contentType2 icon is hidden and while
		// the setting asks for it; resetShowTutorialSwipeDown is then called.
		View rootView = flipView.getSelectedView();
		if (rootView != null) {
			Object obj = rootView.getTag();
			if (obj instanceof SummaryItemHolder) {
				SummaryItemHolder holder = (SummaryItemHolder)obj;
				if (holder.contentType2.getVisibility() == View.GONE && appSettings.isShowTutorialSwipeDown()) {
					showTutorialSwipeDown(rootView, holder.tutorial);
					appSettings.resetShowTutorialSwipeDown();
				}
			}
		}
		
		return position - getAdViewsBefore(position);
	}




	/**
	 * Fades the hint in over 800 ms, waits 4200 ms and fades it out over 500 ms. The fade-out
	 * animator is stored as the view's tag, and bindArticleView clears that tag, so a page rebound
	 * during the wait skips the fade-out.
	 */
	private void showTutorialSwipeDown(final View rootView, final TextView view) {
		String text = appSettings.getTenant().getString(R.string.tutorialSwipeText, R.string.tutorialSwipeTextFormal);
		view.setText(text );
		view.setVisibility(View.VISIBLE);
    	
		final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(500);
		fadeOut.addListener(new AnimatorListenerAdapter() {            	
		    @Override
		    public void onAnimationEnd(Animator animation) {
		    	view.setTag(null);
		        view.setVisibility(View.GONE);
		        fireImageReady(rootView);
			}
		});
		view.setTag(fadeOut);
		
		final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(800);
		fadeIn.addListener(new AnimatorListenerAdapter() {            	
		    @Override
		    public void onAnimationEnd(Animator animation) {
		    	handler.postDelayed(new Runnable() {
				
					@Override
					public void run() {
		        		if (view.getTag() != null)
		        			fadeOut.start();
					}
		    	}, 4200L);
		    }
		});
		fadeIn.start();
	}


	
	private boolean page11 = true;
	/**
	 * Switches the trailing page on or off and, if fewer inline ads are placed than the budget
	 * left after popups, reserves that remaining budget again. With adsummary 3, one popup and one
	 * placed ad, 1 < 2 so adViewCount becomes 2.
	 */
	public void setPage11Active(boolean active) {
		page11 = active;	
		if (adAdapter.getAdSettings() != null) {
			if (loadedAdViews.size() < (adAdapter.getAdSettings().getAdsummary() - loadedAdPopups) )
				adViewCount = adAdapter.getAdSettings().getAdsummary() - loadedAdPopups;
		}
	}
	
	public void setLoyaltyStart(long loyaltyStart) {
		this.loyaltyStart = loyaltyStart;
	}
	
	public boolean isContentView(View view) {
		return view.getTag() instanceof ContentHolder;
	}
	/**
	 * True only for a content page with at least two elements.
	 */
	public boolean hasMultipleContentElements(View view) {
		return isContentView(view) && ((ContentHolder)view.getTag()).content.getChildCount() > 1;
	}

	/**
	 * Article pages get an empty MenuInfo, and a content page with one element gets that element
	 * without bounds. With zero or several elements the touch point, in screen coordinates, is
	 * tested against each element's on-screen rectangle; the first hit is returned with its
	 * bounds, and no hit returns null.
	 */
	public SummaryFlipFragment.MenuInfo getMenuInfo(View view, int x, int y) {
		SummaryFlipFragment.MenuInfo menuInfo = new SummaryFlipFragment.MenuInfo();
		if (isContentView(view)) {
			ContentHolder holder = (ContentHolder)view.getTag();
			int count = holder.content.getChildCount();
			if (count != 1) {
				menuInfo = null;
				for (int i=0; i < count; i++) {
					View v = holder.content.getChildAt(i);
					int[] vLocation = new int[2];
					v.getLocationOnScreen(vLocation);
					
					Rect bounds = new Rect(vLocation[0], vLocation[1], vLocation[0] + v.getWidth(), vLocation[1] + v.getHeight() );
					if (bounds.contains(x, y)) {
						menuInfo = new SummaryFlipFragment.MenuInfo();
						menuInfo.bounds = bounds;
						menuInfo.data = (ContentElement)v.getTag();
						break;
					}
				}
				return menuInfo;
			}
			
			// Element views carry their ContentElement as tag, set in bindContentView.
			menuInfo.data = (ContentElement)holder.content.getChildAt(0).getTag();
		}
		return menuInfo;
	}
	
	/**
	 * Any tagged view counts as an article page here; getView relies on this to keep untagged
	 * views from being reused.
	 */
	public boolean isArticle(View view) {
		return view != null && view.getTag() != null;
	}

	/**
	 * The trailing page sits after every row and every placed ad: with 20 rows and 2 placed ads it
	 * is position 22.
	 */
	public boolean isPage11(int position) {
		return page11 && position == super.getCount() + loadedAdViews.size();
	}
	
	/**
	 * True for the trailing page, or for the last row-or-ad page (position 21 in the same
	 * example).
	 */
	private boolean isLastPage(int position) {
		return isPage11(position) || position == super.getCount() + loadedAdViews.size() -1;
	}

	
	/**
	 * Places the next ad adsummarydis + 1 pages after position: from 5 with adsummarydis 3 it goes
	 * to 9. Without ad settings, ads are turned off.
	 */
	private void incrementNewAdViewIndex(int position) {
		if (adAdapter.getAdSettings() != null)
			setNewAdViewIndex(position + adAdapter.getAdSettings().getAdsummarydis() + 1 );
		else
			newAdViewIndex = -1;
	}
	
	/**
	 * An index landing on the trailing page is pushed one further, where no page exists.
	 */
	private void setNewAdViewIndex(int position) {
		newAdViewIndex = position;
		if (isPage11(newAdViewIndex)) newAdViewIndex++;
	}

	private List<AdView> loadedAdViews = new ArrayList<AdView>();
	
	/**
	 * Counts placed ads strictly before position; with ads at 3 and 8, position 10 maps to cursor
	 * row 8.
	 */
	private int getAdViewsBefore(int position) {
		int count = 0;
		for (int i=loadedAdViews.size()-1; i >= 0; i--)
			if (loadedAdViews.get(i).getPosition() < position) count++;
		return count;
	}
	
	/**
	 * Image elements of content pages that follow onResume and onPause; they are paused and
	 * removed when their page is rebound.
	 */
	private List<SensorImageView> activeSensorImageViews = new ArrayList<SensorImageView>();
	/**
	 * Looks only at direct children of one element container, where bindContentView puts each
	 * SensorImageView.
	 */
	private void deactivateSensorImages(RelativeLayout view) {
		int count = view.getChildCount();
		for (int i=0; i<count; i++) {
			View v = view.getChildAt(i);
			if (v instanceof SensorImageView) {
				((SensorImageView)v).onPause();
				activeSensorImageViews.remove(v);
			}
		}
	}
	
	/**
	 * Resumes sensor images, the pending ad and every placed ad.
	 */
	public void onResume() {
		for (SensorImageView view : activeSensorImageViews) {
			view.onResume();
		}
		if (newAdView != null)
			newAdView.onResume();
		for (AdView view : loadedAdViews)
			view.onResume();
	}
	
	public void onPause() {
		for (SensorImageView view : activeSensorImageViews) {
			view.onPause();
		}
		if (newAdView != null)
			newAdView.onPause();
		
		for (AdView view : loadedAdViews)
			view.onPause();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null; //never called
	}
	
	/**
	 * Inflates a content page, colors it with the lightened category color and tags it with a
	 * ContentHolder; the elements themselves are added when it is bound.
	 */
	public View newContentView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.article_content, parent, false);

		rootView.setBackgroundColor(bgColorContent);
		
		ContentHolder holder = new ContentHolder();
		holder.content = rootView.findViewById(R.id.content);
		holder.content.setBackgroundResource(R.drawable.bg_content);
		
		holder.contentType2 = rootView.findViewById(R.id.contentType2);
		holder.contentType2.setOnClickListener(onClickListener);
		holder.publisherName = FontUtils.findNormalTextView(rootView, R.id.publisherName);
		holder.page = FontUtils.findNormalTextView(rootView, R.id.page);

		initLoyaltyPointHolder(context, rootView, holder);
		
		rootView.setTag(holder);
		
		return rootView;
	}
	
	/**
	 * Inflates an article page, wires its clickable parts to the shared click listener and tags it
	 * with a SummaryItemHolder. Each call also resets defaultLineSpacingMultiplier for all later
	 * binds.
	 */
	public View newArticleView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.summary, parent, false);

		SummaryItemHolder holder = new SummaryItemHolder();
		holder.image = rootView.findViewById(R.id.image);
		holder.contentType = rootView.findViewById(R.id.contentType);
		holder.contentType.setOnClickListener(onClickListener);
		holder.contentLength = FontUtils.findNormalTextView(rootView, R.id.contentLen);
		holder.contentType2 = rootView.findViewById(R.id.contentType2);
		holder.contentType2.setOnClickListener(onClickListener);
		holder.title = FontUtils.findBoldTextView(rootView, R.id.title);
		holder.titlePaddingBottom = holder.title.getPaddingBottom();
		
		holder.imgauthor = FontUtils.findNormalTextView(rootView, R.id.imgauthor);
		holder.text = FontUtils.findNormalTextView(rootView, R.id.text);
		defaultLineSpacingMultiplier = UiUtils.fitSummaryViewToScreen(holder.text, metrics);
		holder.publisherName = FontUtils.findBoldTextView(rootView, R.id.publisherName);
		holder.publisherIcon = rootView.findViewById(R.id.publisherIcon);
		holder.brandsButton = rootView.findViewById(R.id.brandsButton);
		holder.brandsButton.setOnClickListener(onClickListener);
		holder.brand1 = rootView.findViewById(R.id.brand1);
		holder.brand2 = rootView.findViewById(R.id.brand2);
		holder.brand3 = rootView.findViewById(R.id.brand3);
		holder.time = FontUtils.findNormalTextView(rootView, R.id.time);
		
		holder.similarArticles = FontUtils.findNormalTextView(rootView, R.id.similarArticles);
		for (View v : new View[] { holder.image, holder.brand1, holder.brand2, holder.brand3, holder.similarArticles })
			v.setOnClickListener(onClickListener);
		holder.page = FontUtils.findNormalTextView(rootView, R.id.page);
		holder.summaryImage = rootView.findViewById(R.id.summaryImage);
		holder.imageContainer = rootView.findViewById(R.id.imageContainer);
		holder.imageContainer.setBackgroundColor(AppSettings.backgroundColor);
		
		holder.tutorial = FontUtils.findNormalTextView(rootView, R.id.tutorial);
		holder.redeem = FontUtils.findNormalTextView(rootView, R.id.redeem);
		holder.redeem.setText(tenant.getLoyaltyPointRedeem());
		holder.redeem.setOnClickListener(onClickListener);

		initLoyaltyPointHolder(context, rootView, holder);
		
		rootView.setTag(holder);
		
		return rootView;

	}

	/**
	 * The loyalty found banner is 3.5 times the point size wide: 40 px gives 140 px. A click hands
	 * the banner, whose tag setLoyaltyPointVisibility set to the row's loyalty value, to the
	 * shared listener, updates the text, and animates the point into the banner; at the end the
	 * content URI is notified if the page is still shown.
	 */
	private void initLoyaltyPointHolder(final Context context, final View rootView, final LoyaltyPointHolder holder) {
		holder.loyaltyPoint = rootView.findViewById(R.id.loyaltyPoint);
		UiUtils.loadImage(context, holder.loyaltyPoint, holder.loyaltyPoint.getWidth(), holder.loyaltyPoint.getHeight(), appSettings.getLoyaltyPointIcon());

		holder.loyaltyPointFound = rootView.findViewById(R.id.loyaltyPointFound);
		holder.loyaltyPointFound.setBackgroundColor(AppSettings.backgroundColor);
		holder.loyaltyPointFound.setVisibility(View.GONE);
		holder.loyaltyPointFound.getLayoutParams().width = loyaltyPointSize * 7 / 2;
		holder.loyaltyPointIcon = rootView.findViewById(R.id.loyaltyPointIcon);
		holder.loyaltyPointText = FontUtils.findBoldTextView(rootView, R.id.loyaltyPointText);		
		// The initial text uses getLoyaltyPointsMissing() minus one; the click handler recomputes
		// it with the unreduced value at click time.
		holder.loyaltyPointText.setText(tenant.getLoyaltyPointFountText(appSettings.getLoyaltyPointsMissing() - 1));
		
		holder.loyaltyPoint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickListener.onClick(holder.loyaltyPointFound);
				
				holder.loyaltyPointIcon.setImageDrawable(holder.loyaltyPoint.getDrawable());
				holder.loyaltyPointText.setText(tenant.getLoyaltyPointFountText(appSettings.getLoyaltyPointsMissing()));
				
				final LoyaltyPointAnimator anim = new LoyaltyPointAnimator(holder.loyaltyPoint, holder.loyaltyPointFound);
				anim.setAnimatorListener(new AnimatorListenerAdapter() {
					
					@Override
					public void onAnimationEnd(Animator animation) {
						if (contentUri != null && rootView.isShown()) {
		            		context.getContentResolver().notifyChange(contentUri, null);
						}
								
					}
				});
				anim.goForward();
			}
		});
	}

	
    @Override
	public void bindView(View view, Context context, Cursor cursor) {
    	if (isContentView(view))
    		bindContentView(view, context, cursor);
    	else
    		bindArticleView(view, context, cursor);
    	
    	bindViewCount++;
    }
    private int bindViewCount;
    
    /**
     * Rebuilds the element stack. Free height h is the page height minus all element heights, and
     * the gap is h / count + 1. With page height 1000, two elements of 300, textSize 40 and
     * marginS 16, h is 400 and the gap 201, which exceeds 56, so the gap becomes 56 and the
     * leftover is centred: the first element's top margin is (400 - 56) / 2 = 172.
     */
    private void bindContentView(View view, Context context, Cursor cursor) {
    	int pageHeight = metrics.heightPixels - marginS - context.getResources().getDimensionPixelSize(R.dimen.textSizeS);

		ContentHolder holder = (ContentHolder)view.getTag();
    	int count = holder.content.getChildCount();
    	// Sensor images of the old elements are paused and dropped from the active list before the
    	// views are removed, so lifecycle calls stop reaching detached views.
    	for (int i=0; i<count; i++ ) {
    		View v = holder.content.getChildAt(i); 
    		if (v instanceof RelativeLayout) {
    			deactivateSensorImages((RelativeLayout) v);
    		}
    	}
    	holder.content.removeAllViews();
    	setLoyaltyPointVisibility(holder, cursor);
    	
    	if (gson == null)
    		gson = new GsonBuilder().create();
    	
		// The column holds a JSON list of ContentElement; the Gson instance is built on first use
		// and kept.
		List<ContentElement> content = gson.fromJson(cursor.getString(COL_CONTENT), new TypeToken<List<ContentElement>>(){}.getType());
		count = content.size();
		
		// Footer settings are reset on each bind because the view may be reused; updatePageFooter
		// changes them again for a full-screen image.
		holder.publisherName.setVisibility(View.GONE);
		holder.page.setBackgroundColor(Color.TRANSPARENT);
		holder.page.setTextColor(Color.BLACK);
		holder.page.setShadowLayer(0, 0, 0, Color.BLACK);
		((RelativeLayout.LayoutParams)holder.page.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		
		// margin is the top margin of the first element, vspace the gap between the following ones
		int h = pageHeight, margin = 0, vspace = 0;
		// With no elements no spacing is computed and the loop below adds nothing.
		if (count > 0) {
			for (ContentElement el : content) {
				h -= el.getHeight();
			}
			vspace = h / count + 1;
			margin = vspace;
			if (vspace > textSize + marginS) {
				vspace = textSize + marginS;
				margin = (h - (count-1) * vspace) / 2;
			}
		}
		
		for (ContentElement el : content) {
			View el_view;
			// An element with no image becomes a boxed HTML text view; otherwise a
			// SensorImageView, titled with the article title, fills a RelativeLayout with a
			// centred spinner.
			if (el.getImage() == null) {
				TextView elText = new TextView(context);
		    	elText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		    	elText.setTypeface(FontUtils.getNormal(context));
		    	elText.setBackgroundResource(R.drawable.box_white);
		    	elText.setText(UiUtils.fromHtml(el.getText()));
		    	elText.setPadding(marginXS, marginXS, marginXS, marginXS);
		    	el_view = elText;
			} else {
				SensorImageView el_image = new SensorImageView(context);
				activeSensorImageViews.add(el_image);
				el_image.setBackgroundColor(Color.TRANSPARENT);
				String title = cursor.getString(COL_TITLE);
				el_image.setTitle(UiUtils.fromHtml(title));
				// A full-screen element switches the footer to white text over the image.
				if (isFullScreen(el)) {
					updatePageFooter(el_image, holder, title, cursor.getString(COL_FEED_TITLE), cursor.getString(COL_IMAGE_AUTHOR));
				}
				
				RelativeLayout layout = new RelativeLayout(context);
				layout.addView(el_image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ProgressBar progressBar = new ProgressBar(context);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textSize, textSize);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layout.addView(progressBar, params);
				el_image.setImageUrl(el.getImage(), BitmapLru.getImageLoader(context), progressBar);
				el_view = layout;
			}
			
			// The tag lets getMenuInfo return the element under a touch point.
			el_view.setTag(el);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, el.getHeight());
			// Full-screen elements get no margins and do not use up the top margin, so the next
			// spaced element still receives it.
			if (isFullScreen(el)) {
				params.setMargins(0, 0, 0, 0);
			} else { 
				params.setMargins(marginS, margin, marginS, 0);
				margin = vspace;
			}
			holder.content.addView(el_view, params);
		}
		
		String video = cursor.getString(COL_VIDEO);
		int gallerySize = cursor.getInt(COL_GALLERY_SIZE);
		
		// Video takes priority over gallery for the content type icon.
		if (video != null) {
			holder.contentType2.setVisibility(View.VISIBLE);
			holder.contentType2.setImageResource(R.drawable.content_movie2);
		} else if (gallerySize > 0) {
			holder.contentType2.setVisibility(View.VISIBLE);
			holder.contentType2.setImageResource(R.drawable.content_gallery2);
		} else {
			holder.contentType2.setVisibility(View.GONE);
		}

		int pos = cursor.getInt(COL_POS_IN_CATEGORY);
		// Page label built from the row's position in its category and the cursor's row count.
		String s = String.format(context.getString(R.string.summary_num), pos, cursor.getCount());
		holder.page.setText(s);
    }

	/**
	 * Fills an article page from the current row: images, content type, title, summary, publisher,
	 * time or loyalty line, and the similar-articles link.
	 */
	private void bindArticleView(View view, Context context, Cursor cursor) {
		
    	final SummaryItemHolder holder = (SummaryItemHolder)view.getTag();
    	Resources res = view.getResources();
		
    	setLoyaltyPointVisibility(holder, cursor);
		
    	String imageUrl = cursor.getString(COL_IMAGE);
    	// A missing image URL is replaced by the key "default_image", which is passed to the image
    	// loader like any URL.
    	if (imageUrl == null)
    		imageUrl =  "default_image";
    	String title = cursor.getString(COL_TITLE);
    	String summaryImage = cursor.getString(COL_SUMMARY_IMAGE);
    	
    	String summaryText = cursor.getString(COL_SUMMARY);
    	 		
    	// On the second bind both images load 1050 ms later; every other bind loads them at once.
    	if (bindViewCount == 1) {
			loadImageDelayed(getImageLoader(), view, imageUrl, holder.image);
			loadImageDelayed(getImageLoader(), view, summaryImage, holder.summaryImage);
		} else {
			loadImage(getImageLoader(), view, imageUrl, holder.image);
			loadImage(getImageLoader(), view, summaryImage, holder.summaryImage);
		}
		// Clearing the tag cancels any fade-out still scheduled by showTutorialSwipeDown for this
		// reused view.
		holder.tutorial.setVisibility(View.GONE);
		holder.tutorial.setTag(null);
		if (summaryImage == null) {
			holder.summaryImage.setVisibility(View.GONE);
		} else {
			holder.summaryImage.setVisibility(View.VISIBLE);
			int paddingTop = 0;
			// Without summary text the summary image gets top padding so it does not sit directly
			// under the title.
			if (TextUtils.isEmpty(summaryText))
				paddingTop = context.getResources().getDimensionPixelSize(R.dimen.summaryMarginTop);
			holder.summaryImage.setPadding(0, paddingTop, 0, 0);
		}
		
		String video = cursor.getString(COL_VIDEO);
		int gallerySize = cursor.getInt(COL_GALLERY_SIZE);
		int pages = cursor.getInt(COL_PAGES);
		
		// Content type is chosen in order video, gallery, pages; the large contentType2 icon
		// appears only for video and gallery.
		if (video != null) {
			holder.contentType.setVisibility(View.VISIBLE);
			holder.contentType.setImageResource(R.drawable.content_movie);
			holder.contentLength.setVisibility(View.VISIBLE);
			holder.contentLength.setText(res.getString(R.string.video) + " ");
			holder.contentType2.setVisibility(View.VISIBLE);
			holder.contentType2.setImageResource(R.drawable.content_movie2);
			
		} else if (gallerySize > 0) {
			holder.contentType.setVisibility(View.VISIBLE);
			holder.contentType.setImageResource(R.drawable.content_gallery);
			holder.contentLength.setVisibility(View.VISIBLE);
			holder.contentLength.setText(res.getQuantityString(R.plurals.pictures, gallerySize, gallerySize));
			holder.contentType2.setVisibility(View.VISIBLE);
			holder.contentType2.setImageResource(R.drawable.content_gallery2);
			
		} else if (pages > 0) {
			holder.contentType.setVisibility(View.VISIBLE);
			holder.contentType.setImageResource(R.drawable.content_top);
			holder.contentLength.setVisibility(View.VISIBLE);
			holder.contentLength.setText(res.getQuantityString(R.plurals.pages, pages, pages));
			holder.contentType2.setVisibility(View.GONE);
		} else {
			holder.contentType.setVisibility(View.GONE);
			holder.contentLength.setVisibility(View.GONE);
			holder.contentType2.setVisibility(View.GONE);
		}
		
		holder.title.setText(UiUtils.fromHtml(title));
		String imgauthor = cursor.getString(COL_IMAGE_AUTHOR);
		// On normal screens the title's bottom padding grows to one line of the author text to
		// make room for it, and returns to the layout value when there is no author.
		if (imgauthor != null && imgauthor.length() != 0) {
			holder.imgauthor.setVisibility(View.VISIBLE);
			holder.imgauthor.setText(imgauthor);
			if (isNormalScreen(holder))
				holder.title.setPadding(holder.title.getPaddingLeft(), holder.title.getPaddingTop(), holder.title.getPaddingRight(), holder.imgauthor.getLineHeight());
		} else {
			holder.imgauthor.setVisibility(View.GONE);
			if (isNormalScreen(holder))
				holder.title.setPadding(holder.title.getPaddingLeft(), holder.title.getPaddingTop(), holder.title.getPaddingRight(), holder.titlePaddingBottom);
		}
		
		if (TextUtils.isEmpty(summaryText)) {
			holder.text.setVisibility(View.GONE);
		} else {
			int summaryLines = cursor.getInt(COL_SUMMARY_LINES);
			
			// Summaries longer than 10 lines get 0.1 less spacing, such as 1.0 to 0.9, unless the
			// multiplier is already 0.95 or lower.
			if (summaryLines > 10 && defaultLineSpacingMultiplier > 0.95f) {
				holder.text.setLineSpacing(0, defaultLineSpacingMultiplier - 0.1f);
			} else {
				holder.text.setLineSpacing(0, defaultLineSpacingMultiplier);
			}
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(Html.fromHtml(summaryText));
		}
		
		loadOrHideIcons(view, cursor, holder);
		
		holder.publisherName.setText(UiUtils.fromHtml(cursor.getString(COL_FEED_TITLE)));

		// In loyalty mode a row with a price above zero shows current points and the redeem
		// button; other rows show the program end. Otherwise the publication age is shown.
		if (loyaltyStart > 0) {
			int price = cursor.getInt(COL_PRICE);
			if (price > 0) {
				holder.time.setText(tenant.getLoyaltyPointsCurrent(appSettings.getLoyaltyPointsFound()));
				holder.redeem.setVisibility(View.VISIBLE);
			} else {
				holder.time.setText(tenant.getLoyaltyProgramEnd(getFutureTimeString(context, res, appSettings.getLoyaltyProgramEnd())));
				holder.redeem.setVisibility(View.GONE);
			}
		} else {
	    	long publicationTime = cursor.getLong(COL_PUBLICATION);
			holder.time.setText(getTimeString(context, res, publicationTime));
		}
		
		int cluster = cursor.getInt(COL_CLUSTER_SIZE);
		String clusterId = cursor.getString(COL_CLUSTER_ID);
		int posInCategory = cursor.getInt(COL_POS_IN_CATEGORY);
		ArticleTag articleTag = new ArticleTag(cursor.getString(COL_REMOTE_ID), cursor.getString(COL_CATEGORY_ID), clusterId, posInCategory);
		
		// The cluster includes this article, so a cluster size of 4 reads as 3 similar articles;
		// the link is hidden for sizes 1 and below.
		holder.similarArticles.setText(res.getQuantityString(R.plurals.similar_articles, cluster-1, cluster-1));
		if (cluster > 1)
			holder.similarArticles.setVisibility(View.VISIBLE);
		else
			holder.similarArticles.setVisibility(View.GONE);
    		
    	// All brand views and the similar-articles link carry the same ArticleTag under the
    	// R.id.similarArticles key for the shared click listener.
    	holder.similarArticles.setTag(R.id.similarArticles, articleTag);
		holder.brand1.setTag(R.id.similarArticles, articleTag);
		holder.brand2.setTag(R.id.similarArticles, articleTag);
		holder.brand3.setTag(R.id.similarArticles, articleTag);
		holder.brandsButton.setTag(R.id.similarArticles, articleTag);
		String s = String.format(res.getString(R.string.summary_num), posInCategory, cursor.getCount());
		holder.page.setText(s);
	}

	/**
	 * A row with a loyalty value shows the point at a random spot and keeps the banner INVISIBLE,
	 * holding its place until a click animates it in.
	 */
	private void setLoyaltyPointVisibility(LoyaltyPointHolder holder, Cursor cursor) {
		String loyaltyPoint = cursor.getString(COL_LOYALTY_POINT);
		if (loyaltyPoint == null) {
    		holder.loyaltyPoint.setVisibility(View.GONE);
    		holder.loyaltyPointFound.setVisibility(View.GONE);
    	} else {
    		showLoyaltyPoint(holder.loyaltyPoint);
    		holder.loyaltyPointFound.setTag(loyaltyPoint);
    		holder.loyaltyPointFound.setVisibility(View.INVISIBLE);
    	}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showLoyaltyPoint(ImageView iv) {
		// Integer math runs before the float conversion, so the offset is marginXS plus a
		// whole-percent share of the free space: width 1080, marginXS 8, size 48 and a draw of 50
		// give 8 + 1016 * 50 / 100 = 516.
		float lx = marginXS + (metrics.widthPixels - 2 * marginXS - loyaltyPointSize) * rand.nextInt(100) / 100;
		float ly = marginXS + (metrics.heightPixels - 2 * marginXS - loyaltyPointSize) * rand.nextInt(100) / 100;
    	
    	iv.setVisibility(View.VISIBLE);
    	// On old Android versions translation is set through zero-length animators from the
    	// nineoldandroids library; newer versions use the View setters.
    	if (UiUtils.isOldAndroid()) {
        	AnimatorSet set = new AnimatorSet();
        	set.playTogether(
        			ObjectAnimator.ofFloat(iv, "translationX", lx, lx),
        			ObjectAnimator.ofFloat(iv, "translationY", ly, ly),
        			ObjectAnimator.ofFloat(iv, "alpha", 1f, 1f)
        			);
        	set.setDuration(0).start();
    	} else {
    		iv.setTranslationX(lx);
    		iv.setTranslationY(ly);
    	}
	}

	/**
	 * A top padding of zero on the summary text is treated as a normal screen.
	 */
	private boolean isNormalScreen(final SummaryItemHolder holder) {
		return holder.text.getPaddingTop() == 0;
	}

	private void loadOrHideIcons(View view, Cursor cursor, SummaryItemHolder holder) {
		loadOrHideImage(iconLoader, view, cursor.getString(COL_FEED_IMAGE), holder.publisherIcon, false);
		loadOrHideImage(iconLoader, view, cursor.getString(COL_BRAND_IMAGE1), holder.brand1, true);
		loadOrHideImage(iconLoader, view, cursor.getString(COL_BRAND_IMAGE2), holder.brand2, true);
		loadOrHideImage(iconLoader, view, cursor.getString(COL_BRAND_IMAGE3), holder.brand3, true);
    }

	/**
	 * A null URL hides the view and clears its tag. Brand images load 1050 ms later during the
	 * first two binds, the publisher icon only during the second bind, and otherwise loading
	 * starts at once.
	 */
	private void loadOrHideImage(ImageLoader imageLoader, View rootView, String url, ImageView iv, boolean brand) {
		if (url == null) {
			iv.setVisibility(View.GONE);
			iv.setTag(null);
		} else {
			iv.setVisibility(View.VISIBLE);
			if (brand && bindViewCount <= 1) {
				loadImageDelayed(imageLoader, rootView, url, iv);
			} else if (!brand && bindViewCount == 1){ 
				loadImageDelayed(imageLoader, rootView, url, iv);
			} else {
				loadImage(imageLoader, rootView, url, iv);
			}
		}
	}

	private void loadImageDelayed(final ImageLoader imageLoader, final View rootView, final String url, final ImageView imageView) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadImage(imageLoader, rootView, url, imageView);
			}
		}, 750 + 300);
	}
	
	/**
	 * Every image is requested at imgWidth by imgHeight, and the callback passes the page root to
	 * fireImageReady.
	 */
	private void loadImage(ImageLoader imageLoader, final View rootView, String url, ImageView imageView) {
    	UiUtils.loadImage(imageLoader, imageView, imgWidth, imgHeight, url, new Runnable() {
			
			@Override
			public void run() {
				fireImageReady(rootView);
			}
		}, false);
	}
	
	private void fireImageReady(View rootView) {

	}

	/**
	 * Formats the time until timestamp; past or present times give an empty string. Below 60
	 * minutes it counts minutes, then hours below 24, days below 7, weeks below 10, else the long
	 * date. Each step truncates: 8 days read as 1 week.
	 */
	public static String getFutureTimeString(Context context, Resources res, long timestamp) {
		long now = System.currentTimeMillis();
		long diff = timestamp - now;
		if (diff <= 0)
			return "";
		
		diff /= (1000 * 60); //minutes
		if (diff < 60) {
			return getTimeString(res, R.plurals.more_minutes, diff);
		}
		
		diff /= 60; //hours
		if (diff < 24) {
			return getTimeString(res, R.plurals.more_hours, diff);
		}

		diff /= 24; //days
		if (diff < 7) {
			return getTimeString(res, R.plurals.more_days, diff);
		}
		
		diff /= 7; //weeks
		if (diff < 10) {
			return getTimeString(res, R.plurals.more_weeks, diff);
		}
		
		Date date = new Date(timestamp);
		return DateFormat.getLongDateFormat(context).format(date);
	}	

	/**
	 * Formats how long ago timestamp was; future times give an empty string. 90 minutes read as 1
	 * hour, and from 30 days on the long date is shown.
	 */
	public static String getTimeString(Context context, Resources res, long timestamp) {
		long now = System.currentTimeMillis();
		long diff = now - timestamp;
		if (diff <= 0)
			return "";
		
		diff /= (1000 * 60); //minutes
		if (diff < 60) {
			return getTimeString(res, R.plurals.before_minutes, diff);
		}
		
		diff /= 60; //hours
		if (diff < 24) {
			return getTimeString(res, R.plurals.before_hours, diff);
		}

		diff /= 24; //days
		if (diff < 30) {
			return getTimeString(res, R.plurals.before_days, diff);
		}
		
		Date date = new Date(timestamp);
		return DateFormat.getLongDateFormat(context).format(date);
	}	

	/**
	 * The count is cast to int both to pick the plural form and to fill its placeholder.
	 */
	public static String getTimeString(Resources res, int id, long diff) {
		return String.format(res.getQuantityString(id, (int)diff, (int)diff));
	}

	/**
	 * Keeps the URI so loyalty point animations can notify it, and loads exactly the
	 * SUMMARY_PROJECTION columns with no selection or sort order.
	 */
	public Loader<Cursor> getLoader(Context context, Uri uri) {
		contentUri = uri;
		return new CursorLoader(context, uri, SUMMARY_PROJECTION, null, null, null);
	}
	
	/**
	 * With no title only the page label gets the title background. Otherwise the publisher name
	 * shows the image author, or the feed title when there is none, in white with a shadow, and
	 * the page label moves right.
	 */
	private void updatePageFooter(SensorImageView imageView, ContentHolder holder, String title, String feedTitle, String imgauthor) {
		if (TextUtils.isEmpty(title)) {
			holder.page.setBackgroundColor(SensorImageView.TITLE_BG_COLOR);
		} else {
			holder.publisherName.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(imgauthor))
				holder.publisherName.setText(UiUtils.fromHtml(feedTitle));
			else
				holder.publisherName.setText(UiUtils.fromHtml(imgauthor));
			
			holder.publisherName.setTextColor(Color.WHITE);
			holder.publisherName.setShadowLayer(1, 1, 1, Color.BLACK);
			
			((RelativeLayout.LayoutParams)holder.page.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageView.inheritPadding(holder.publisherName, holder.page);
		}
		holder.page.setTextColor(Color.WHITE);
		holder.page.setShadowLayer(1, 1, 1, Color.BLACK);
	}
	
	/**
	 * An element counts as full screen only when its height equals the screen height in pixels.
	 */
	private boolean isFullScreen(ContentElement el) {
		return el.getHeight() == metrics.heightPixels;
	}
	
}
