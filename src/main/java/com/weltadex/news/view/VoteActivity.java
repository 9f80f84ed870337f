/*
 * Hosts the voting screen. Pressing back on the first voting step counts a skipped vote, tracks
 * analytics on the press that turns the skip state on, and marks the article's vote as -2 in the
 * articles table before normal back handling.
 */
package com.weltadex.news.view;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weltadex.news.R;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.fragment.Vote1Fragment;

public class VoteActivity extends BaseFragmentActivity {
	public static final String EXTRA_QUESTION = "question";
	public static final String EXTRA_POSITIVE_ANSWER = "positiveAnswer";
	public static final String EXTRA_NEGATIVE_ANSWER = "negativeAnswer";
	public static final String EXTRA_ARTICLE_ID = "articleId";
	public static final String EXTRA_VOTEEND = "voteend";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
		// Skips are counted only on the first step; back presses on later steps just navigate
		// back.
		if (fragment instanceof Vote1Fragment) {
			AppSettings appSettings = new AppSettings(this);
			boolean wasSkipped = appSettings.isSkipVote();
			appSettings.incSkippedVotes();
			boolean isSkipped = appSettings.isSkipVote();
			// The event is tracked only when this press changes isSkipVote from false to true.
			if (!wasSkipped && isSkipped)
				Analytics.getInstance().trackSkipVoting(this);
			updateMyvote();
		}
		super.onBackPressed();
	}

	/**
	 * Sets a_myvote to -2 on the article row whose a_id matches the article id extra; any failure
	 * is ignored so that back navigation still goes ahead.
	 */
	private void updateMyvote() {
		try {
			ContentValues values = new ContentValues();
			values.put("a_myvote", -2);
			Uri uri = NewsContentProvider.getUri(this, "articles");
			getContentResolver().update(uri, values, "a_id=?", new String[] { getIntent().getStringExtra(EXTRA_ARTICLE_ID) });
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Uses vote_hide as the exit transition and no enter animation for the screen underneath.
		overridePendingTransition(0, R.anim.vote_hide);
	}
}
