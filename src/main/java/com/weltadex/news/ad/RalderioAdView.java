/*
 * Inline banner built on the SDK's PyAdView and exposed through the AdView contract. After init
 * sets the ad space, the refresh interval and the top-to-bottom animation, the SDK view handles
 * loading itself. The AdView methods here only store the category, position and listener, and
 * prefetch is not supported.
 */
package com.weltadex.news.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralderio.sdk.CvAnimationType;
import com.ralderio.sdk.PyAdView;

public class RalderioAdView extends PyAdView implements AdView {

    public static final String ADSERVERTYPE = "Ralderio";

    private AdView.ContentListener listener;
    /**
     * Null until setCategory is called; the setter turns null into an empty string.
     */
    private String category;
    private int position;

    public RalderioAdView(Context context) {
        super(context);
    }

    public RalderioAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inizialisiert die logische Werbung.
     *
     * @param adspaceid
     *            die AdSpace-Identifier.
     */
    protected void init(int adspaceid) {
        setAdSpaceId(adspaceid);
        // An interval of 30, while the interstitial wrapper passes -1 to turn refreshing off.
        setRefreshInterval(30);
        setAnimationType(CvAnimationType.TOP_BOTTOM);
    }

    @Override
    public String getAdservertype() {
        return ADSERVERTYPE;
    }

    @Override
    public void prefetch() {
            // Banners are not prefetched: any call throws, so callers must not prefetch this view.
            throw new UnsupportedOperationException("RalderioAdView.prefetch()");
    }

    @Override
    public void track() {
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
        // nothing to do
    }

    @Override
    public void onResume() {
        // nothing to do
    }

    @Override
    public void onPause() {
        // nothing to do
    }

}
