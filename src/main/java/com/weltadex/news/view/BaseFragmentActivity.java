package com.weltadex.news.view;

import android.support.v4.app.FragmentActivity;

import com.weltadex.news.tools.Analytics;

/**
 * Base of every screen: keeps the analytics session running while any screen of the app is shown.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Set before the app hands the screen to another app (share, mail, ad), so that leaving for it
	 * does not end the session.
	 */
	public static boolean continueSession;

	private static int startedScreens;

	@Override
	protected void onStart() {
		super.onStart();
		startedScreens++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.getInstance().resumeSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The app is left when its last started screen stops; switching screens starts the next
		// one before this one stops.
		if (--startedScreens == 0 && !isChangingConfigurations()) {
			if (!continueSession) {
				Analytics.getInstance().stopSession(this);
			}
			continueSession = false;
		}
	}
}
