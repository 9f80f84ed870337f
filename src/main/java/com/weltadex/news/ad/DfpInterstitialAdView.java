/*
 * Wraps a Google Mobile Ads publisher interstitial behind the AdView contract. The ad-unit
 * constructors create the interstitial and attach a listener that turns load success or failure
 * into onPrefetchResponse calls. prefetch starts the load, show displays the ad once it has
 * loaded, and a view is tracked to Analytics only when the user closes the ad.
 */
package com.weltadex.news.ad;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;

public class DfpInterstitialAdView extends InterstitialAdView implements AdView {

    public static final String ADSERVERTYPE = "DFP";

    private PublisherInterstitialAd interstitialAd;

    /**
     * Leaves interstitialAd unset; only the constructors that take an ad unit id create it, and
     * prefetch and show rely on it.
     */
    public DfpInterstitialAdView(Context context) {
        super(context);
    }

    public DfpInterstitialAdView(Context context, String adSpaceId) {
        this(context, new AppSettings(context), adSpaceId);
    }

    public DfpInterstitialAdView(Context context, AppSettings appSettings, String adSpaceId) {
        super(context);
        init(context, appSettings, adSpaceId);
    }

    protected void init(Context context, AppSettings appSettings, String adSpaceId) {
        interstitialAd = new PublisherInterstitialAd(context);
        interstitialAd.setAdUnitId(adSpaceId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener!= null) {
                    listener.onPrefetchResponse(DfpInterstitialAdView.this, false, "");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null) {
                    // The numeric error code becomes the message, so code 3 is reported as "3".
                    listener.onPrefetchResponse(DfpInterstitialAdView.this, true, String.valueOf(errorCode));
                }
            }

            @Override
            public void onAdClosed() {
                // the view is tracked once the interstitial is closed
                Analytics.getInstance().trackView(Analytics.VIEWTYPE.SUMMARY, getContext());
            }
        });
    }

    @Override
    public void prefetch() {
        interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * Tracking happens in onAdClosed instead.
     */
    @Override
    public void track() {
    }

    @Override
    public boolean isPopup() {
        return true;
    }

    @Override
    public void show() {
        // Calling show before a successful load does nothing, and nothing is queued for later.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public String getAdservertype() {
        return ADSERVERTYPE;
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
