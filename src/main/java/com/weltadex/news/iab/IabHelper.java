/*
 * Binds to Play's billing service and wraps its version-3 calls. startSetup connects and checks
 * support. queryInventoryAsync and consumeAsync make remote calls in an AsyncTask and report in
 * onPostExecute. launchPurchaseFlow opens the buy screen, and its result comes back through
 * handleActivityResult. The calls share the bound service, the connection, the subscription flag
 * found at setup, and the pending purchase listener with its request code, so setup must finish
 * before the others. Each purchase string goes through verified against its signature before Gson
 * turns it into a Purchase.
 */
package com.weltadex.news.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Play's in-app billing service (API 3). Listeners are called on the main thread.
 * A purchase counts only if its signature verifies with the app's public key.
 */
public class IabHelper {
    private static final String LOG_TAG = IabHelper.class.getSimpleName();

    public static final int OK = 0;
    /**
     * Code 3 comes from the service itself. The negative codes below are set only inside this
     * class.
     */
    static final int BILLING_UNAVAILABLE = 3;
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int MISSING_TOKEN = -1007;
    static final int INVALID_CONSUMPTION = -1010;
    /**
     * The item type strings the service expects for one-time products and for subscriptions.
     */
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String publicKey;
    private final Gson gson = new Gson();
    private boolean debug;
    /**
     * Set from the service's answer during setup. queryInventoryAsync reads it to decide whether
     * to also fetch subscription purchases and details.
     */
    private boolean subscriptions;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Kept from launchPurchaseFlow until handleActivityResult so the activity result can be
     * matched to the pending purchase. A null purchaseListener means no purchase is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding both go through the application context, so startSetup and dispose
        // use the same context whatever was passed in.
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is stored before binding so the callback can compare itself with the
        // field.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After dispose or a second startSetup the field points elsewhere. A late callback
                // from an older binding then neither sets service nor calls its listener.
                if (connection != this) {
                    return; // disposed meanwhile
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable");
                } else {
                    try {
                        String pkg = context.getPackageName();
                        // Only in-app support decides the setup result. Subscription support just
                        // sets the flag, so a device without subscriptions still sets up with OK.
                        int response = service.isBillingSupported(3, pkg, INAPP);
                        subscriptions = service.isBillingSupported(3, pkg, SUBS) == OK;
                        result = new IabResult(response, response == OK ? "Setup successful" : "Billing v3 not supported");
                    } catch (RemoteException e) {
                        result = new IabResult(REMOTE_EXCEPTION, "Remote exception during setup");
                    }
                }
                if (debug) Log.d(LOG_TAG, "setup: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, no connection callback follows. The listener is told
        // here, and connection is cleared so dispose will not unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Reads service once on the calling thread. The background task uses this copy even if
        // dispose clears the field while it runs.
        final IInAppBillingService s = service;
        final Inventory inv = new Inventory();
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                int response;
                // Each step runs only while the result is still OK: in-app purchases, in-app
                // details, then subscription purchases and details if setup found them supported.
                // For example, a VERIFICATION_FAILED from the in-app purchases skips the other
                // three steps, though the verified purchases are already in inv.
                try {
                    response = queryPurchases(s, inv, INAPP);
                    if (response == OK && querySkuDetails) response = querySkuDetails(s, inv, INAPP, moreSkus);
                    if (response == OK && subscriptions) response = queryPurchases(s, inv, SUBS);
                    if (response == OK && subscriptions && querySkuDetails) response = querySkuDetails(s, inv, SUBS, null);
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                } catch (JsonParseException e) {
                    response = BAD_RESPONSE;
                }
                return new IabResult(response, response == OK ? "Inventory refreshed" : "Error refreshing inventory");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                if (debug) Log.d(LOG_TAG, "inventory: " + result);
                // connection is null after dispose or a failed bind, so such a query ends without
                // calling the listener.
                if (connection != null) listener.onQueryInventoryFinished(result, inv);
            }
        }.execute();
    }

    /**
     * Pages through getPurchases with the continuation token and adds each verified purchase to
     * inv by SKU, so a later purchase of the same SKU replaces an earlier one. A purchase that
     * fails verification is skipped but makes the result VERIFICATION_FAILED. An error code or a
     * missing list returns at once.
     */
    private int queryPurchases(IInAppBillingService s, Inventory inv, String type) throws RemoteException {
        int response = OK;
        String continuation = null;
        do {
            Bundle b = s.getPurchases(3, context.getPackageName(), type, continuation);
            int code = responseCode(b);
            if (code != OK) return code;
            ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) return BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                Purchase p = verified(type, data.get(i), signatures.get(i));
                if (p == null) {
                    response = VERIFICATION_FAILED;
                } else {
                    inv.purchaseMap.put(p.getSku(), p);
                }
            }
            // A missing or empty token ends the loop.
            continuation = b.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuation));
        return response;
    }

    /**
     * Asks for details of this type's owned SKUs plus moreSkus, without duplicates. For example,
     * owned [a] with moreSkus [a, b] sends [a, b]. An empty list returns OK with no remote call.
     */
    private int querySkuDetails(IInAppBillingService s, Inventory inv, String type, List<String> moreSkus) throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>();
        // The type check matters on the subscription pass, when purchaseMap already holds in-app
        // purchases too.
        for (Purchase p : inv.purchaseMap.values()) {
            if (type.equals(p.itemType)) skus.add(p.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        if (skus.isEmpty()) return OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle b = s.getSkuDetails(3, context.getPackageName(), type, query);
        int code = responseCode(b);
        if (code != OK) return code;
        ArrayList<String> details = b.getStringArrayList("DETAILS_LIST");
        if (details == null) return BAD_RESPONSE;
        for (String json : details) {
            SkuDetails d = gson.fromJson(json, SkuDetails.class);
            inv.skuMap.put(d.getSku(), d);
        }
        return OK;
    }

    /**
     * Asks the service for a buy intent for an in-app item and starts it for a result. On success
     * the listener is kept for handleActivityResult. On any failure it is called at once with a
     * null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            Bundle b = service.getBuyIntent(3, context.getPackageName(), sku, INAPP, extraData);
            int code = responseCode(b);
            if (code == OK) {
                PendingIntent buyIntent = b.getParcelable("BUY_INTENT");
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(code, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(SEND_INTENT_FAILED, "Failed to send intent");
        } catch (RemoteException e) {
            result = new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Clears the stored listener so no later activity result is routed to it.
        purchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false when no purchase is pending or the request code doesn't match, leaving the
     * result to the caller. Otherwise it clears the pending listener first, so a repeated result
     * is ignored.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != purchaseRequestCode || listener == null) return false;
        purchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // The checks run in this order. A cancel is reported even without data, and the response
        // code is read only from an OK result that has data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "User cancelled");
        } else if (data == null) {
            result = new IabResult(BAD_RESPONSE, "Null data in purchase result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        } else if (responseCode(data.getExtras()) != OK) {
            result = new IabResult(responseCode(data.getExtras()), "Problem purchasing item");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            // The data is verified as in-app, the only type launchPurchaseFlow buys. Missing
            // purchase JSON gives VERIFICATION_FAILED, just like a bad signature.
            purchase = json == null ? null : verified(INAPP, json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            result = purchase != null ? new IabResult(OK, "Success") : new IabResult(VERIFICATION_FAILED, "Purchase not verified");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The type and token checks run inside the task, so even their failures reach the listener
     * only through onPostExecute. The service's code passes through unchanged, and a null listener
     * is allowed.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService s = service;
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                if (!INAPP.equals(purchase.getItemType())) return new IabResult(INVALID_CONSUMPTION, "Only in-app items can be consumed");
                if (TextUtils.isEmpty(purchase.getToken())) return new IabResult(MISSING_TOKEN, "Purchase has no token");
                try {
                    int code = s.consumePurchase(3, context.getPackageName(), purchase.getToken());
                    return new IabResult(code, (code == OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    return new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming");
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                if (listener != null) listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    /**
     * Unbinds only if a binding was made. Clearing connection makes late setup callbacks and
     * finishing inventory queries drop their results. Consume tasks still report, because their
     * onPostExecute does not check connection.
     */
    public void dispose() {
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Accepts any Number under RESPONSE_CODE and treats a null bundle or a missing key as OK.
     */
    private static int responseCode(Bundle b) {
        Object code = b == null ? null : b.get("RESPONSE_CODE");
        return code == null ? OK : ((Number) code).intValue();
    }

    /**
     * Returns the purchase if its signature verifies with the public key, else null.
     */
    private Purchase verified(String type, String json, String signature) {
        // Builds the RSA key from the Base64 X.509 string on every call. The SHA1withRSA check
        // runs over the UTF-8 bytes of the exact JSON text.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(json.getBytes("UTF-8"));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.w(LOG_TAG, "signature does not match: " + json);
                return null;
            }
        } catch (Exception e) {
            // a key or signature that can't be read fails the check
            Log.w(LOG_TAG, "signature check failed: " + e);
            return null;
        }
        // Gson parses only text that passed the check. itemType and json are transient, so they
        // are filled here from the caller's type and the raw string.
        Purchase p = gson.fromJson(json, Purchase.class);
        p.itemType = type;
        p.json = json;
        return p;
    }
}
