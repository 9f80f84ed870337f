package com.weltadex.news.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Draws a vote result through a Chart and grows it in startChartAnimation(). The Chart works in
 * screen coordinates, so the canvas is moved by this view's place on screen.
 */
public class ChartView extends View {

    private Chart chart;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChartType(int voteart) {
        // BarChart is the only chart type.
        if (chart == null)
            chart = new BarChart(getContext());
    }

    public void setPositiveAnswer(int result, String answer) {
        chart.setPositiveAnswer(result, answer);
        invalidate();
    }

    public void setNegativeAnswer(int result, String answer) {
        chart.setNegativeAnswer(result, answer);
        invalidate();
    }

    public void setMyAnswer(int myvote) {
        chart.setMyAnswer(myvote);
        invalidate();
    }

    public void setTotal(int total) {
        chart.setTotal(total);
        invalidate();
    }

    /**
     * Called by the animator through reflection.
     */
    public void setAnimationValue(float value) {
        chart.setAnimationValue(value);
        invalidate();
    }

    public void startChartAnimation() {
        if (chart != null)
            ObjectAnimator.ofFloat(this, "animationValue", 0, 1).setDuration(1000).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chart != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            canvas.translate(-location[0], -location[1]);
            chart.draw(canvas);
        }
    }
}
