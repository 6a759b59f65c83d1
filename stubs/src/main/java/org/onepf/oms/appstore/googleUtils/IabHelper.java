// Stand-in for OpenIAB's org.onepf.oms.appstore.googleUtils.IabHelper (no registry serves
// OpenIAB): the listener interfaces and constants the billing stand-in answers with. Written for
// this project from its callers.
package org.onepf.oms.appstore.googleUtils;

public final class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public static final String ITEM_TYPE_SUBS = "subs";

    private IabHelper() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
