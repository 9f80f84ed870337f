package com.weltadex.news.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns vertical swipes into onSwipeUp / onSwipeDown and hands taps to the listener's onTouch.
 * Other events are left to the view (return false), so it still flips and clicks.
 */
public class SwipeDetector implements View.OnTouchListener {

	private final SwipeGestureListener listener;
	private final int touchSlop;
	private View.OnTouchListener interceptor;
	private boolean active = true;
	private float downX;
	private float downY;

	public SwipeDetector(Context context, SwipeGestureListener listener) {
		this.listener = listener;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The interceptor sees every event first; an event it consumes goes no further. null removes it.
	 */
	public void setOnTouchListener(View.OnTouchListener interceptor) {
		this.interceptor = interceptor;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!active)
			return false;
		if (interceptor != null && interceptor.onTouch(v, event))
			return true;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = Math.abs(event.getX() - downX);
			float dy = event.getY() - downY;
			// A swipe moves at least four touch slops, more vertically than horizontally.
			if (Math.abs(dy) > 4 * touchSlop && Math.abs(dy) > dx) {
				if (dy < 0)
					listener.onSwipeUp();
				else
					listener.onSwipeDown();
				return true;
			}
			if (dx < touchSlop && Math.abs(dy) < touchSlop)
				return listener.onTouch(v, event);
		}
		return false;
	}
}
