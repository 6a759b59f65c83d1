// Stand-in for OpenIAB's org.onepf.oms.appstore.googleUtils.Purchase (no registry serves
// OpenIAB): one item of a store, bought or offered. Written for this project from its callers.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

    private final String appstoreName;
    private String itemType;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;

    public Purchase(String appstoreName) {
        this.appstoreName = appstoreName;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + appstoreName + "):" + itemType + ":" + sku + ", state " + purchaseState;
    }
}
