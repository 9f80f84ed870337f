/*
 * Base for screens that open out of a category button and close back into it. setupAnimation fills
 * the button from the extras, waits for the first pre-draw, sends the hidden category id to the
 * caller's Messenger, runs the forward animation, then puts the fragment in front and signals
 * SummaryFlipFragment. startBackAnimation refills the button with the selected article, sets it
 * edge-on, runs the back animation, sends an empty string to the caller and finishes. The
 * isBackActive flag stops repeated back presses from starting overlapping animations.
 */
package com.weltadex.news.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.R;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.adapter.CategoryCursorAdapter;
import com.weltadex.news.view.fragment.SummaryFlipFragment;

public abstract class TurnOverAnimationActivity extends BaseFragmentActivity {

	public static final String EXTRA_BUTTON_TOP = "categoryButton.top";
	public static final String EXTRA_BUTTON_COLOR = "categoryButton.color";
	public static final String EXTRA_BUTTON_TITLE = "categoryButton.title";
	public static final String EXTRA_BUTTON_TEXT = "categoryButton.text";
	public static final String EXTRA_ARTICLE_TITLE = "article.title";
	public static final String EXTRA_BUTTON_IMAGE = "categoryButton.image";
	public static final String EXTRA_ARTICLE_IMAGE = "article.image";
	public static final String EXTRA_BUTTON_PREMIUM = "categoryButton.premium";
	/**
	 * Category id reported to the caller on entry; the value "AdHocSearch" marks an ad hoc search,
	 * which removes the image background and skips the selected-article override on return.
	 */
	public static final String EXTRA_HIDDEN_CATEGORY_ID = "hiddenCategoryId";
	/**
	 * Messenger back to the caller, which receives the hidden category id on entry and an empty
	 * string after the back animation.
	 */
	public static final String EXTRA_ANIMATION_MESSENGER = "animationMessenger";

	/**
	 * Set while the back animation runs and cleared after finish(), so a second back press during
	 * the animation does nothing.
	 */
	private boolean isBackActive = false;

	protected void setupAnimation(final View buttonView, final View fragmentView, final Bundle extras) {
		// The button is shown above the fragment before the first draw so that the animation
		// starts from it.
		buttonView.setVisibility(View.VISIBLE);
		buttonView.bringToFront();
		String articleTitle = extras.getString(EXTRA_ARTICLE_TITLE);
		String articleImage = extras.getString(EXTRA_ARTICLE_IMAGE);
		initCategoryButtonView(buttonView, extras, articleTitle, articleImage);
		final ViewTreeObserver treeObserver = fragmentView.getViewTreeObserver();
		treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override public boolean onPreDraw() {
				// Removing the listener first makes this run once, not on every frame.
				fragmentView.getViewTreeObserver().removeOnPreDrawListener(this);

				Message msg = Message.obtain();
				// This is null if the extra is missing, and the message is still sent.
				msg.obj = extras.getString(EXTRA_HIDDEN_CATEGORY_ID);
				try {
					Messenger messenger = extras.getParcelable(EXTRA_ANIMATION_MESSENGER);
					messenger.send(msg);
				} catch (Exception ignore) {
				}

				HomeAnimator animator = new HomeAnimator(buttonView, fragmentView);
				animator.goForward(extras.getInt(EXTRA_BUTTON_TOP),
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Once the animation ends the fragment takes over the screen and the
							// button is removed from layout.
							fragmentView.setVisibility(View.VISIBLE);
							buttonView.setVisibility(View.GONE);
							fragmentView.bringToFront();
							// The fragment is told the enter animation has finished 100 ms later;
							// the null check covers a container that holds no summary fragment.
							new Handler().postDelayed(
								new Runnable() {
									@Override
									public void run() {
										SummaryFlipFragment fragment = (SummaryFlipFragment) getSupportFragmentManager().findFragmentById(R.id.summary_fragment);
										if (fragment != null)
											fragment.onEnterAnimationFinished();
									}
								}, 100);
						}
					});
				return true;
			}
		});
	}

	/**
	 * Fills the button from the extras. A non-empty article title replaces the category text, and
	 * any non-null article image replaces the category icon. For example, a null title falls back
	 * to the button-text extra, while a non-null image URL is used as it is.
	 */
	private void initCategoryButtonView(View buttonView, Bundle extras, String articleTitle, String articleImage) {
		String title = extras.getString(EXTRA_BUTTON_TITLE);
		int color = extras.getInt(EXTRA_BUTTON_COLOR);
		String text = (articleTitle != null && articleTitle.length() != 0) ? articleTitle : extras.getString(EXTRA_BUTTON_TEXT);
		String iconUrl = (articleImage != null) ? articleImage : extras.getString(EXTRA_BUTTON_IMAGE);

		buttonView.setBackgroundColor(color);
		
		ImageView imageView = buttonView.findViewById(R.id.image);
		if (isAdHocSearch(extras))
			imageView.setBackgroundResource(0);
		CategoryCursorAdapter.setCategoryImage(this, BitmapLru.getImageLoader(this), imageView, iconUrl, true);

		TextView nameView = FontUtils.findNormalTextView(buttonView, R.id.name);
		nameView.setText(title);
		TextView descView = FontUtils.findNormalTextView(buttonView, R.id.description);
		// The description is hidden when empty, but setText still runs, so a hidden view never
		// keeps old text.
		if (TextUtils.isEmpty(text)) {
			descView.setVisibility(View.GONE);
		} else {
			descView.setVisibility(View.VISIBLE);
		}
		descView.setText(UiUtils.fromHtml(text));
		ImageView contentType = buttonView.findViewById(R.id.contentType);
		String premium = extras.getString(EXTRA_BUTTON_PREMIUM);
		// The content-type icon may not exist in this layout; when it does, the premium extra is
		// loaded into it as a square of iconSize pixels, otherwise it is hidden.
		if (contentType != null) {
			if (premium != null) {
				contentType.setVisibility(View.VISIBLE);
				int dim = getResources().getDimensionPixelSize(R.dimen.iconSize);
				UiUtils.loadImage(this, contentType, dim, dim, premium);
			} else {
				contentType.setVisibility(View.GONE);
			}
		}

		UiUtils.updateCategoryRowLayout(this, buttonView, imageView, nameView);
	}

	protected void startBackAnimation(final View buttonView, final View fragmentView) {
		if (!isBackActive) {
			isBackActive = true;

			SummaryFlipFragment fragment = (SummaryFlipFragment) getSupportFragmentManager().findFragmentById(R.id.summary_fragment);
			Bundle extras = getIntent().getExtras();
			// With an ad hoc search or no fragment, both values are null, so the button falls back
			// to the category's own text and icon.
			final String title = (fragment != null && !isAdHocSearch(extras)) ? fragment.getSelectedArticleTitle() : null;
			final String imageUrl = (fragment != null && !isAdHocSearch(extras)) ? fragment.getSelectedArticleImage() : null;
			initCategoryButtonView(buttonView, extras, title, imageUrl);

			// A zero-duration animator turns the button to -90 degrees around Y at once, so it is
			// edge-on and not seen before the back animation starts.
			ObjectAnimator disappeared = ObjectAnimator.ofFloat(buttonView, "rotationY", -90, -90).setDuration(0);
			disappeared.start();

			buttonView.setVisibility(View.VISIBLE);
			buttonView.bringToFront();
			// The fragment is brought to the front last, so it covers the button when the
			// animation begins.
			fragmentView.setVisibility(View.VISIBLE);
			fragmentView.bringToFront();

			HomeAnimator animator = new HomeAnimator(buttonView, fragmentView);
			animator.goBack(extras.getInt(EXTRA_BUTTON_TOP), new Runnable() {
				@Override
				public void run() {
					Bundle extras = getIntent().getExtras();

					Message msg = Message.obtain();
					msg.obj = "";
					try {
						Messenger messenger = extras.getParcelable(EXTRA_ANIMATION_MESSENGER);
						messenger.send(msg);
					} catch (Exception ignore) {
					}
					finish();
					// Cleared only after finish(), so back presses during the whole animation are
					// ignored.
					isBackActive = false;
				}
			});
		}
	}

	private boolean isAdHocSearch(Bundle extras) {
		return "AdHocSearch".equals(extras.getString(EXTRA_HIDDEN_CATEGORY_ID));
	}
}
