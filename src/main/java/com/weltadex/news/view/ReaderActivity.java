/*
 * onCreate reads the article row once from the intent URI. It takes the page key, link, publisher
 * and header data for the adapter, then closes that cursor. A loader then fetches the pages whose
 * p_article_id equals the key. The flip view gets the adapter on the first load only; later loads
 * just swap the cursor. onResume and onPause are passed on to the flip view.
 */
package com.weltadex.news.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.aphidmobile.flip.FlipViewController;
import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.view.adapter.ArticlePageAdapter;
import com.weltadex.news.view.adapter.ArticleSummaryAdapter;

/**
 * Flips through the stored pages of the article in the intent data (rows of "pages" keyed
 * "<categoryId>/<articleId>"). The link on the last page opens the article's own link.
 */
public class ReaderActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private FlipViewController flipView;
	private ArticlePageAdapter adapter;
	private String pageId;
	private String link;
	private String publisherName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is a synchronous query on the intent URI. Only the first row is read, and the
		// cursor is closed once the values are copied out.
		Cursor article = getContentResolver().query(getIntent().getData(), null, null, null, null);
		article.moveToFirst();
		// The page key joins the category and article ids with a slash. For example, category 7
		// and article 42 give "7/42".
		pageId = article.getString(article.getColumnIndex("a_category_id")) + "/" + article.getString(article.getColumnIndex("a_id"));
		link = article.getString(article.getColumnIndex("a_link"));
		publisherName = article.getString(article.getColumnIndex("a_feed_title"));
		// With a null or empty link the adapter gets no click listener, so onClick below only runs
		// for articles that have a link.
		adapter = new ArticlePageAdapter(this, TextUtils.isEmpty(link) ? null : this, publisherName,
				article.getString(article.getColumnIndex("a_feed_image")),
				ArticleSummaryAdapter.getTimeString(this, getResources(), article.getLong(article.getColumnIndex("a_publication_date"))));
		article.close();

		flipView = new FlipViewController(this, 1);
		setContentView(flipView);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flip view resumes and pauses along with the activity.
		flipView.onResume();
		Analytics.getInstance().trackView(Analytics.VIEWTYPE.READER, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		flipView.onPause();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the columns of ArticlePageAdapter.PROJECTION, for the pages whose p_article_id
		// matches the key built in onCreate.
		return new CursorLoader(this, NewsContentProvider.getUri(this, "pages"), ArticlePageAdapter.PROJECTION,
				"p_article_id=?", new String[] { pageId }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// The adapter is attached only once. On later loads the new cursor is swapped into the
		// adapter the flip view already holds.
		if (flipView.getAdapter() == null)
			flipView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		// The article's own link, with the publisher name as the browser's header.
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("link", link);
		intent.putExtra("header", publisherName);
		startActivity(intent);
		overridePendingTransition(R.anim.up_enter, R.anim.wait);
	}
}
