/*
 * Drives an in-app purchase. start builds a billing helper and begins its setup, and subclasses
 * answer setup by querying the inventory. A successful query goes to showDialog, and a chosen SKU
 * goes through executeInAppBilling to onIabPurchaseFinished and then onSuccess. The helper is the
 * shared state; the failure paths here dispose it, after which start can build a new one. When
 * billing is switched off in resources, showDialog receives null instead of an inventory.
 */
package com.weltadex.news.view;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.weltadex.news.R;
import com.weltadex.news.iab.IabHelper;
import com.weltadex.news.iab.IabResult;
import com.weltadex.news.iab.Inventory;
import com.weltadex.news.iab.Purchase;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.view.fragment.SimpleDialogFragment;

import java.util.List;

/**
 * In-App Purchase helper
 */
public abstract class IabProcess implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    private static final String LOG_TAG = IabProcess.class.getSimpleName();

    /**
     * Activity used for UI operations
     */
    FragmentActivity activity;
    /**
     * Billing helper
     */
    private IabHelper inAppBillingHelper;
    
    public IabProcess(FragmentActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Start in-app purchase process. First inventory is queried.
     * Then onQueryInventoryFinished() is called to show purchase dialog
     */
    public void start() {
        // parseBoolean yields true only for the text true in any case, so any other resource value
        // counts as billing off.
        if (!Boolean.parseBoolean(activity.getString(R.string.inAppBilling))) {
            // billing not supported
            showDialog(null);
        } else {
            // An existing helper means setup has already begun, so a repeated start does nothing
            // until dispose clears it.
            if (inAppBillingHelper == null) {
                // The key handed to the helper is the four string resources joined in this order.
                inAppBillingHelper = new IabHelper(activity, activity.getString(R.string.prefix)
                + activity.getString(R.string.pub_key1) + activity.getString(R.string.pub_key2) + activity.getString(R.string.pub_key3));
                inAppBillingHelper.enableDebugLogging(true);
    
                Log.d(LOG_TAG, "Starting setup.");
                inAppBillingHelper.startSetup(this);
            }
        }
    }
    
    /**
     * Query inventory to get product details e.g. price for SKUs
     */
    protected void queryInventoryAsync(List<String> moreSkus) {
      Log.d(LOG_TAG, "moreSkus=" + moreSkus);
      // Needs the helper built by start; true is passed along with the extra SKUs, which may be
      // null.
      inAppBillingHelper.queryInventoryAsync(true, moreSkus, this);
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Log.d(LOG_TAG, "Query inventory finished.");
        if (result.isSuccess()) {
            showDialog(inv);
        } else {
            // On failure the user sees the response code and the helper is released.
            Analytics.getInstance().trackError("Problem quering inventory: " + result);
            SimpleDialogFragment.show(activity, null,
                    activity.getString(R.string.inAppBillingError, String.valueOf(result.getResponse())));
            dispose();
        }
    }

    /**
     * call from your activity to show purchase dialog
     */
    protected abstract void showDialog(Inventory inv);

    /**
     * call from your activity to start in-app purchase 
     */
    protected void executeInAppBilling(String sku) {
        int requestCode = 1565;
        // Requires the helper built by start; the request code is fixed.
        inAppBillingHelper.launchPurchaseFlow(activity, sku, requestCode, this, "");
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + info);
        if (result.isSuccess() || result.getResponse() == 7) {
            // success or item already owned
            onSuccess(info);
        } else {
            // handle error
            Analytics.getInstance().trackError("Problem executing in-app billing: " + result + info);
            // A failure with response -1005 is still tracked and disposed but shows no dialog;
            // other failures show the order id when purchase info exists, else the response code.
            if (result.getResponse() != -1005) {
                SimpleDialogFragment.show(activity, null,
                        activity.getString(R.string.inAppBillingError, info == null ? String.valueOf(result.getResponse()) : info.getOrderId()));
            }
            dispose();
        }
    }
    
    /**
     * success handler called from onIabPurchaseFinished()
     */
    protected abstract void onSuccess(Purchase info);

    /**
     * consume previous purchase to enable further purchases
     */
    protected void consume(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        inAppBillingHelper.consumeAsync(purchase, listener);
    }
    
    /**
     * dispose InAppBilling
     */
    public void dispose() {
        // clear helper
        if (inAppBillingHelper != null) {
            // Nulling the field makes a second dispose do nothing and lets start build a new
            // helper.
            inAppBillingHelper.dispose();
            inAppBillingHelper = null;
        }
    }

    /**
     * Call from your activity to handle activity results
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "handleActivityResult(" + requestCode + "," + resultCode + ")");
        // With no helper, because billing is off or it was already disposed, the result is treated
        // as a success with no purchase info.
        if (inAppBillingHelper != null) {
            inAppBillingHelper.handleActivityResult( requestCode, resultCode, data);
        } else {
            onSuccess(null);
        }
    }

}
