/*
 * Base class for drawing poll results for positive and negative answers. The constructor derives
 * the drawing area and paddings from the display, and sets up the paints and answer strings. The
 * abstract setters let subclasses supply per-answer percentages and animation progress.
 * setMyAnswer and setTotal fill the header texts that draw places in the top band.
 */
package com.weltadex.news.view.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.weltadex.news.R;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

/*
 * Base for drawing poll results for positive and negative answers.
 */
public abstract class Chart {
    /**
     * Scale factor applied on top of display density for bigger screens: 1 by default, 1.5 for
     * large layouts, 2 for any size class above large.
     */
    private float screenSizeMult = 1f;

    protected int width;
    protected int height;
    /**
     * Y offset that vertically centres a chart of height height within the full screen height.
     */
    protected int top;

    protected Paint positivePaint;
    protected Paint negativePaint;
    protected TextPaint textPaint;

    protected String yes;
    protected String no;

    private String myAnswer;
    private int myAnswerPaddingTop = 5;
    private String total = "";
    private String myAnswerYes;
    private String myAnswerNo;
    private String participants;

    /**
     * Padding fields are given in dp here and converted to pixels exactly once in the constructor;
     * converting them again would scale them twice.
     */
    protected int paddingTop = 18;
    protected int paddingLeft = 16;
    protected int paddingBottom = 18;
    protected int paddingRight = 16;

    private DisplayMetrics metrics;

    public Chart(Context context) {
        metrics = UiUtils.getDisplayMetrics(context);
        if ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenSizeMult = 1.5f;
        } else if ((context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK)> Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            screenSizeMult = 2f;
        }

        width = metrics.widthPixels;
        height = UiUtils.getChartHeight(metrics);
        top = (metrics.heightPixels - height) / 2;

        // With density 2 and multiplier 1.5, the 18 dp top padding becomes (int)(1.5*2*18) = 54
        // px.
        paddingTop = dp2px(paddingTop);
        paddingLeft = dp2px(paddingLeft);
        paddingBottom = dp2px(paddingBottom);
        paddingRight = dp2px(paddingRight);

        myAnswerPaddingTop = dp2px(myAnswerPaddingTop);

        positivePaint = new Paint(0);
        positivePaint.setColor(0xc0c0c0c0);
        positivePaint.setStyle(Paint.Style.FILL);
        positivePaint.setAntiAlias(true);

        negativePaint = new Paint(0);
        negativePaint.setColor(0xc0c80a14);
        negativePaint.setStyle(Paint.Style.FILL);
        negativePaint.setAntiAlias(true);

        textPaint = new TextPaint(0);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(FontUtils.getNormal(context));
        // Base text size of 16 scaled units; draw temporarily shrinks it and restores this value
        // afterwards.
        textPaint.setTextSize(screenSizeMult * metrics.density * 16);
        textPaint.setAntiAlias(true);

        yes = context.getString(R.string.yes);
        no = context.getString(R.string.no);

        myAnswerYes = context.getResources().getString(R.string.yourAnswer, yes);
        myAnswerNo = context.getResources().getString(R.string.yourAnswer, no);
        // Formal tenants use the formal answer wording; if those resources are missing, the
        // exception is swallowed and the informal strings stay.
        if (new AppSettings(context).getTenant().isFormal()) {
            try {
                myAnswerYes = context.getString(R.string.yourAnswerFormal, yes);
                myAnswerNo = context.getString(R.string.yourAnswerFormal, no);
            }
            catch (Resources.NotFoundException e) {
            }
        }
        participants = context.getResources().getString(R.string.participants, no);
    }

    protected abstract void setNegativeAnswer(int percent, String text);
    protected abstract void setPositiveAnswer(int percent, String text);
    protected abstract void setAnimationValue(float value);

    /**
     * Expects setMyAnswer to have been called before drawing, since myAnswer is only assigned
     * there. The y value is the text baseline, so adding the text size keeps the glyphs inside the
     * band below top plus the small padding.
     */
    protected void draw(Canvas canvas) {
        float oldTextSize = textPaint.getTextSize();

        textPaint.setTextSize(screenSizeMult * metrics.density * 14);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(myAnswer, width - paddingRight, top + myAnswerPaddingTop + textPaint.getTextSize(), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(total, paddingLeft, top + myAnswerPaddingTop + textPaint.getTextSize(), textPaint);

        // Restores the 16-unit size so subclasses drawing after this call see the base size.
        textPaint.setTextSize(oldTextSize);
    }

    /**
     * Negative means no answer and shows nothing; 0 selects the "yes" text and any positive value
     * the "no" text.
     */
    protected void setMyAnswer(int myAnswer) {
        if (myAnswer < 0)
            this.myAnswer = "";
        else if (myAnswer == 0)
            this.myAnswer = myAnswerYes;
        else
            this.myAnswer = myAnswerNo;
    }

    protected void setTotal(int total) {
        // Total 1234 becomes "1234 " followed by the participants label.
        this.total = total + " " + participants;
    }

    /**
     * Converts dp to pixels including the screen-size multiplier, truncating toward zero: density
     * 3, multiplier 1 and 5 dp gives 15 px.
     */
    protected int dp2px(int value) {
        return (int) (screenSizeMult * metrics.density * value);
    }
}
