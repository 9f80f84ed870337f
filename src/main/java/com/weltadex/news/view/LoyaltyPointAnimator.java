/*
 * goForward reads both views' screen positions, moves the point by their difference, and at the
 * end of the move hides the point and shows the panel. It then fades the panel in and holds it.
 * The listener is attached when goForward builds the set, so it must be set before that call.
 */
package com.weltadex.news.view;

import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Flies a tapped loyalty point into its found panel, then shows the panel for a while.
 */
public class LoyaltyPointAnimator {

	private final ImageView point;
	private final View foundPanel;
	private Animator.AnimatorListener listener;

	public LoyaltyPointAnimator(ImageView point, View foundPanel) {
		this.point = point;
		this.foundPanel = foundPanel;
	}

	public void setAnimatorListener(Animator.AnimatorListener listener) {
		this.listener = listener;
	}

	public void goForward() {
		int[] from = new int[2];
		int[] to = new int[2];
		point.getLocationOnScreen(from);
		foundPanel.getLocationOnScreen(to);

		AnimatorSet move = new AnimatorSet();
		// Adding the current translation makes the target absolute. For example, a point at screen
		// x 100 that is already shifted by 20, with the panel at x 300, gets translationX 20 + 300
		// - 100 = 220 and lands at x 300.
		move.playTogether(
				ObjectAnimator.ofFloat(point, "translationX", point.getTranslationX() + to[0] - from[0]),
				ObjectAnimator.ofFloat(point, "translationY", point.getTranslationY() + to[1] - from[1]));
		move.setDuration(400);
		move.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// INVISIBLE keeps the point's layout space, so the views around it do not move.
				point.setVisibility(View.INVISIBLE);
				foundPanel.setVisibility(View.VISIBLE);
			}
		});

		AnimatorSet set = new AnimatorSet();
		// The panel fades in and stays 2 s before the listener hears of the end.
		set.playSequentially(move, ObjectAnimator.ofFloat(foundPanel, "alpha", 0, 1).setDuration(300),
				ObjectAnimator.ofFloat(foundPanel, "alpha", 1, 1).setDuration(2000));
		// The listener goes on the whole sequence, so its onAnimationEnd comes after the 2 s hold,
		// about 2.7 s after the start.
		if (listener != null)
			set.addListener(listener);
		set.start();
	}
}
