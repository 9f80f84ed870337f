package com.weltadex.news.iab;

/**
 * Product details as the billing service lists them (JSON read with Gson).
 */
public class SkuDetails {
    private String productId;
    private String title;
    private String price;
    private String description;

    public String getSku() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
