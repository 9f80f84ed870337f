/*
 * Specializes the purchase flow for the premium content SKUs listed in AppSettings. On setup
 * success those SKUs are queried. showSkuSelectionDialog turns the inventory into a list of
 * product details and buys the one tapped. onSuccess stores a path describing the purchase and
 * asks for a reload. containsActivePurchase looks for a non-subscription purchase still inside the
 * period encoded in its SKU, consuming expired ones, and subclasses still supply showDialog.
 */
package com.weltadex.news.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.weltadex.news.R;
import com.weltadex.news.iab.IabResult;
import com.weltadex.news.iab.Inventory;
import com.weltadex.news.iab.Purchase;
import com.weltadex.news.iab.SkuDetails;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.view.adapter.SkuDetailsAdapter;
import com.weltadex.news.view.fragment.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In-App Purchase helper for premium content
 */
public abstract class PremiumContentProcess extends IabProcess {
    private static final String LOG_TAG = PremiumContentProcess.class.getSimpleName();

    private AppSettings appSettings;
    
    public PremiumContentProcess(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
        appSettings = new AppSettings(activity);
    }

    /**
     * Show product selection dialog for SKUs
     */
    protected void showSkuSelectionDialog(Inventory inv) {
        // Keeps the configured SKU order and drops SKUs the inventory has no details for; a null
        // inventory or SKU list gives an empty dialog.
        Log.d(LOG_TAG, "showDialog()");
        final List<SkuDetails> list = new ArrayList<SkuDetails>();
        List<String> skuList = appSettings.getInAppSkuList();
        if (inv != null && skuList != null) {
            for (String sku : skuList) {
                SkuDetails skuDetails = inv.getSkuDetails(sku);
                if (skuDetails != null) {
                    list.add(skuDetails);
                }
            }
        }
        final SkuDetailsAdapter adapter = new SkuDetailsAdapter(activity, list);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same list given to the adapter, so a tap buys the SKU shown at
                // that position.
                executeInAppBilling(list.get(which).getSku());
            }
        };
        Tenant tenant = appSettings.getTenant();
        SimpleDialogFragment.showPremiumContent(activity, tenant.getPremiumInapp(), adapter, buttonListener);
    }
    
    /**
     * Verify if any active purchase exists
     */
    protected boolean containsActivePurchase(Inventory inv) {
        // Returns true at the first unexpired purchase, after storing its path; expired ones are
        // consumed with no listener and the loop goes on. The SKU from getInAppConsume and
        // subscriptions are skipped.
        List<String> skuList = appSettings.getInAppSkuList();
        if (inv != null && skuList != null) {
            for (String sku : skuList) {
                Purchase purchase = inv.getPurchase(sku);
                if (purchase != null) {
                    if (!sku.equals(appSettings.getInAppConsume()) && !"subs".equals(purchase.getItemType())) {
                        // non subscription
                        Log.d(LOG_TAG, purchase.toString());
                        String inAppPurchase = getInAppPurchase(purchase);
                        // Example: a SKU ending in 6_month counts as expired once six calendar
                        // months have passed since its purchase time.
                        if (new Date().after(getExpirationDate(sku, purchase.getPurchaseTime()))) {
                            // consume expired purchase
                        	Analytics.getInstance().trackError("Consume expired purchase: " + inAppPurchase);
                            consume(inv.getPurchase(sku), null);
                            continue;
                        } else {
                            // report problem
                            Analytics.getInstance().trackError("Missing content for active purchase: " + inAppPurchase);
                            // Stores the path of the still-active purchase, as onSuccess does for
                            // a new one.
                            appSettings.setInAppPurchase(inAppPurchase);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(LOG_TAG, "Setup finished.");
        if (result.isSuccess()) {
            // Queries the configured SKUs; on failure the user sees code -1 and the helper is
            // released.
            queryInventoryAsync(appSettings.getInAppSkuList());
        } else {
        	Analytics.getInstance().trackError("Problem setting up in-app billing: " + result);
            // handle error
            SimpleDialogFragment.show(activity, null, activity.getString(R.string.inAppBillingError, "-1"));
            dispose();
        }
    }

    @Override
    protected void onSuccess(Purchase info) {
        // With purchase info, records its path and forces a reload; without it, shows code 0.
        // Either way the helper is released.
        if (info != null) {
            // track purchase
        	Analytics.getInstance().trackPurchase(info.getSku());
            appSettings.setInAppPurchase(getInAppPurchase(info));
            appSettings.setForceReload(true);
        } else {
        	Analytics.getInstance().trackError("Missing purchase info.");
            // purchase info missing
            SimpleDialogFragment.show(activity, null, activity.getString(R.string.inAppBillingError, "0"));
        }
        dispose();
    }
    
    private String getInAppPurchase(Purchase info) {
        // Builds the package name, then subscriptions or inapp by item type, the SKU, purchases,
        // the token and the purchase time, all joined with slashes.
        if ("subs".equals(info.getItemType())) {
            return activity.getPackageName() + "/subscriptions/" + info.getSku() + "/purchases/" + info.getToken() + "/" + info.getPurchaseTime();
        } else {
            return activity.getPackageName() + "/inapp/" + info.getSku() + "/purchases/" + info.getToken() + "/" + info.getPurchaseTime();
        }
    }
    
    /**
     * Return expiration date of a purchase e.g. 'weltadex.6_month' for range of 6 months
     */
    @SuppressLint("DefaultLocale")
    Date getExpirationDate(String sku, long purchaseDate) {
        // The text after the first dot is the range, and a number before an underscore multiplies
        // the unit. Example: weltadex.6_month becomes 6_month, then value 6 and unit month, so six
        // months are added.
        Locale locale = Locale.getDefault();
        String range = sku.toLowerCase(locale);
        int idx = range.indexOf(".");
        // With no dot, or a dot as the last character, the whole lowercased SKU is parsed.
        if (idx >= 0 && idx + 1 < range.length()) {
            range = range.substring(idx + 1);
        }
        int range_value = 1;
        idx = range.indexOf('_');
        if (idx >= 0) {
            try {
                // A non-numeric prefix such as x_week keeps the value 1.
                range_value = Integer.valueOf(range.substring(0, idx));
            } catch (NumberFormatException e) {
                // ignore
            }
            range = range.substring(idx + 1);
        }
        Calendar expiration = Calendar.getInstance(locale);
        expiration.setTime(new Date(purchaseDate));
        // Any unit other than day, week, month, quarter or year adds nothing, so the expiration
        // equals the purchase time. Example: pack.2_quarter adds six months.
        if ("day".equalsIgnoreCase(range)) {
            expiration.add(Calendar.DATE, range_value);
        } else if ("week".equals(range)) {
            expiration.add(Calendar.DATE, 7 * range_value);
        } else if ("month".equals(range)) {
            expiration.add(Calendar.MONTH, range_value);
        } else if ("quarter".equals(range)) {
            expiration.add(Calendar.MONTH, 3 * range_value);
        } else if ("year".equals(range)) {
            expiration.add(Calendar.YEAR, range_value);
        }
        return expiration.getTime();
    }

}
