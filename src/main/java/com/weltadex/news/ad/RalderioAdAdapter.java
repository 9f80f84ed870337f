/*
 * Builds banner and summary views for the Ralderio SDK from numeric ad space ids in the settings,
 * and forwards activity resume and pause to the SDK. Reader ads are disabled.
 */
package com.weltadex.news.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralderio.sdk.CvSDK;
import com.weltadex.news.model.AdSettings;

public class RalderioAdAdapter extends AdAdapter {

    private static final String LOG_TAG = RalderioAdAdapter.class.getSimpleName();

    protected RalderioAdAdapter(AdSettings adSettings) {
        super(adSettings);
    }

    @Override
    public AdView createBannerAd(Context context) {
        // Called before each view this adapter creates.
        CvSDK.regeneratePiKey(); // Important!

        RalderioAdView ad = new RalderioAdView(context);
        try {
            // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x10" and "16"
            // give the same space id, while "010" gives 8.
            int adspaceid = Integer.decode(adSettings.getAdbannerid());
            ad.init(adspaceid);
        } catch (NumberFormatException ex) {
            Log.d(LOG_TAG, "createBannerAd: " + ex.getLocalizedMessage());
            // A non-numeric id discards the view and returns null, so callers must be ready to get
            // no banner.
            ad = null;
        }
        return ad;
    }

    @Override
    public AdView createSummaryAdView(Context context, String category) {
        CvSDK.regeneratePiKey(); // Important!

        RalderioInterstitialAdView ad = null;
        try {
            // Parsed the same way as the banner id; on failure the view stays null.
            int adspaceid = Integer.decode(adSettings.getAdsummaryid());
            ad = new RalderioInterstitialAdView(context, adspaceid);
            ad.setCategory(category);
        } catch (NumberFormatException ex) {
            Log.d(LOG_TAG, "createBannerAd: " + ex.getLocalizedMessage());
        }
        return ad;
    }

    @Override
    public boolean isReaderAdActive() {
        return false;
    }

    @Override
    public AdView createReaderAdView(Context context, String category) {
        return null;
    }

    @Override
    public void onResume(Activity activity) {
        CvSDK.onResume(activity);
    }

    @Override
    public void onPause() {
        CvSDK.onPause();
    }
}
