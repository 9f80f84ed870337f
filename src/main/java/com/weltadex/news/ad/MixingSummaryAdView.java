/*
 * Mixed ad view whose children are the summary ad views of each chosen adapter, for the given
 * category.
 */
package com.weltadex.news.ad;

import android.content.Context;

import java.util.List;

public class MixingSummaryAdView extends MixingAdView {
    public MixingSummaryAdView(Context context, String category, List<AdAdapter> adAdapterList, int mappingArray[]) {
        super(context, category, adAdapterList, mappingArray);
    }

    @Override
    protected AdView createAdView(Context context, String category, AdAdapter adAdapter) {
        return adAdapter.createSummaryAdView(context, category);
    }

}
