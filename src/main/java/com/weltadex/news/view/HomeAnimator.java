package com.weltadex.news.view;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.weltadex.news.tools.UiUtils;

/**
 * Moves a home-screen button between its row (screen y buttonTop) and its place on this screen,
 * and turns it over into the fragment view: the button turns edge-on, then the fragment turns in.
 */
public class HomeAnimator {

	private final View buttonView;
	private final View fragmentView;

	public HomeAnimator(View buttonView, View fragmentView) {
		this.buttonView = buttonView;
		this.fragmentView = fragmentView;
	}

	public void goForward(int buttonTop, Animator.AnimatorListener listener) {
		ViewHelper.setRotationY(fragmentView, -90);
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(
				ObjectAnimator.ofFloat(buttonView, "translationY", getRowOffset(buttonTop), 0).setDuration(UiUtils.HOME_ANIMATOR_DURATION),
				ObjectAnimator.ofFloat(buttonView, "rotationY", 0, 90).setDuration(UiUtils.HOME_ANIMATOR_DURATION / 2),
				ObjectAnimator.ofFloat(fragmentView, "rotationY", -90, 0).setDuration(UiUtils.HOME_ANIMATOR_DURATION / 2));
		set.addListener(listener);
		set.start();
	}

	public void goBack(int buttonTop, final Runnable onEnd) {
		ViewHelper.setRotationY(buttonView, -90);
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(
				ObjectAnimator.ofFloat(fragmentView, "rotationY", 0, 90).setDuration(UiUtils.HOME_ANIMATOR_DURATION / 2),
				ObjectAnimator.ofFloat(buttonView, "rotationY", -90, 0).setDuration(UiUtils.HOME_ANIMATOR_DURATION / 2),
				ObjectAnimator.ofFloat(buttonView, "translationY", 0, getRowOffset(buttonTop)).setDuration(UiUtils.HOME_ANIMATOR_DURATION));
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onEnd.run();
			}
		});
		set.start();
	}

	/**
	 * Distance from the button's place on this screen down to the row on the home screen.
	 */
	private float getRowOffset(int buttonTop) {
		int[] location = new int[2];
		buttonView.getLocationOnScreen(location);
		return buttonTop - location[1] + ViewHelper.getTranslationY(buttonView);
	}
}
