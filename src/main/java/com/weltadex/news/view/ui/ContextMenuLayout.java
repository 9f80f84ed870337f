/*
 * Takes a target point in screen coordinates through setTargetPosition, which asks for a new
 * layout, then turns that point into local coordinates in onLayout. The children are spread evenly
 * along a half circle around the point, with a radius of 1.5 times the largest measured side of
 * any child. The arc opens upward unless it would cross the layout's top edge, in which case it
 * opens downward, and every child is clamped inside the layout's bounds.
 */
package com.weltadex.news.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lays its children (the menu buttons) out on an arc around a target point given in screen
 * coordinates: above the point, or below it when there is no room above, and always on screen.
 */
public class ContextMenuLayout extends FrameLayout {

    private float targetX;
    private float targetY;

    public ContextMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetPosition(float x, float y) {
        targetX = x;
        targetY = y;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Subtracting this layout's own screen position turns the screen coordinates into the ones
        // child.layout() takes.
        float x = targetX - location[0];
        float y = targetY - location[1];

        int count = getChildCount();
        int size = 0;
        for (int i = 0; i < count; i++) {
            size = Math.max(size, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
        }
        float radius = size * 1.5f;
        // -1 places children above the target because y grows downward; if the arc plus one child
        // size would reach above y 0, the arc is flipped below the target.
        int direction = (y - radius - size < 0) ? 1 : -1;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Splits the half turn into count + 1 steps and skips both ends, e.g. three children
            // sit at 45, 90 and 135 degrees; because x subtracts the cosine, the first child lands
            // left of the target.
            double angle = Math.PI * (i + 1) / (count + 1);
            int l = clamp(x - (float) Math.cos(angle) * radius - w / 2, right - left - w);
            int t = clamp(y + direction * (float) Math.sin(angle) * radius - h / 2, bottom - top - h);
            child.layout(l, t, l + w, t + h);
        }
    }

    /**
     * The lower bound is applied last, so when max is negative (a child larger than the layout)
     * the result is 0.
     */
    private static int clamp(float value, int max) {
        return (int) Math.max(0, Math.min(value, max));
    }
}
