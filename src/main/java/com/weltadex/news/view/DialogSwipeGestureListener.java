package com.weltadex.news.view;

import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a dialog shown over a page pass swipes and taps on to that page: the dialog is dismissed
 * and the target gets the gesture.
 */
public class DialogSwipeGestureListener implements SwipeGestureListener {

	private final SwipeGestureListener target;
	private DialogFragment dialogFragment;

	public DialogSwipeGestureListener(SwipeGestureListener target) {
		this.target = target;
	}

	public void setDialogFragment(DialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onSwipeUp() {
		dismiss();
		target.onSwipeUp();
	}

	@Override
	public void onSwipeDown() {
		dismiss();
		target.onSwipeDown();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		dismiss();
		return target.onTouch(view, event);
	}

	private void dismiss() {
		if (dialogFragment != null)
			dialogFragment.dismiss();
	}
}
