package com.beldedor.carnaticthaalamrobot.acquire.row;

/**
 * A level that can be bought, as a row of the list shows it.
 */
public class SkuRowData {
    private final String sku, title, price, description, skuType;

    public SkuRowData(String sku, String title, String price, String description, String skuType) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
        this.skuType = skuType;
    }

    public String getSku() {
        return sku;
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

    public String getSkuType() {
        return skuType;
    }
}
