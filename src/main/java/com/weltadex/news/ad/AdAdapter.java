/*
 * Chooses ad adapters from AdSettings and supplies the fallback behavior every adapter inherits.
 * The static create method maps the adtype to a concrete adapter, and wraps it in a
 * MixingAdAdapter when extra settings are listed. getAdservertype uses the same adtype mapping to
 * report a server name. The base adapter builds no views: its create methods return null, its
 * lifecycle hooks do nothing, and its three active checks read the per-placement counters from the
 * settings.
 */
package com.weltadex.news.ad;

import android.app.Activity;
import android.content.Context;

import com.weltadex.news.model.AdSettings;

import java.util.List;

public class AdAdapter { // base class for NON-working ad adapter

    /**
     * Null settings give a bare base adapter with no mixing, and an unrecognized adtype also falls
     * back to the base adapter. Matching ignores case, so "DFP" selects DfpAdAdapter.
     */
    public static AdAdapter create(AdSettings adSettings) { // create the right adapter ...
        AdAdapter ad;
        if (adSettings == null) {
            ad = new AdAdapter(adSettings);
        } else {
            if (JsonAdAdapter.TYPE.equalsIgnoreCase(adSettings.getAdtype())) {
                ad = new JsonAdAdapter(adSettings);
            } else if ("ralderio".equalsIgnoreCase(adSettings.getAdtype())) {
                ad = new RalderioAdAdapter(adSettings);
            } else if ("dfp".equalsIgnoreCase(adSettings.getAdtype())) {
                ad = new DfpAdAdapter(adSettings);
            } else {
                ad = new AdAdapter(adSettings);
            }

            // check for mixing
            List<AdSettings> more = adSettings.getMore();
            // An empty list counts as no list; a non-empty one wraps the adapter already chosen,
            // whatever its type.
            if (more != null && more.size() > 0) {
                ad = new MixingAdAdapter(ad, adSettings.getMore());
            }
        }

        return ad;
    }

    public static String getAdservertype(AdSettings adSettings) {
        if (adSettings == null) {
            return "Null";

        } else if (JsonAdAdapter.TYPE.equalsIgnoreCase(adSettings.getAdtype())) {
            // For json the server name comes from the settings themselves; the other known types
            // report their view class constant.
            return adSettings.getAdservertype();

        } else if ("ralderio".equalsIgnoreCase(adSettings.getAdtype())) {
            return RalderioAdView.ADSERVERTYPE;

        } else if ("dfp".equalsIgnoreCase(adSettings.getAdtype())) {
            return DfpInterstitialAdView.ADSERVERTYPE;

        } else {
            return "Unknown";
        }
    }

    protected AdSettings adSettings;
    private String type = "unknown";

    AdAdapter(AdSettings adSettings) {
        this.adSettings = adSettings;

        // A null adtype keeps the default "unknown", so the checks below fail on type only for an
        // explicit empty adtype.
        if (adSettings != null && adSettings.getAdtype() != null) {
            type = adSettings.getAdtype();
        }
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public String getType() {
        return type;
    }

    public boolean isBannerAdActive() {
        // For example, an adbanner of 0 or an adtype of "" both give false.
        return adSettings != null && type.length() != 0 && adSettings.getAdbanner() > 0;
    }

    public AdView createBannerAd(Context context) {
        return null;
    }

    public boolean isSummaryAdActive() {
        return adSettings != null && type.length() != 0 && adSettings.getAdsummary() > 0;
    }

    public AdView createSummaryAdView(Context context, String category) {
        return null;
    }

    public boolean isReaderAdActive() {
        return adSettings != null && type.length() != 0 && adSettings.getAdreader() > 0;
    }

    public AdView createReaderAdView(Context context, String category) {
        return null;
    }

    public void onResume(Activity activity) {
    }

    public void onPause() {
    }
}
