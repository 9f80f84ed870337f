package com.weltadex.news.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weltadex.news.view.fragment.CategoryListFragment;

/**
 * Launcher: holds the category list. Deep links (scheme://localhost/a/id, /r/id) arrive here.
 */
public class HomeActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CategoryListFragment()).commit();
		}
	}

	/**
	 * The list reads the intent's link when it is created, so a new intent gets a new list.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CategoryListFragment()).commit();
	}

	/**
	 * Results of activities started through this activity (share, purchase) go to the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
