/*
 * Sells a single premium upgrade, simply.unlimited, and falls back to recommending the app when
 * billing is unavailable. On setup success the inventory is queried. showDialog then treats an
 * upgrade already owned as success; otherwise it offers buy, recommend or close. With no inventory
 * it offers only sharing. onSuccess releases the helper and, once per instance, marks the app
 * premium and runs SetPremiumTask.
 */
package com.weltadex.news.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.weltadex.news.R;
import com.weltadex.news.iab.IabResult;
import com.weltadex.news.iab.Inventory;
import com.weltadex.news.iab.Purchase;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.SetPremiumTask;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.fragment.SimpleDialogFragment;

/**
 * In-App Purchase helper for premium platform
 */
public abstract class SetPremiumProcess extends IabProcess {
    private static final String LOG_TAG = SetPremiumProcess.class.getSimpleName();

    /**
     * Ensure SetPremiumTask() is started only once
     */
    private boolean isPremiumSet = false;

    /**
     * App settings
     */
    private final AppSettings appSettings;

    /**
     * Tenant
     */
    private final Tenant tenant;

    /**
     * Purchase dialog title
     */
    private final int messageTitleId;
    
    /**
     * Constructor
     */
    public SetPremiumProcess(FragmentActivity activity, int messageTitleId) {
        super(activity);
        this.activity = activity;
        this.messageTitleId = messageTitleId;
        appSettings = new AppSettings(activity);
        tenant = appSettings.getTenant();
    }
    
    @Override
    protected void showDialog(Inventory inv) {
        Log.d(LOG_TAG, "showDialog()");
        // A null inventory comes from billing being off in resources or from a failed setup.
        if (inv != null) {
            Purchase purchase = inv.getPurchase("simply.unlimited");
            if (purchase != null) {
                // premium content available - just call back
                onSuccess(null);
                dispose();
            } else {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Buttons are told apart by view id: positive buys, neutral releases
                        // billing and shares, and anything else only releases billing.
                        if (id == R.id.positiveButton) {
                            executeInAppBilling("simply.unlimited");
                        } else if (id == R.id.neutralButton) {
                            dispose();
                            startSharing();
                        } else {
                            // no action
                            dispose();
                            Log.w(LOG_TAG, "Unknown button clicked: " + id);
                        }
                    }
                };
                SimpleDialogFragment.showPremium(activity, messageTitleId, R.string.premium_description, R.string.buy, R.string.recommend, buttonListener);
            }
        } else {
            // billing not supported
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == R.id.positiveButton) {
                        startSharing();
                    }
                }
            };
            String textMessage = SimpleDialogFragment.getString(activity, R.string.premium_description_recommend);
            // Formal tenants get the formal text when that resource exists; otherwise they keep
            // the ordinary one.
            if (tenant.isFormal()) {
                try {
                    textMessage = SimpleDialogFragment.getString(activity, R.string.premium_description_recommendFormal);
                } catch (Resources.NotFoundException e) {
                    // keep ordinary message
                }
            }
            // The title and text are wrapped in centered HTML with a blank line between them.
            String message = "<center>" + SimpleDialogFragment.getString(activity, messageTitleId) + "<br/><br/>" + textMessage + "</center>";
            // Only yes and no buttons are shown; yes starts sharing and no does nothing.
            SimpleDialogFragment.showCustom(activity, String.valueOf(R.drawable.dialog_recommend), message, buttonListener,
                    activity.getString(R.string.yes), null, activity.getString(R.string.no));
        }
    }
    
    private void startSharing() {
        // track event and start sharing intent
        Analytics.getInstance().trackSharing("Undefined", "OK", Analytics.SHARETYPE.PREMIUM);
        UiUtils.startAppShareClient(activity, appSettings, tenant);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(LOG_TAG, "Setup finished.");
        if (result.isSuccess()) {
            // Passes no extra SKUs for the query.
            queryInventoryAsync(null);
        } else {
            // billing not available: offer sharing instead
            Analytics.getInstance().trackError("Problem setting up in-app billing: " + result);
            // A setup failure falls back to the sharing dialog and releases the helper.
            showDialog(null);
            dispose();
        }
    }

    @Override
    protected void onSuccess(Purchase info) {
        dispose();
        // set to premium server
        if (!isPremiumSet) {
            isPremiumSet = true;
            new AppSettings(activity).setPremium(3);
            SetPremiumTask task = new SetPremiumTask(activity, null) {
                @Override
                protected void onSuccess() {
                }
            };
            // The cast passes a null argument array to the varargs execute.
            task.execute((String[]) null);
        }
    }

}
