/*
 * Adapter for the json ad type: banner and reader ads are reported inactive and the reader factory
 * returns null, so only summary ads are built.
 */
package com.weltadex.news.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.weltadex.news.model.AdSettings;

public class JsonAdAdapter extends AdAdapter {

    public static final String TYPE = "json";

    JsonAdAdapter(AdSettings adSettings) {
        super(adSettings);
    }

    @Override
    public boolean isBannerAdActive() {
        return false;
    }

    @Override
    public AdView createSummaryAdView(Context context, String category) {
        // Each call returns a new JsonAdView that fills its parent, tagged with the settings' ad
        // server type and the given category.
        JsonAdView ad = new JsonAdView(context);
        ad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ad.setAdservertype(adSettings.getAdservertype());
        ad.setCategory(category);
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

}
