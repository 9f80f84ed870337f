/*
 * Keeps the yes and no percentages and texts that ChartView hands in, and draws them as two
 * stacked bars below what Chart.draw paints. The bars start two text heights under the top padding
 * and split the remaining height equally, leaving one padding gap between them. The animation
 * value scales both the bar length and the printed percentage, so an animator running from 0 to 1
 * grows the bars and their numbers together.
 */
package com.weltadex.news.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Two horizontal bars under the labels of Chart: yes above, no below, each as long as its share
 * times the animation value, labelled with its answer and percentage.
 */
public class BarChart extends Chart {

    private int positivePercent;
    private int negativePercent;
    private String positiveText;
    private String negativeText;
    private float animationValue;

    public BarChart(Context context) {
        super(context);
    }

    @Override
    protected void setPositiveAnswer(int percent, String text) {
        positivePercent = percent;
        positiveText = text;
    }

    @Override
    protected void setNegativeAnswer(int percent, String text) {
        negativePercent = percent;
        negativeText = text;
    }

    @Override
    protected void setAnimationValue(float value) {
        animationValue = value;
    }

    @Override
    protected void draw(Canvas canvas) {
        super.draw(canvas);
        float barsTop = top + paddingTop + 2 * textPaint.getTextSize();
        // Example: top 0, height 200, all paddings 10, text size 20 gives barsTop 50 and barHeight
        // (200 - 10 - 50 - 10) / 2 = 65, so the second bar starts at 50 + 65 + 10 = 125.
        float barHeight = (top + height - paddingBottom - barsTop - paddingTop) / 2;
        drawBar(canvas, barsTop, barHeight, positivePercent, positiveText, positivePaint);
        drawBar(canvas, barsTop + barHeight + paddingTop, barHeight, negativePercent, negativeText, negativePaint);
    }

    private void drawBar(Canvas canvas, float y, float barHeight, int percent, String text, Paint paint) {
        float value = percent * animationValue;
        // The length is the share of the inner width: with width 300, side paddings 10 and value
        // 50, the bar runs from 10 to 10 + 280 * 50 / 100 = 150.
        canvas.drawRect(paddingLeft, y, paddingLeft + (width - paddingLeft - paddingRight) * value / 100, y + barHeight, paint);
        // The baseline sits half a text height below the bar's middle, so the text looks centred;
        // at animation 0.5 a 60% answer prints 30%.
        canvas.drawText(text + " " + Math.round(value) + "%", 2 * paddingLeft, y + (barHeight + textPaint.getTextSize()) / 2, textPaint);
    }
}
