/*
 * Hosts the article summary fragment and uses the turn-over animation of its base class to open
 * from a category button and to close back into it. On a fresh start it passes the button, the
 * fragment container and the intent extras to setupAnimation. Back and home clicks log analytics
 * and start the back animation, which finishes the activity. Activity results are also passed on
 * to the fragment.
 */
package com.weltadex.news.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.view.fragment.SummaryFlipFragment;

public class SummaryActivity extends TurnOverAnimationActivity {

	public static final String EXTRA_MORE_ARTICLES = "moreArticles";
	public static final String EXTRA_ISTOP = "isTop";
	public static final String EXTRA_LAST_POSITION = "lastPosition";
	public static final String EXTRA_CATEGORY_ID = "categoryId";
	public static final String EXTRA_LOYALTY_START = "loyaltyStart";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.summary_activity);
		// On recreation the fragment is already shown, so the enter animation is not repeated.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			final View buttonView = findViewById(R.id.category_button);
			final View fragmentView = findViewById(R.id.summary_fragment);
			setupAnimation(buttonView, fragmentView, extras);
		}
	}

	/**
	 * Asks the summary fragment to load more articles; nothing happens if no fragment is attached
	 * to the container.
	 */
	public void onMoreClick(View view) {
		SummaryFlipFragment fragment = (SummaryFlipFragment) getSupportFragmentManager().findFragmentById(R.id.summary_fragment);
		if (fragment != null)
			fragment.loadMoreArticles();
	}

	public void onHomeClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		Analytics.getInstance().otherPages();
		Analytics.getInstance().trackView(Analytics.VIEWTYPE.CATEGORY, "Back");
		View buttonView = findViewById(R.id.category_button);
		View flipView = findViewById(R.id.summary_fragment);
		// Does not call super, so leaving always goes through the animation, which calls finish()
		// when done.
		startBackAnimation(buttonView, flipView);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.wait_short);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is also handed to the summary fragment so that it sees results of requests
		// started through this activity.
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.summary_fragment);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
