package com.weltadex.news.view;

import android.os.Bundle;
import android.text.TextUtils;

import com.weltadex.news.view.fragment.BrowserFragment;

/**
 * Shows the "link" extra in a BrowserFragment, with the "header" extra as title when it is not
 * empty. The fragment's close button finishes it.
 */
public class BrowserActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			String header = getIntent().getStringExtra("header");
			BrowserFragment fragment = new BrowserFragment();
			fragment.setLink(getIntent().getStringExtra("link"));
			fragment.setTitle(header);
			fragment.setHeaderVisible(!TextUtils.isEmpty(header));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * Back goes back in the browser history first.
	 */
	@Override
	public void onBackPressed() {
		if (!((BrowserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).goBack())
			super.onBackPressed();
	}
}
