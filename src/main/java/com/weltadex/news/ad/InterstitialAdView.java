/*
 * Base layout for full-area ad views. It paints the tenant's ad background, stacks an
 * "advertisement" caption at the bottom, and stores the category, position and content listener
 * that subclasses use when reporting loads. Subclasses add the ad content and supply prefetch,
 * track and getAdservertype. isPopup and show default to an ad shown inside the layout, which
 * needs no explicit show call.
 */
package com.weltadex.news.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

public abstract class InterstitialAdView extends RelativeLayout implements AdView {

    /**
     * Set through setContentListener; it may be null.
     */
    protected AdView.ContentListener listener;
    /**
     * setCategory maps null to an empty string, so the value stays non-null through that setter.
     */
    protected String category = "";
    protected int backgroundColor;
    private int position;

    /**
     * Builds its own AppSettings from the context in order to read the tenant colors.
     */
    public InterstitialAdView(Context context) {
        this(context, new AppSettings(context));
    }

    public InterstitialAdView(Context context, AppSettings appSettings) {
        super(context);
        init(context, appSettings);
    }

    /**
     * Adds a centered image that fills the view and returns it, so callers can show, hide or fade
     * it; views added afterwards draw above it.
     */
    protected ImageView addPlaceholder(Context context) {
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setImageResource(R.drawable.ad_placeholder);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, rl);
        return imageView;
    }

    protected void init(Context context, AppSettings appSettings) {
        Tenant tenant = appSettings.getTenant();
        DisplayMetrics displayMetrics = UiUtils.getDisplayMetrics(context);

        backgroundColor = tenant.getAdBackgroundColor();

        TextView textView;
        RelativeLayout.LayoutParams lp;

        // shadow bottom "advertisement"
        textView = new TextView(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // All three captions share the bottom-left corner with small dp offsets. At density 2.0
        // this one sits 12 px from the left and 4 px up, the next at 10 px left and 0 up, and the
        // colored one at 10 px left and 2 px up, so the two black copies show around it as a
        // shadow.
        lp.setMargins((int) (6*displayMetrics.density), 0, 0, (int) (2*displayMetrics.density));
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(FontUtils.getNormal(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize));
        textView.setText(R.string.advertisement);
        addView(textView, lp);

        // shadow bottom "advertisement"
        textView = new TextView(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins((int) (5*displayMetrics.density), 0, 0, 0);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(FontUtils.getNormal(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize));
        textView.setText(R.string.advertisement);
        addView(textView, lp);

        // bottom "advertisement"
        textView = new TextView(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins((int) (5*displayMetrics.density), 0, 0, (int) (1*displayMetrics.density));
        // Added last, so it draws above both black copies; only this caption uses the tenant text
        // color.
        textView.setTextColor(tenant.getAdTextColor());
        textView.setTypeface(FontUtils.getNormal(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize));
        textView.setText(R.string.advertisement);
        addView(textView, lp);

        // The color was read from the tenant above and is kept in a protected field for
        // subclasses.
        setBackgroundColor(backgroundColor);
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category == null ? "" : category;
    }

    @Override
    public ContentListener getContentListener() {
        return listener;
    }

    @Override
    public void setContentListener(ContentListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isPopup() {
        return false;
    }

    @Override
    public void show() {
    }
}
