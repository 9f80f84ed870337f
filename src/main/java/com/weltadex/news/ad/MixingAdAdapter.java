/*
 * Combines several ad adapters into one that serves summary ads from each in turn. The constructor
 * puts the given adapter first, then builds one adapter per extra AdSettings entry. Their adpref
 * values decide between a weighted mapping array and a list sorted by adpref. MixingSummaryAdView
 * later picks from that array or list. Lifecycle calls are passed on to every adapter in the list.
 */
package com.weltadex.news.ad;

import android.app.Activity;
import android.content.Context;

import com.weltadex.news.model.AdSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MixingAdAdapter extends AdAdapter {
    private List<AdAdapter> adAdapterList = new ArrayList<AdAdapter>();

    int[] mappingArray;

    /**
     * When the largest adpref is between 10 and 100, adprefs act as weights for a mapping array.
     * Otherwise the list is sorted ascending by adpref, mappingArray stays null and views take
     * adapters in that order.
     */
    MixingAdAdapter(AdAdapter adAdapter, List<AdSettings> list) {
        super(adAdapter.adSettings);
        int maxAdpref = adAdapter.adSettings.getAdpref();
        int sumAdpref = adAdapter.adSettings.getAdpref();


        adAdapterList.add(adAdapter);

        for (AdSettings adSettings : list) {
            adAdapterList.add(create(adSettings));

            int adpref = adSettings.getAdpref();
            if (adpref > maxAdpref)
                maxAdpref = adpref;
            sumAdpref += adpref;
        }

        // do we have to sent mappingArray?
        if (10 <= maxAdpref && maxAdpref <= 100) {
            // yes
            mappingArray = createMappingArray(adAdapterList, sumAdpref);
        }
        else
            sortAdAdapterList();
    }

    private int[] createMappingArray(List<AdAdapter> adAdapterList, int sumAdpref) {
        // Each adapter gets adpref/10 slots holding its list index. Example: adprefs 50, 30, 20
        // give length 10 and slots 0,0,0,0,0,1,1,2,2. Since the largest adpref is at least 10,
        // length is at least 1. Unfilled slots, as with adprefs 25 and 25 (length 5, four filled),
        // stay 0 and point at the first adapter.
        int length = sumAdpref/10;
        int a[] = new int[length];
        int a_i=0;
        for (int i=0; i < adAdapterList.size(); i++) {
            int count = adAdapterList.get(i).getAdSettings().getAdpref()/10;
            for (int j=0; j < count && a_i < length; j++, a_i++)
                a[a_i] = i;
        }
        return a;
    }

    private void sortAdAdapterList() {
        Collections.sort(adAdapterList, new Comparator<AdAdapter>() {
            @Override
            public int compare(AdAdapter lhs, AdAdapter rhs) {
                return lhs.getAdSettings().getAdpref() - rhs.getAdSettings().getAdpref();
            }
        });
    }

    @Override
    public AdView createBannerAd(Context context) {
        // Returns null for banner and reader ads; only summary views are mixed.
        return null;
    }

    @Override
    public AdView createSummaryAdView(Context context, String category) {
        return new MixingSummaryAdView(context, category, adAdapterList, mappingArray);
    }

    @Override
    public AdView createReaderAdView(Context context, String category) {
        return null;
    }

    @Override
    public void onResume(Activity activity) {
        for (AdAdapter aa : adAdapterList)
            aa.onResume(activity);
    }

    @Override
    public void onPause() {
        for (AdAdapter aa : adAdapterList)
            aa.onPause();
    }
}
