/*
 * Builds a bare ListView in code, fills it from a CursorLoader over the provider's "similar" URI
 * for the cluster id, and starts the reader or the article view when a row is tapped. The loader
 * owns the cursor. onLoadFinished hands each new cursor to the adapter, and onLoaderReset takes it
 * away, so the adapter never keeps a cursor the loader has released. The tapped row's tag holder
 * supplies both the article id and the choice of screen.
 */
package com.weltadex.news.view;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.adapter.ArticleCursorAdapter;

/**
 * Lists the similar articles of the "clusterId" extra. A row opens its article as the summary
 * does: the reader for stored pages, otherwise the article view.
 */
public class ArticlesActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private ArticleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ArticleCursorAdapter(this);
		ListView list = new ListView(this);
		UiUtils.initListView(list, UiUtils.getDivider(AppSettings.backgroundColor), AppSettings.backgroundColor);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		// Loader id 0 with no args. onCreateLoader reads the cluster id from the intent itself, so
		// the args bundle is not needed.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.getInstance().trackView(Analytics.VIEWTYPE.SIMILAR, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection and sort order leave the columns and the order of similar
		// articles to the provider.
		return new CursorLoader(this, NewsContentProvider.getUri(this, "similar", getIntent().getStringExtra("clusterId")),
				null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader that delivered it closes it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArticleCursorAdapter.ArticlesRowHolder holder = (ArticleCursorAdapter.ArticlesRowHolder) view.getTag();
		// The holder's startReader flag picks the screen: ReaderActivity for articles with stored
		// pages, ArticleViewActivity otherwise.
		Intent intent = new Intent(this, holder.startReader ? ReaderActivity.class : ArticleViewActivity.class);
		// The target screen gets an "articles" item URI built from the holder's id, not from the
		// id parameter of this callback.
		intent.setData(ContentUris.withAppendedId(NewsContentProvider.getUri(this, "articles"), holder.id));
		startActivity(intent);
		overridePendingTransition(R.anim.down_enter, R.anim.down_exit);
	}
}
