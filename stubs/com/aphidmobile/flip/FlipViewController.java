// Stands in for FlipViewController of the openaphid android-flip library, in the modified form the app calls: an
// AdapterView that shows one adapter page at a time and flips to the next or previous page on a swipe.
package com.aphidmobile.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

public class FlipViewController extends AdapterView<Adapter> {
	public interface ViewFlipListener {
		void onViewFlipped(View view, int position);
	}

	private final boolean horizontal;
	private final int touchSlop, minFling;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged();
		}

		@Override
		public void onInvalidated() {
			dataChanged();
		}
	};
	private Adapter adapter;
	private ViewFlipListener listener;
	private Bitmap.Config config = Bitmap.Config.ARGB_8888;
	private int count, selected, target, dir;
	private View current, next, recycled;
	private Bitmap from, to;
	private boolean overFlipEnabled, overFlipped, flipping, dragging;
	private float progress, downX, downY, startPos;
	private ValueAnimator animator;
	private VelocityTracker tracker;

	// orientation 1 turns the pages left and right, 0 up and down
	public FlipViewController(Context context, int orientation) {
		super(context);
		horizontal = orientation == 1;
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 8;
	}

	public void setAnimationBitmapFormat(Bitmap.Config config) {
		this.config = config;
	}

	public void setOverFlipEnabled(boolean enabled) {
		overFlipEnabled = enabled;
	}

	public void setOnViewFlipListener(ViewFlipListener listener) {
		this.listener = listener;
	}

	// true when the last flip went past the first or last page
	public boolean isOverFlipped() {
		return overFlipped;
	}

	/**
	 * Empty in this stub, while the library's controller resumes its OpenGL surface view here and
	 * pauses it in onPause.
	 */
	public void onResume() {
		// nothing to restart: the pages are plain views
	}

	public void onPause() {
		endFlip(false);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		endFlip(false);
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		removeAllViewsInLayout();
		current = recycled = null;
		count = 0;
		selected = initialPosition;
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			dataChanged();
		}
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return count;
	}

	// takes the adapter's new page count and keeps the current page as it is
	public void updateAdapterCount() {
		count = adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return current;
	}

	@Override
	public int getSelectedItemPosition() {
		return adapter == null || count == 0 ? INVALID_POSITION : selected;
	}

	@Override
	public void setSelection(int position) {
		if (adapter != null && position >= 0 && position < count) {
			endFlip(false);
			show(position);
		}
	}

	public void refreshPage(int position) {
		if (position == selected && current != null && !flipping)
			show(position);
	}

	public void flipForward() {
		if (!flipping && selected + 1 < count && beginFlip(1))
			animateTo(1);
	}

	private void dataChanged() {
		endFlip(false);
		count = adapter.getCount();
		if (count > 0) {
			show(Math.min(selected, count - 1));
		} else if (current != null) {
			removeViewInLayout(current);
			current = null;
		}
	}

	private void show(int position) {
		View view = adapter.getView(position, current, this);
		if (view != current) {
			if (current != null)
				removeViewInLayout(current);
			recycled = current;
			current = view;
			addPage(view);
		}
		selected = position;
		requestLayout();
		invalidate();
	}

	private void addPage(View view) {
		if (view.getParent() == null)
			addViewInLayout(view, -1, view.getLayoutParams() != null ? view.getLayoutParams() : generateDefaultLayoutParams(), true);
	}

	private void layoutPage(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, right - left, bottom - top);
	}

	// d = 1 to the next page, -1 to the previous one; past the ends only with over-flip on
	private boolean beginFlip(int d) {
		int t = selected + d;
		boolean inRange = t >= 0 && t < count;
		if (current == null || !inRange && !overFlipEnabled)
			return false;
		flipping = true;
		overFlipped = false;
		progress = 0;
		dir = d;
		target = t;
		if (inRange) {
			next = adapter.getView(t, recycled, this);
			recycled = null;
			addPage(next);
			layoutPage(next, getWidth(), getHeight());
		}
		from = GrabIt.takeScreenshot(current, config);
		to = next == null ? null : GrabIt.takeScreenshot(next, config);
		invalidate();
		return true;
	}

	private void animateTo(float goal) {
		final ValueAnimator a = ValueAnimator.ofFloat(progress, goal);
		animator = a;
		a.setDuration((long) (400 * Math.abs(goal - progress)));
		a.addUpdateListener(va -> {
			progress = (Float) va.getAnimatedValue();
			invalidate();
		});
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (animator == a)
					endFlip(progress >= 1);
			}
		});
		a.start();
	}

	private void endFlip(boolean complete) {
		if (!flipping)
			return;
		if (animator != null) {
			ValueAnimator a = animator;
			animator = null;
			a.cancel();
		}
		flipping = dragging = false;
		from = to = null;
		if (complete && next != null) {
			removeViewInLayout(current);
			recycled = current;
			current = next;
			selected = target;
		} else if (next != null) {
			removeViewInLayout(next);
			recycled = next;
		}
		overFlipped = complete && next == null;
		next = null;
		invalidate();
		if (complete && listener != null)
			listener.onViewFlipped(current, selected);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			if (tracker == null)
				tracker = VelocityTracker.obtain();
			tracker.clear();
		}
		if (tracker != null)
			tracker.addMovement(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			dragging = false;
			tracker.computeCurrentVelocity(1000);
			float v = -dir * (horizontal ? tracker.getXVelocity() : tracker.getYVelocity());
			animateTo(v > minFling || progress > 0.3f && v > -minFling ? 1 : 0);
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev)) {
			float pos = horizontal ? ev.getX() : ev.getY();
			progress = Math.max(0, Math.min(1, (startPos - pos) * dir / (horizontal ? getWidth() : getHeight())));
			invalidate();
		}
		return true;
	}

	// a move along the flip axis past the touch slop starts a flip the finger drags
	private boolean startDrag(MotionEvent ev) {
		if (flipping)
			return dragging;
		float dx = ev.getX() - downX, dy = ev.getY() - downY, d = horizontal ? dx : dy;
		if (Math.abs(d) <= touchSlop || Math.abs(d) <= Math.abs(horizontal ? dy : dx) || !beginFlip(d < 0 ? 1 : -1))
			return false;
		dragging = true;
		startPos = horizontal ? ev.getX() : ev.getY();
		return true;
	}

	// the page turns about its middle: the half that turns shows the old page, then past the middle the new one
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (from == null) {
			super.dispatchDraw(canvas);
			return;
		}
		// This stub paints the turn by scaling halves of two bitmap snapshots on a Canvas, whereas
		// the library draws its flip with OpenGL.
		int w = getWidth(), h = getHeight();
		Rect first = horizontal ? new Rect(0, 0, w / 2, h) : new Rect(0, 0, w, h / 2);
		Rect second = horizontal ? new Rect(w / 2, 0, w, h) : new Rect(0, h / 2, w, h);
		Rect stays = dir > 0 ? first : second, turns = dir > 0 ? second : first;
		drawHalf(canvas, from, stays, 1);
		drawHalf(canvas, to, turns, 1);
		float scale = (float) Math.abs(Math.cos(Math.PI * progress));
		if (progress < 0.5f)
			drawHalf(canvas, from, turns, scale);
		else
			drawHalf(canvas, to, stays, scale);
	}

	private void drawHalf(Canvas canvas, Bitmap bitmap, Rect half, float scale) {
		if (bitmap == null)
			return;
		canvas.save();
		if (horizontal)
			canvas.scale(scale, 1, getWidth() / 2f, 0);
		else
			canvas.scale(1, scale, 0, getHeight() / 2f);
		canvas.drawBitmap(bitmap, half, half, null);
		canvas.restore();
	}
}
