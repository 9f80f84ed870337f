package com.weltadex.news.view;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.weltadex.news.R;
import com.weltadex.news.view.fragment.BrowserFragment;

/**
 * A link category: its button turns over into a BrowserFragment showing the "link" extra under
 * the "header" title, and back turns it into the button again.
 */
public class BrowserTurnOverActivity extends TurnOverAnimationActivity {

	private View buttonView;
	private View fragmentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The browser's container is not R.id.summary_fragment, which the base class reads as a
		// SummaryFlipFragment. The category button lies over it.
		FrameLayout root = new FrameLayout(this);
		fragmentView = new FrameLayout(this);
		fragmentView.setId(R.id.content);
		root.addView(fragmentView);
		buttonView = getLayoutInflater().inflate(R.layout.home_row, root, false);
		buttonView.setVisibility(View.GONE);
		root.addView(buttonView);
		setContentView(root);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			BrowserFragment fragment = new BrowserFragment();
			fragment.setLink(extras.getString("link"));
			fragment.setTitle(extras.getString("header"));
			fragment.setHeaderVisible(true);
			getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
			setupAnimation(buttonView, fragmentView, extras);
		}
	}

	/**
	 * Back, and the browser's close button, play the back animation, which finishes.
	 */
	@Override
	public void onBackPressed() {
		startBackAnimation(buttonView, fragmentView);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.wait_short);
	}
}
