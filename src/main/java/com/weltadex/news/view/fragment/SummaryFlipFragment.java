/*
 * Shows one news category as a page-flipping list of article summaries, or of vote results for a
 * vote category, fed by a cursor loader on the provider's "summary" URI for the category from the
 * launching intent. FlipViewController renders the pages from the summary adapter, and a
 * SwipeDetector on top turns touches into swipes, context-menu taps and, on open votes, a jump to
 * the vote screen. Each flip updates analytics, the read list and the category's stored last
 * position, which the next launch reads back. The current page also drives sharing, opening the
 * full article, collecting loyalty points and a premium-gated "more articles" fetch.
 */
package com.weltadex.news.view.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aphidmobile.flip.FlipViewController;
import com.weltadex.news.R;
import com.weltadex.news.ad.AdAdapter;
import com.weltadex.news.data.CategoriesTable;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.iab.Purchase;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.ContentElement;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.ArticleTag;
import com.weltadex.news.tools.BaseNewsClientTask;
import com.weltadex.news.tools.MoreArticlesTask;
import com.weltadex.news.tools.SaveLoyaltyPointsTask;
import com.weltadex.news.tools.SimilarArticlesTask;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.ArticleViewActivity;
import com.weltadex.news.view.ArticlesActivity;
import com.weltadex.news.view.DialogSwipeGestureListener;
import com.weltadex.news.view.ProgressText;
import com.weltadex.news.view.ReaderActivity;
import com.weltadex.news.view.SetPremiumProcess;
import com.weltadex.news.view.SwipeDetector;
import com.weltadex.news.view.SwipeGestureListener;
import com.weltadex.news.view.VoteActivity;
import com.weltadex.news.view.adapter.ArticleSummaryAdapter;
import com.weltadex.news.view.adapter.VoteResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class SummaryFlipFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, SwipeGestureListener, FlipViewController.ViewFlipListener,
		MenuFragment.MenuFragmentListener
{
	private static final String		LOG_TAG	= SummaryFlipFragment.class.getSimpleName();

	private static final String		SCHEMA_TEL	= "tel:";

	private static final String		STATE_SELECTEDPOSITION	= "selectedposition";
	private static final String		STATE_MORE_ARTICLES		= "moreArticles";
	private static final String		STATE_LOYALTY_START		= "loyaltyStart";
	private static final String		STATE_ARTICLE_TITLE		= "articleTitle";
	private static final String		STATE_ARTICLE_IMAGE		= "articleImage";

	private FlipViewController		flipView;
	private ArticleSummaryAdapter	summaryAdapter;
	private SwipeDetector			swipeDetector;
	private AdAdapter				adAdapter;
	private AppSettings				appSettings;
	private SetPremiumProcess		setPremiumProcess;

	private String					categoryId;
	private boolean					isTop;
	/**
	 * Zero-based page to show first; the intent and the categories table keep it one-based, so it
	 * is shifted by one on the way in and out.
	 */
	private int						startPosition;
	private boolean					moreArticles;
	private long					loyaltyStart;
	private String					selectedArticleTitle;
	private String					selectedArticleImage;

	/**
	 * Set once the vote screen is started, so the next onResume can move past the vote page and
	 * refresh the summary data.
	 */
	private boolean					notifyChange	= false;

	/**
	 * Non-null while a context menu opened by showMenu is pending; it blocks a second menu and is
	 * cleared by onMenuClick or onMenuCancel.
	 */
	private MenuInfo				menuInfo;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Intent extras give the defaults; saved instance state overrides five of them further
		// down, so a recreated fragment returns to the page it was on rather than the launch page.
		Intent intent = getActivity().getIntent();
		categoryId = intent.getStringExtra("categoryId");
		Log.d(LOG_TAG, "categoryId=" + categoryId);
		isTop = intent.getBooleanExtra("isTop", false);

		// The stored position is one-based: an extra of 5 gives page index 4, and a missing extra
		// defaults to 1, giving index 0.
		startPosition = intent.getIntExtra("lastPosition", 1) - 1;
		moreArticles = intent.getBooleanExtra("moreArticles", false);
		loyaltyStart = intent.getLongExtra("loyaltyStart", 0);
		selectedArticleTitle = intent.getStringExtra("article.title");
		selectedArticleImage = intent.getStringExtra("article.image");
		String categoryButtonTitle = intent.getStringExtra("categoryButton.title");
		int color = intent.getIntExtra("categoryButton.color", Color.WHITE);

		if (savedInstanceState != null)
		{
			startPosition = savedInstanceState.getInt(STATE_SELECTEDPOSITION);
			moreArticles = savedInstanceState.getBoolean(STATE_MORE_ARTICLES);
			loyaltyStart = savedInstanceState.getLong(STATE_LOYALTY_START);
			selectedArticleTitle = savedInstanceState.getString(STATE_ARTICLE_TITLE);
			selectedArticleImage = savedInstanceState.getString(STATE_ARTICLE_IMAGE);
		}

		// Vote categories get the vote-result adapter; it receives no button colour, so only the
		// article adapter is tinted.
		if (APIConstants.isVoteCategory(categoryId))
		{
			summaryAdapter = new VoteResultAdapter(getActivity(), this, startPosition, categoryButtonTitle);
		}
		else
		{
			summaryAdapter = new ArticleSummaryAdapter(getActivity(), this, startPosition, categoryButtonTitle, color);
		}

		// Page 11 is active only when the launch asked for more articles; doLoadMoreArticles also
		// switches it off once new data arrives.
		if (!moreArticles)
		{
			summaryAdapter.setPage11Active(false);
		}
		summaryAdapter.setLoyaltyStart(loyaltyStart);

		appSettings = new AppSettings(getActivity());
		adAdapter = AdAdapter.create(appSettings.getAdSettings());

		setHasOptionsMenu(true);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreateView");

		// The flip view is built in code and becomes the whole fragment view; touches on it go to
		// the swipe detector, which reports back through the SwipeGestureListener methods here.
		flipView = new FlipViewController(getActivity(), 1);
		flipView.setAnimationBitmapFormat(Bitmap.Config.RGB_565);
		flipView.setOverFlipEnabled(true);
		flipView.setOnViewFlipListener(this);

		swipeDetector = new SwipeDetector(getActivity(), this);
		flipView.setOnTouchListener(swipeDetector);

		return flipView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.d(LOG_TAG, "onActivityCreated");
		// Starts the single loader (id 0) once the activity exists, because onCreateLoader needs
		// getActivity() to build the URI.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each resume call here is paired with a pause call in onPause; the adapter and ad views
		// need both.
		flipView.onResume();
		summaryAdapter.onResume();
		adAdapter.onResume(getActivity());

		// A vote screen was opened from this page: flip to the next page at once, then after 900
		// ms notify the summary URI so the loader reloads the voted row.
		if (notifyChange)
		{
			flipView.flipForward();

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The screen may have been left meanwhile.
					if (getActivity() == null)
					{
						return;
					}
					Uri uri = NewsContentProvider.getUri(getActivity(), "summary", categoryId);
					getActivity().getContentResolver().notifyChange(uri, null);
					notifyChange = false;
				}
			}, 900);
		}
	}

	/**
	 * Installs a touch listener on the swipe detector only for an open vote: no vote of mine yet
	 * (-1), end time still in the future, voting not skipped and a network present. In every other
	 * case it installs null, which clears any earlier vote listener.
	 */
	private void setVoteDetector(final long voteend, int myvote)
	{
		View.OnTouchListener listener = null;
		if (myvote == -1 && voteend - System.currentTimeMillis() > 0 && !appSettings.isSkipVote()
				&& BaseNewsClientTask.isNetworkActive(getActivity()))
		{
			listener = new View.OnTouchListener()
			{
				boolean	active	= true;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean eventConsumed = false;

					// The vote may end while the page is open; the listener then removes itself
					// and returns false so the touch is handled as usual.
					if (voteend - System.currentTimeMillis() <= 0)
					{
						resetVoteDetector();
					}
					else
					{
						// Only the first touch opens the vote screen; later touches are swallowed
						// until the listener is removed a second later, so a burst of touch events
						// does not start the activity twice.
						if (active)
						{
							active = false;
							startVoteActivity();

							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									resetVoteDetector();
								}
							}, 1000);
						}
						eventConsumed = true;
					}

					return eventConsumed;
				}
			};
		}
		swipeDetector.setOnTouchListener(listener);
	}

	private void resetVoteDetector()
	{
		swipeDetector.setOnTouchListener(null);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		flipView.onPause();
		summaryAdapter.onPause();
		adAdapter.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// startPosition is kept current by onViewFlipped, so saving it restores the page last
		// shown.
		outState.putInt(STATE_SELECTEDPOSITION, startPosition);
		outState.putBoolean(STATE_MORE_ARTICLES, moreArticles);
		outState.putLong(STATE_LOYALTY_START, loyaltyStart);
		outState.putString(STATE_ARTICLE_TITLE, selectedArticleTitle);
		outState.putString(STATE_ARTICLE_IMAGE, selectedArticleImage);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (setPremiumProcess != null)
		{
			setPremiumProcess.dispose();
			setPremiumProcess = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Purchase results belong to the premium flow started by loadMoreArticles; without a
		// running flow the result is dropped.
		if (setPremiumProcess != null)
		{
			setPremiumProcess.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args)
	{
		Uri uri = NewsContentProvider.getUri(getActivity(), "summary", categoryId);
		// The adapter builds the loader, so its projection matches the COL_ constants read in this
		// class.
		return summaryAdapter.getLoader(getActivity(), uri);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
	{
		Log.d(LOG_TAG, "onLoadFinished");

		// Clamps a stored position past the end, for example index 7 with only 5 rows, back to the
		// first page; an empty cursor also resets it to 0.
		if (startPosition >= data.getCount())
		{
			startPosition = 0;
		}

		// Empty results are not swapped in, so the flip view keeps its old pages.
		if (data.getCount() > 0)
		{
			summaryAdapter.swapCursor(data);
			// The adapter is attached only on the first load; later reloads just swap the cursor
			// so the current page is kept. Only this first page needs its vote listener, analytics
			// and read id set here, since flips do the same in onViewFlipped.
			if (flipView.getAdapter() == null)
			{
				flipView.setAdapter(summaryAdapter, startPosition);
				data.moveToPosition(startPosition);
				setVoteDetector(
						data.getLong(ArticleSummaryAdapter.COL_VOTEEND),
						data.getInt(ArticleSummaryAdapter.COL_MYVOTE));
				Analytics.getInstance().setSummary(
						startPosition,
						data.getString(ArticleSummaryAdapter.COL_TITLE),
						data.getString(ArticleSummaryAdapter.COL_TOPIC),
						data.getString(ArticleSummaryAdapter.COL_FEED_TITLE),
						data.getString(ArticleSummaryAdapter.COL_FEED_TRACK),
						Analytics.getAnalyticsViewType(data));

				if (isTop)
				{
					appSettings.addReadId(data.getString(ArticleSummaryAdapter.COL_REMOTE_ID));
				}
			}
		}
	}


	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		flipView.setAdapter(null);
	}

	private void showSimilarArticles(final ArticleTag tag)
	{
		Log.d(LOG_TAG, String.format("showSimilarArticles({%s})", tag.articleId));

		Dialog progress = ProgressText.show(getActivity(), R.string.similar_articles_progress);
		// The task is run with the tag and, on success, opens the articles screen for the tag's
		// article and cluster; cancelling the progress dialog cancels the task, so onSuccess is
		// not reached.
		final SimilarArticlesTask task = new SimilarArticlesTask(getActivity(), progress)
		{
			@Override
			protected void onSuccess()
			{
				startArticlesActivity(tag.articleId, tag.clusterId);
			}
		};
		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				Log.d(LOG_TAG, "Similar articles task canceled.");
				task.cancel(true);
			}
		});
		task.execute(tag);
	}

	private void startArticlesActivity(final String articleId, final String clusterId)
	{
		Log.d(LOG_TAG, "startArticlesActivity()");

		Intent intent = new Intent(getActivity(), ArticlesActivity.class);
		intent.putExtra("clusterId", clusterId);
		intent.putExtra("articleId", articleId);
		getActivity().startActivity(intent);

		getActivity().overridePendingTransition(R.anim.up_enter, R.anim.wait);
	}

	/**
	 * Premium users fetch at once; others go through a purchase flow first. The flow is held in a
	 * field so onActivityResult can forward results and onDestroy can dispose it, and it is
	 * cleared once the purchase succeeds.
	 */
	public void loadMoreArticles()
	{
		if (appSettings.isPremium())
		{
			doLoadMoreArticles();
		}
		else
		{
			setPremiumProcess = new SetPremiumProcess(getActivity(), R.string.more_articles_premium)
			{
				@Override
				public void onSuccess(Purchase info)
				{
					super.onSuccess(info);
					setPremiumProcess = null;
					doLoadMoreArticles();
				}
			};
			setPremiumProcess.start();
		}
	}

	public void doLoadMoreArticles()
	{
		Dialog progress = ProgressText.show(getActivity(), R.string.more_articles_progress);

		// Task parameters are the category id followed by the remote id of every row in the
		// current cursor; with three rows it is {category, id1, id2, id3}.
		List<String> params = new ArrayList<String>();
		params.add(categoryId);

		Cursor c = summaryAdapter.getCursor();
		if (c.moveToFirst())
		{
			do
			{
				params.add(c.getString(ArticleSummaryAdapter.COL_REMOTE_ID));
			}
			while (c.moveToNext());
		}

		final MoreArticlesTask task = new MoreArticlesTask(getActivity(), progress)
		{
			@Override
			protected void onSuccess()
			{
				// do nothing - data changed is called by DataSetObserver
			}
		};

		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				Log.d(LOG_TAG, "More articles task canceled.");
				task.cancel(true);
				Analytics.getInstance().trackView(Analytics.VIEWTYPE.CATEGORY, "Back");
				// Cancelling the fetch also leaves the screen, the same path as a swipe back.
				getActivity().onBackPressed();
			}
		});

		// The observer unregisters itself on its first call, so it handles only the data change
		// caused by this fetch. It turns off page 11, re-runs the flip handling for the current
		// page, and clears the category's more-articles flag so later launches do not offer it
		// again.
		summaryAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				summaryAdapter.unregisterDataSetObserver(this);

				summaryAdapter.setPage11Active(false);
				summaryAdapter.notifyDataSetChanged();
				onViewFlipped(flipView.getSelectedView(), flipView.getSelectedItemPosition());

				ContentValues categoryValues = new ContentValues();
				categoryValues.put("c_more_articles", 0);
				Uri uri = NewsContentProvider.getUri(getActivity(), "categories");
				getActivity().getContentResolver().update(uri, categoryValues, "c_id=?",
						new String[] { categoryId });
			}
		});

		task.execute(params.toArray(new String[params.size()]));
	}


	@Override
	public void onClick(final View v)
	{
		int id = v.getId();

		// Similar-articles buttons and the brand views all carry an ArticleTag under the
		// similarArticles key; the tag supplies the article and cluster ids.
		if (id == R.id.similarArticles || id == R.id.brand1 || id == R.id.brand2 || id == R.id.brand3
				|| id == R.id.brandsButton)
		{
			ArticleTag tag = (ArticleTag) v.getTag(R.id.similarArticles);
			showSimilarArticles(tag);
		}
		else if (id == R.id.contentType || id == R.id.contentType2 || id == R.id.image || id == R.id.redeem)
		{
			onSwipeDown();
		}
		else if (id == R.id.sharingButton)
		{
			shareVoteResult();
		}
		else if (id == R.id.close)
		{
			Analytics.getInstance().trackView(Analytics.VIEWTYPE.CATEGORY, "Close");
			getActivity().onBackPressed();
		}
		else if (id == R.id.loyaltyPointFound)
		{
			onLoyaltyPointClick(v);
		}
		else
		{
			Log.w(LOG_TAG, "Unknown view clicked: " + v);
		}
	}

	private void onLoyaltyPointClick(View v)
	{
		Log.d(LOG_TAG, "onLoyaltyPointClick(v)");
		// The selected item is the cursor moved to the current page, so its id column names the
		// article row to update.
		Cursor item = (Cursor) flipView.getSelectedItem();
		if (item != null)
		{
			String loyaltyPoint = (String) v.getTag();
			if (loyaltyPoint != null)
			{
				Log.d(LOG_TAG, "loyaltyPoint=" + loyaltyPoint);
				Analytics.getInstance().incLoyaltyPoints();
				appSettings.addLoyaltyPoint(loyaltyPoint);

				// Clears the article's loyalty-point column after the point is added to the app
				// settings.
				ContentValues values = new ContentValues();
				values.put("a_loyalty_point", (String) null);

				long articleId = item.getLong(ArticleSummaryAdapter.COL_ID);
				Uri uri = ContentUris.withAppendedId(NewsContentProvider.getUri(getActivity(), "articles"), articleId);
				getActivity().getContentResolver().update(uri, values, null, null);
			}
		}
	}

	private void startVoteActivity()
	{
		// Reads the question, both answers and end time from the current row and hands them to the
		// vote screen, then sets notifyChange so onResume moves on and reloads.
		Cursor item = (Cursor) flipView.getSelectedItem();
		if (item != null)
		{
			String articleId = item.getString(ArticleSummaryAdapter.COL_REMOTE_ID);
			String title = item.getString(ArticleSummaryAdapter.COL_VOTE);
			String positive = item.getString(ArticleSummaryAdapter.COL_ANSWER1);
			String negative = item.getString(ArticleSummaryAdapter.COL_ANSWER2);
			long voteend = item.getLong(ArticleSummaryAdapter.COL_VOTEEND);

			Intent intent = new Intent(getActivity(), VoteActivity.class);
			intent.putExtra("articleId", articleId);
			intent.putExtra("question", title);
			intent.putExtra("positiveAnswer", positive);
			intent.putExtra("negativeAnswer", negative);
			intent.putExtra("voteend", voteend);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.vote_show, 0);

			notifyChange = true;
		}
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event)
	{
		// Any touch the swipe detector does not take as a swipe may open the context menu at that
		// point; the return value reports whether a menu was shown.
		return showMenu((int) event.getX(), (int) event.getY());
	}

	@Override
	public void onSwipeUp()
	{
		Analytics.getInstance().trackView(Analytics.VIEWTYPE.CATEGORY, "Swipe");
		getActivity().onBackPressed();
	}

	@Override
	public void onSwipeDown()
	{
		View view = flipView.getSelectedView();
		// Opening the full article is limited to article pages outside vote categories whose view
		// does not hold several content elements; those views open elements through the context
		// menu instead.
		if (!APIConstants.isVoteCategory(categoryId)
				&& summaryAdapter.isArticle(view)
				&& !summaryAdapter.hasMultipleContentElements(view))
		{
			startArticleViewActivity(null);
		}
	}

	@Override
	public void onViewFlipped(final View view, final int position)
	{
		Log.d(LOG_TAG, "onViewFlipped(view," + position + ")");

		// Flipping past the end leaves the screen, tracked like a swipe.
		if (flipView.isOverFlipped())
		{
			Analytics.getInstance().trackView(Analytics.VIEWTYPE.CATEGORY, "Swipe");
			getActivity().onBackPressed();
		}
		else
		{
			// The adapter may map the flipped position to a different page index; newPosition is
			// what is saved and tracked.
			int newPosition = summaryAdapter.onViewFlipped(flipView, position);
			Cursor item = (Cursor) flipView.getSelectedItem();
			// Only article pages keep the swipe detector active; other pages, or a detached
			// fragment, switch it off.
			if (item != null && getActivity() != null && summaryAdapter.isArticle(view))
			{
				swipeDetector.setActive(true);

				if (!APIConstants.isVoteCategory(categoryId))
				{
					// The swipe tutorial is shown once, on page index 2 when the row has no
					// content, and then switched off in the settings; on that page the vote
					// listener is not installed.
					if (newPosition == 2 && appSettings.isShowTutorialSwipe()
							&& item.getString(ArticleSummaryAdapter.COL_CONTENT) == null)
					{
						DialogSwipeGestureListener dialogSwipeListener = new DialogSwipeGestureListener(this);
						DialogFragment dialog = TutorialDialogFragment.show(getActivity(), R.layout.tutorial_swipe,
								dialogSwipeListener);
						dialogSwipeListener.setDialogFragment(dialog);
						appSettings.setShowTutorialSwipe(false);
					}
					else
					{
						// don't show the detector if dialog might react
						setVoteDetector(
								item.getLong(ArticleSummaryAdapter.COL_VOTEEND),
								item.getInt(ArticleSummaryAdapter.COL_MYVOTE));
					}
				}

				selectedArticleTitle = item.getString(ArticleSummaryAdapter.COL_TITLE);
				selectedArticleImage = item.getString(ArticleSummaryAdapter.COL_IMAGE);
				// Vote categories report the question as title and a fixed image key instead of
				// the article's title and image.
				if (APIConstants.isVoteCategory(categoryId))
				{
					selectedArticleTitle = item.getString(ArticleSummaryAdapter.COL_VOTE);
					selectedArticleImage = "vote_cell";
				}

				Analytics.getInstance().setSummary(
						newPosition,
						selectedArticleTitle,
						item.getString(ArticleSummaryAdapter.COL_TOPIC),
						item.getString(ArticleSummaryAdapter.COL_FEED_TITLE),
						item.getString(ArticleSummaryAdapter.COL_FEED_TRACK),
						Analytics.getAnalyticsViewType(item));

				// In the top category every page viewed is recorded as read by its remote id.
				if (isTop)
				{
					appSettings.addReadId(item.getString(ArticleSummaryAdapter.COL_REMOTE_ID));
				}

				startVoteResultAnimation();

				// Stored one-based in the categories table: page index 3 is written as 4, which
				// onCreate turns back into 3 on the next launch.
				startPosition = newPosition;

				ContentValues categoryValues = new ContentValues();
				categoryValues.put("c_last_position", startPosition + 1);
				Uri uri = NewsContentProvider.getUri(getActivity(), "categories");
				getActivity().getContentResolver().update(uri, categoryValues, "c_id=?",
						new String[] { categoryId });
			}
			else
			{
				swipeDetector.setActive(false);
			}
		}
	}

	/**
	 * Called when the screen's enter animation ends, so a vote chart on the first page starts
	 * animating only once it is visible.
	 */
	public void onEnterAnimationFinished()
	{
		startVoteResultAnimation();
	}

	private void startVoteResultAnimation()
	{
		if (flipView != null && flipView.getSelectedView() != null)
		{
			Object tag = flipView.getSelectedView().getTag();
			// Only vote-result pages carry a holder of this type; article pages are left alone.
			if (tag instanceof VoteResultAdapter.Holder)
			{
				VoteResultAdapter.Holder holder = (VoteResultAdapter.Holder) tag;
				if (holder.chart != null)
				{
					holder.chart.startChartAnimation();
				}
			}
		}
	}

	@Override
	public void onMenuClick(int menuItemId)
	{
		String menuLink = null;
		String menuId = null;
		String menuText = null;

		// The element's fields are copied before menuInfo is cleared, and clearing it lets the
		// next touch open a new menu.
		if (menuInfo != null && menuInfo.data != null)
		{
			menuLink = menuInfo.data.getLink();
			menuId = menuInfo.data.getId();
			menuText = menuInfo.data.getText();
		}

		menuInfo = null;

		if (menuItemId == R.id.menu_news)
		{
			// A mailto link opens a mail client with the parsed address, subject and body; any
			// other link, including null, goes to startArticleViewActivity.
			if (MailTo.isMailTo(menuLink))
			{
				MailTo mailTo = MailTo.parse(menuLink);
				UiUtils.startMailClient(getActivity(), getString(R.string.chooserTitle), new String[] { mailTo.getTo() },
						mailTo.getSubject(), mailTo.getBody());
			}
			else
			{
				startArticleViewActivity(menuLink);
			}
		}
		else if (menuItemId == R.id.menu_home)
		{
			Analytics.getInstance().trackView(Analytics.VIEWTYPE.CATEGORY, "Menu");
			getActivity().onBackPressed();
		}
		else if (menuItemId == R.id.menu_share)
		{
			Cursor c = (Cursor) flipView.getSelectedItem();
			if (c != null)
			{
				Uri uri;
				Tenant tenant = appSettings.getTenant();
				String categoryName = "";

				// With no element id the whole article is shared: its remote id and original
				// summary, with the article title held as the category name.
				if (menuId == null)
				{
					menuId = c.getString(ArticleSummaryAdapter.COL_REMOTE_ID);
					categoryName = c.getString(ArticleSummaryAdapter.COL_TITLE);
					menuText = c.getString(ArticleSummaryAdapter.COL_SUMMARY_ORIGINAL);
				}

				// If no name is set yet, the launching category button title is used, with the
				// category's c_name from the table appended unless the category is the intent's
				// hidden one.
				if (TextUtils.isEmpty(categoryName))
				{
					Bundle extras = getActivity().getIntent().getExtras();
					categoryName = extras.getString("categoryButton.title");

					if (!categoryId.equals(extras.getString("hiddenCategoryId")))
					{
						uri = ContentUris.withAppendedId(NewsContentProvider.getUri(getActivity(), "categories"), 0);
						Cursor category = getActivity().getContentResolver().query(uri, CategoriesTable.DEFAULT_PROJECTION,
								"c_id=?",
								new String[] { categoryId }, null);

						if (category.moveToFirst())
						{
							categoryName += " " + category.getString(category.getColumnIndex("c_name"));
						}
						category.close();
					}
				}

				// The share link is the share server plus "/a/" plus the article or element id;
				// all share texts are built from the tenant's templates.
				menuLink = appSettings.getShareServer() + "/a/" + menuId;
				String shareTitle = tenant.getArticleShareTitle(categoryName, menuLink, menuText);
				String mailBody = tenant.getArticleShareText(categoryName, menuLink, menuText);
				String shareMessage = tenant.getArticleShareHtml(categoryName, menuLink, menuText);
				String shareMsgTwitter = tenant.getArticleShareTwitter(categoryName, menuLink);

				Analytics.getInstance().trackSharing("Undefined", "OK",
						Analytics.SHARETYPE.UNDEFINED);

				UiUtils.startShareClient(getActivity(), getString(R.string.share_chooser_title),
						shareTitle, mailBody, shareMessage, shareMsgTwitter, menuLink);
			}
		}
	}

	@Override
	public void onMenuCancel()
	{
		menuInfo = null;
	}

	public void shareVoteResult()
	{
		Cursor c = (Cursor) flipView.getSelectedItem();
		if (c != null)
		{
			Tenant tenant = appSettings.getTenant();
			String voteId = c.getString(ArticleSummaryAdapter.COL_REMOTE_ID);
			// Vote results are shared under "/r/"; a row without a question shares nothing.
			String uri = appSettings.getShareServer() + "/r/" + voteId;
			String question = c.getString(ArticleSummaryAdapter.COL_VOTE);
			if (question != null)
			{
				String shareTitle = tenant.getVoteResultShareTitle(question, uri);
				String shareMessage = tenant.getVoteResultShareText(question, uri);
				String shareMessageHtml = tenant.getVoteResultShareHtml(question, uri);
				String shareMsgTwitter = tenant.getVoteResultShareTwitter(appSettings.getShareServer() + "/share/t?"
						+ appSettings.getCountryCode(), question,
						uri);

				Analytics.getInstance().trackSharing("Undefined", "OK",
						Analytics.SHARETYPE.VOTERESULT);

				UiUtils.startShareClient(getActivity(), getString(R.string.vote_result_share_chooser_title), shareTitle,
						shareMessage, shareMessageHtml, shareMsgTwitter, uri);
			}
		}
	}

	private void startArticleViewActivity(String link)
	{
		Cursor c = (Cursor) flipView.getSelectedItem();
		if (c != null)
		{
			long id = c.getLong(ArticleSummaryAdapter.COL_ID);
			String videoId = c.getString(ArticleSummaryAdapter.COL_VIDEO);
			int galleryCount = c.getInt(ArticleSummaryAdapter.COL_GALLERY_SIZE);
			int pages = c.getInt(ArticleSummaryAdapter.COL_PAGES);

			// A row with no pages needs the network to show content, so offline the user gets a
			// dialog instead.
			if (pages == 0 && !BaseNewsClientTask.isNetworkActive(getActivity()))
			{
				SimpleDialogFragment
						.showOffline(getActivity(), R.string.offlineTitle, R.string.offlineMessageContent);
			}
			else
			{
				Intent intent;
				Uri uri = ContentUris.withAppendedId(NewsContentProvider.getUri(getActivity(), "articles"), id);
				// Choice of screen: a video or any gallery image opens the article view, stored
				// pages open the reader, and everything else opens the article view with the
				// optional link.
				if (videoId != null || galleryCount > 0)
				{
					// articles with videos or image galleries open in the ArticleViewActivity
					intent = new Intent(getActivity(), ArticleViewActivity.class);
				}
				else if (pages > 0)
				{
					intent = new Intent(getActivity(), ReaderActivity.class);
				}
				else
				{
					intent = new Intent(getActivity(), ArticleViewActivity.class);
					if (!TextUtils.isEmpty(link))
					{
						// A tel: link is not dialled; it becomes a web view of the share host with
						// ':' replaced by '/', so "tel:123" becomes the path "tel/123".
						if (link.startsWith(SCHEMA_TEL))
						{
							// tel: links are opened as a web address on the share host
							intent = new Intent(Intent.ACTION_VIEW);
							uri = Uri.parse("http://share.example/" + link.replace(':', '/'));
						}
						else
						{
							intent.putExtra("link", link);
						}
					}

					// priced article with loyalty points: save the points first, then start the activity
					if (appSettings.getLoyaltyPoints() != null && c.getInt(ArticleSummaryAdapter.COL_PRICE) > 0)
					{
						intent.setData(uri); // see saveLoyaltyPoints()
						saveLoyaltyPoints(intent);
						return;
					}
				}

				intent.setData(uri);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.down_enter, R.anim.down_exit);
			}
		}
	}

	private void saveLoyaltyPoints(final Intent intent)
	{
		SaveLoyaltyPointsTask restTask = new SaveLoyaltyPointsTask(getActivity(), null)
		{
			@Override
			protected void onSuccess()
			{
				// The save runs in the background; on success the activity is started only if the
				// fragment is still attached.
				if (isAdded()) // the fragment may have been detached meanwhile
				{
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.down_enter, R.anim.down_exit);
				}
			}
		};
		restTask.execute();
	}

	public String getSelectedArticleTitle()
	{
		return selectedArticleTitle;
	}

	public String getSelectedArticleImage()
	{
		return selectedArticleImage;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		Log.d(LOG_TAG, "onPrepareOptionsMenu");

		super.onPrepareOptionsMenu(menu);
		DisplayMetrics metrics = UiUtils.getDisplayMetrics(getActivity());
		// The menu key opens the context menu at the horizontal centre, four fifths of the way
		// down the screen; on a 1080x1920 display that is (540, 1536).
		showMenu(metrics.widthPixels / 2, 4 * metrics.heightPixels / 5);
	}

	private boolean showMenu(final int x, final int y)
	{
		boolean eventConsumed = false;
		// A menu is offered only when none is open, outside vote categories and on article pages;
		// the adapter hit-tests the point and returns null when nothing there has a menu.
		if (menuInfo == null && !APIConstants.isVoteCategory(categoryId)
				&& summaryAdapter.isArticle(flipView.getSelectedView()))
		{
			menuInfo = summaryAdapter.getMenuInfo(flipView.getSelectedView(), x, y);

			if (menuInfo != null)
			{
				// The tel option is shown when the element's link is a tel: link, or, for a menu
				// placed at the touch point, when the article's own link is.
				boolean showTel = menuInfo.data != null && menuInfo.data.getLink() != null
						&& menuInfo.data.getLink().startsWith(SCHEMA_TEL);
				if (menuInfo.bounds == null)
				{
					if (!showTel)
					{
						Cursor c = (Cursor) flipView.getSelectedItem();
						if (c != null)
						{
							String link = c.getString(ArticleSummaryAdapter.COL_LINK);
							showTel = link != null && link.startsWith(SCHEMA_TEL);
						}
					}

					DisplayMetrics metrics = UiUtils.getDisplayMetrics(getActivity());
					// Without element bounds the menu is placed 30 dp above the touch point: at
					// density 2 a touch at y 1000 puts it at 940.
					MenuFragment.show(getActivity(), x, y - metrics.density * 30, showTel, this);
				}
				else
				{
					MenuFragment.show(getActivity(), menuInfo.bounds.centerX(), menuInfo.bounds.centerY(), showTel,
							this);
				}
				eventConsumed = true;
			}
		}
		return eventConsumed;
	}

	/**
	 * What showMenu found under the touch: the content element whose link, id and text feed
	 * onMenuClick, and its bounds on screen, which place the menu at their centre when present.
	 */
	public final static class MenuInfo
	{
		public ContentElement	data;
		public Rect				bounds;
	}
}
