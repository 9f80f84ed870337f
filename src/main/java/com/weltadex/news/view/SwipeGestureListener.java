package com.weltadex.news.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the vertical swipes a SwipeDetector recognises, and the taps it passes on.
 */
public interface SwipeGestureListener {
	public void onSwipeUp();
	public void onSwipeDown();
	public boolean onTouch(View view, MotionEvent event);
}
