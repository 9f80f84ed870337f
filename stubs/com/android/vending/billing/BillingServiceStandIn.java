// Stand-in for Play's billing service (not on this machine). It answers unpaid: billing supported, SKU details
// for the asked SKUs, nothing owned, and a buy ends "user cancelled". Only test code sets paid: a buy then
// succeeds and the SKU is owned, with an empty signature (the app's key check refuses it).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    /** Set by test code only. */
    public static boolean paid;
    /** Owned in-app purchases: token to purchase JSON. */
    public static final Map<String, String> owned = new LinkedHashMap<String, String>();

    /** Makes the SKU owned and returns its purchase JSON. */
    public static String buy(String packageName, String sku) {
        long time = System.currentTimeMillis();
        String token = "token." + sku + "." + time;
        String json = "{\"orderId\":\"order." + time + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + time + ",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"" + token + "\"}";
        owned.put(token, json);
        return json;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"0,99 EUR\",\"title\":\"" + sku
                        + "\",\"description\":\"" + sku + "\"}");
            }
            Bundle b = response(0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!paid) {
                return response(1); // user cancelled
            }
            Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", buy(packageName, sku)).putExtra("INAPP_DATA_SIGNATURE", "");
            Bundle b = response(0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, result,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if ("inapp".equals(type)) {
                for (String json : owned.values()) {
                    data.add(json);
                    signatures.add("");
                }
            }
            Bundle b = response(0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
        }
    };

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
