package com.weltadex.news.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weltadex.news.view.fragment.BrowserFragment;
import com.weltadex.news.view.fragment.GalleryFragment;
import com.weltadex.news.view.fragment.VideoFragment;

/**
 * Shows the article in the intent data as its video, its gallery, or else in the browser with the
 * "link" extra (or the article's own link).
 */
public class ArticleViewActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Cursor article = getContentResolver().query(getIntent().getData(), null, null, null, null);
			article.moveToFirst();
			String video = article.getString(article.getColumnIndex("a_video"));
			String link = getIntent().getStringExtra("link");
			Fragment fragment;
			if (video != null) {
				VideoFragment videoFragment = new VideoFragment();
				videoFragment.setLink(video);
				videoFragment.setVast(article.getString(article.getColumnIndex("a_vast")));
				fragment = videoFragment;
			} else if (article.getInt(article.getColumnIndex("a_gallery_size")) > 0) {
				fragment = new GalleryFragment();
				Bundle args = new Bundle();
				args.putString(GalleryFragment.ARG_GALLERY, article.getString(article.getColumnIndex("a_gallery")));
				fragment.setArguments(args);
			} else {
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setLink(link != null ? link : article.getString(article.getColumnIndex("a_link")));
				fragment = browserFragment;
			}
			article.close();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * In the browser, back goes back in its history first.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (!(fragment instanceof BrowserFragment) || !((BrowserFragment) fragment).goBack())
			super.onBackPressed();
	}
}
