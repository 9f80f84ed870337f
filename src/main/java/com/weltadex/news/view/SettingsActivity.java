/*
 * Shows the settings screen, which grows out of a settings row on the calling screen and shrinks
 * back into it on exit. On a fresh start it styles the row, waits for the first pre-draw of the
 * fragment container, sends false to the caller's Messenger and runs the forward animation from
 * the row's top offset. When that animation ends it may open category settings. Back either
 * finishes at once with a forced reload, reverses the animation when no fragments are stacked, or
 * pops one fragment. Both leaving paths send true to the caller before finishing.
 */
package com.weltadex.news.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.fragment.CategorySettingsFragment;
import com.weltadex.news.view.fragment.SettingsFragment;
import com.weltadex.news.view.fragment.SimpleDialogFragment;

public class SettingsActivity extends BaseFragmentActivity {
	
	/**
	 * Holds a fragment class name; only CategorySettingsFragment's name makes that fragment open
	 * after the enter animation.
	 */
	public static final String EXTRA_OPEN_SETTING = "openSetting";
	/**
	 * Vertical offset of the tapped row on the calling screen, used as the start of the forward
	 * animation and the end of the back animation.
	 */
	public static final String EXTRA_BUTTON_TOP = "button.top";
	/**
	 * Messenger back to the caller, which receives Boolean false when the enter animation starts
	 * and true when the screen is left.
	 */
	public static final String EXTRA_ANIMATION_MESSENGER = "animationMessenger";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);
		// After recreation from saved state the enter animation and the caller notification are
		// skipped, because the layout is already in place.
		if (savedInstanceState == null) {
			final Bundle extras = getIntent().getExtras();
			final int buttonTop = extras.getInt(EXTRA_BUTTON_TOP);

			final View buttonView = findViewById(R.id.settings_row);
			ImageView imageView = buttonView.findViewById(R.id.settings_button);
			TextView name = FontUtils.findNormalTextView(buttonView, R.id.settings_name);
			UiUtils.updateCategoryRowLayout(this, buttonView, imageView, name);
			AppSettings appSettings = new AppSettings(this);
			buttonView.setBackgroundColor(appSettings.getTenant().getSettingsColor());
			
			final View fragmentView = findViewById(R.id.settings_fragment);
			final ViewTreeObserver treeObserver = fragmentView.getViewTreeObserver();
			treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override public boolean onPreDraw() {
					// The listener removes itself first so that it runs once; otherwise every
					// frame would restart the animation and send another message.
					fragmentView.getViewTreeObserver().removeOnPreDrawListener(this);
					sendMessage(false);
					
					HomeAnimator animator = new HomeAnimator(buttonView, fragmentView);
					animator.goForward(buttonTop,
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// A missing extra makes equals() return false, so nothing extra
								// opens.
								if (CategorySettingsFragment.class.getName().equals(extras.get(EXTRA_OPEN_SETTING))) 
									openCategorySettingsFragment();
							}
						});				
					
				// Returning true lets this first frame draw while the animation starts.
				return true;
				}
			});
		}		
	}

	/**
	 * Pushes category settings into the SettingsFragment in the container, then 500 ms later shows
	 * a dialog explaining category selection, using the formal text for formal tenants.
	 */
	private void openCategorySettingsFragment() {
		SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
		settingsFragment.openFragment(new CategorySettingsFragment());
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					String title = SimpleDialogFragment.getString(SettingsActivity.this, R.string.selectCategoriesTitle);
					String text = SimpleDialogFragment.getString(SettingsActivity.this, R.string.selectCategories);
					// If the formal string resource is not found, the default text set above is
					// kept.
					try {
						if (new AppSettings(SettingsActivity.this).getTenant().isFormal()) {
							text = SimpleDialogFragment.getString(SettingsActivity.this, R.string.selectCategoriesFormal);
						}
					} catch (Resources.NotFoundException e) {
					}
					SimpleDialogFragment.show(SettingsActivity.this, title, text, false);
				}
			}, 500);
	}

	/**
	 * Wraps the flag in a Message and sends it to the caller's Messenger; any exception, such as a
	 * missing messenger, is swallowed so the code that follows still runs.
	 */
	private void sendMessage(Boolean update) {
		try {
			Message msg = Message.obtain();
			msg.obj = update;
			Bundle extras = this.getIntent().getExtras();
			Messenger messenger = extras.getParcelable(EXTRA_ANIMATION_MESSENGER);
			messenger.send(msg);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		Log.d(SettingsActivity.class.getSimpleName(), "onBackPressed() count=" + count);
		AppSettings appSettings = new AppSettings(this);
		// A pending forced reload takes precedence: it skips both the animation and the fragment
		// back stack and tells the caller true.
		if (appSettings.isForceReload()) {
			sendMessage(true);
			finish();
		} else if (count == 0) {
			Analytics.getInstance().otherPages();
			Bundle extras = this.getIntent().getExtras();
			int buttonTop = extras.getInt(EXTRA_BUTTON_TOP);

			final View buttonView = findViewById(R.id.settings_row);
			final View fragmentView = findViewById(R.id.settings_fragment);
			buttonView.setBackgroundColor(appSettings.getTenant().getSettingsColor());

			HomeAnimator animator = new HomeAnimator(buttonView, fragmentView);
			// The caller is notified and the activity finished only after the back animation
			// completes.
			animator.goBack(buttonTop, new Runnable() {
				@Override public void run() {
					sendMessage(true);
					finish();
				}
			});
		} else {
			// Otherwise one stacked settings fragment is popped and the screen stays open.
			Analytics.getInstance().otherPages();
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Runs no enter animation for the screen underneath and uses wait_short as this screen's
		// exit transition.
		overridePendingTransition(0, R.anim.wait_short);
	}

}
