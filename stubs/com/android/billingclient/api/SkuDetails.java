// Stand-in for the Play Billing Library, which no registry serves: a store where nothing is paid.
// No store catalogue here: the sku is its own title, with no price or description.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return "";
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }
}
