// Stand-in for OpenIAB's org.onepf.oms.appstore.googleUtils.SkuDetails (no registry serves
// OpenIAB): what a store tells of an item it sells. Written for this project from its callers.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {

    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    public SkuDetails(String sku, String title, String price, String description) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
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
}
