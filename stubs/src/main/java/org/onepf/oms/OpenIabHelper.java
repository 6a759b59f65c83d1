// Stand-in for OpenIAB's org.onepf.oms.OpenIabHelper (no registry serves OpenIAB): a billing
// stand-in with no app store behind it. Setup succeeds, the inventory it hands out lists the
// subscriptions asked for but holds no purchase, and every purchase flow answers "not
// purchased". Answers come on the main thread, as the real helper's do. Written for this project
// from its callers.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

public class OpenIabHelper {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OpenIabHelper(Context context, Options options) {
    }

    public static void enableDebugLogging(boolean enabled) {
        Logger.setLoggable(enabled);
    }

    /**
     * No app store is connected to this stand-in.
     */
    public String getConnectedAppstoreName() {
        return null;
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus, final List<String> moreSubsSkus,
            final IabHelper.QueryInventoryFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : querySkuDetails && moreSubsSkus != null ? moreSubsSkus : Collections.<String>emptyList()) {
                    inventory.addSkuDetails(new SkuDetails(sku, sku, "-", "No app store is connected: nothing can be bought."));
                }
                listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory holds no purchase."),
                        inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
            final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        answer(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                        "Not purchased: no app store sells " + sku + "."), null);
            }
        });
    }

    private void answer(Runnable answer) {
        Logger.log("OpenIabHelper stand-in answers");
        mainHandler.post(answer);
    }

    public static class Options {

        public static class Builder {

            public Builder setVerifyMode(int verifyMode) {
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }
}
