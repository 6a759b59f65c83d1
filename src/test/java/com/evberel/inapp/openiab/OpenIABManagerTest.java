/*
 * Drives OpenIABManager through billing setup, a purchase flow and a hand-built inventory entry.
 * The main looper is idled after each asynchronous step so that its callbacks have run before the
 * assertions.
 */
package com.evberel.inapp.openiab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class OpenIABManagerTest {

    /**
     * Billing sets up, but the user holds no subscription and a purchase does not go through, so
     * the free-workstep counter stays in force; a subscription in the inventory counts.
     */
    @Test
    public void billingAnswersUnpaidUntilASubscriptionIsOwned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenIABManager manager = new OpenIABManager(activity, activity, true, false);

        manager.startSetup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isIABSetupDone());
        assertFalse(manager.isIABSubscribed());
        assertFalse(manager.hasValidSignatureSubscription());

        // The purchase is started for the subscription SKU with the manager's own finished
        // listener; after the looper idles, the manager still reports no subscription.
        manager.getOpenIABHelper().launchPurchaseFlow(activity, IABConfig.SKU_signature_subscription, IabHelper.ITEM_TYPE_SUBS,
                IABConfig.GOOGLE_PLAY_PURCHASE_REQUEST_CODE_SUBSCRIPTION, manager.getPurchaseFinishedListener(), "payload");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isIABSubscribed());
        assertFalse(manager.hasValidSignatureSubscription());

        // Only the SKU is set on this purchase. Adding the yearly SKU to the inventory is enough
        // for hasValidSignatureSubscription, and isIABSubscribed is not checked again here.
        Purchase subscription = new Purchase("");
        subscription.setSku(IABConfig.SKU_signature_subscription_year);
        manager.getInventory().addPurchase(subscription);
        assertTrue(manager.hasValidSignatureSubscription());
    }
}
