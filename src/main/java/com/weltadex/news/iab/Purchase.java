package com.weltadex.news.iab;

/**
 * An owned item, read with Gson from the purchase JSON the billing service signs.
 */
public class Purchase {
    private String orderId;
    private String productId;
    private long purchaseTime;
    private String purchaseToken;
    transient String itemType;
    transient String json;

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return purchaseToken;
    }

    public String getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + json;
    }
}
