package com.weltadex.news.ad;

import android.content.Context;

import com.weltadex.news.model.AdSettings;

/**
 * Only summary ads are served, and the banner and reader checks are always false.
 */
public class DfpAdAdapter extends AdAdapter {

    DfpAdAdapter(AdSettings adSettings) {
        super(adSettings);
    }

    @Override
    public boolean isBannerAdActive() {
        return false;
    }

    @Override
    public AdView createSummaryAdView(Context context, String category) {
        // The ad unit id is used as given, without the numeric parsing the Ralderio adapter
        // applies.
        DfpInterstitialAdView ad = new DfpInterstitialAdView(context, adSettings.getAdsummaryid());
        ad.setCategory(category);
        return ad;
    }

    @Override
    public boolean isReaderAdActive() {
        return false;
    }
}
