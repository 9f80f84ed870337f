package com.weltadex.news.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Verified purchases and product details found by IabHelper.queryInventoryAsync, by SKU.
 */
public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
