/*
 * Wraps the OpenIAB in-app billing helper to manage the two signature subscriptions (monthly and
 * yearly) and keep the purchase dialog in step with the store. The constructor builds the helper,
 * the purchase dialog and three listeners, but contacts no store; startSetup must be called to
 * begin. When setup succeeds, the setup listener starts an async inventory query. The inventory
 * listener stores the result, drops subscriptions the store has no details for, collects the valid
 * purchases, refreshes the dialog and invalidates the options menu. The purchase listener
 * re-queries inventory and sets the subscribed flag from the bought SKU.
 */
package com.evberel.inapp.openiab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.OpenIABPurchaseDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

public class OpenIABManager {
	private Context context;
	private Activity activity;
	/**
	 * Boxed, so it stays null until the setup listener reports success (true) or failure (false);
	 * callers of isIABSetupDone must handle null.
	 */
	private Boolean iabSetupDone;
	private boolean iabSubscribed = false;
	private boolean inAppBillingEnabled;

	/**
	 * When true, in-app purchases are switched off by enableInAppPurchases.
	 */
	private boolean signatureSubscriptionLifetimeSupport;

	/**
	 * The two subscription SKUs, fixed in the constructor; they are passed to every inventory
	 * query and checked in order for a valid purchase.
	 */
	private ArrayList<String> subscriptionSkus;

	/**
	 * Subscriptions offered in the dialog; starts with one entry per SKU and only shrinks, through
	 * removeSKUFromAvailablePurchases.
	 */
	private ArrayList<Purchase> availableSubscriptions;

	/**
	 * Replaced with a new list on every successful inventory query, so it never holds purchases
	 * from an earlier query.
	 */
	private ArrayList<Purchase> purchasedPurchases;

	/**
	 * The latest successfully queried inventory; null until the first query succeeds, and a failed
	 * query leaves the previous one in place.
	 */
	private Inventory inventory;

	private IabHelper.QueryInventoryFinishedListener gotInventoryListener;
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;
	private IabHelper.OnIabSetupFinishedListener setupFinishedListener;

	private OpenIABPurchaseDialog openIABPurchaseDialog;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public OpenIabHelper getOpenIABHelper() {
		return openIABHelper;
	}

	public void setOpenIABHelper(OpenIabHelper openIABHelper) {
		this.openIABHelper = openIABHelper;
	}

	public Boolean isIABSetupDone() {
		return iabSetupDone;
	}

	public void setIABSetupDone(Boolean value) {
		iabSetupDone = value;
	}

	public boolean isIABSubscribed() {
		return iabSubscribed;
	}

	public void setIABSubscribed(boolean value) {
		this.iabSubscribed = value;
	}

	public boolean isInAppBillingEnabled() {
		return inAppBillingEnabled;
	}

	public void enableInAppBilling(boolean value) {
		this.inAppBillingEnabled = value;
	}

	public boolean hasSignatureSubscriptionLifetimeSupport() {
		// Also true whenever billing is disabled, so callers treat a build without billing as
		// fully licensed.
		return this.signatureSubscriptionLifetimeSupport
				|| !this.inAppBillingEnabled;
	}

	public void setSignatureSubscriptionLifetimeSupport(boolean value) {
		this.signatureSubscriptionLifetimeSupport = value;
	}

	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
		return purchaseFinishedListener;
	}

	public void setPurchaseFinishedListener(
			IabHelper.OnIabPurchaseFinishedListener value) {
		this.purchaseFinishedListener = value;
	}

	public IabHelper.QueryInventoryFinishedListener getGotInventoryListener() {
		return gotInventoryListener;
	}

	public void setGotInventoryListener(
			IabHelper.QueryInventoryFinishedListener gotInventoryListener) {
		this.gotInventoryListener = gotInventoryListener;
	}

	public IabHelper.OnIabSetupFinishedListener getSetupFinishedListener() {
		return setupFinishedListener;
	}

	public void setSetupFinishedListener(
			IabHelper.OnIabSetupFinishedListener setupFinishedListener) {
		this.setupFinishedListener = setupFinishedListener;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	/**
	 * Valid means a non-null purchase whose payload passes verifyDeveloperPayload and whose
	 * purchase state is not 1; a null purchase gives false.
	 */
	public boolean hasValidSubscription(Purchase purchase) {
		boolean result = true;

		boolean isPayloadValid = false, isPayloadPurchased = false;

		if (purchase != null) {
			isPayloadValid = purchase != null ? OpenIABManager
					.verifyDeveloperPayload(purchase) : false;

			isPayloadPurchased = isPayloadValid ? purchase.getPurchaseState() != 1
					: false;
		}

		result = isPayloadValid && isPayloadPurchased;

		return result;
	}

	/**
	 * Returns true on the first SKU in subscriptionSkus whose purchase in the stored inventory is
	 * valid, and false when no inventory has been stored yet.
	 */
	public boolean hasValidSignatureSubscription() {
		if (this.inventory != null) {
			this.inventory.getAllOwnedSkus();
			for (Purchase purchase : this.inventory.getAllPurchases()) {
				purchase.getSku();
			}

			for (String subSku : this.subscriptionSkus) {
				Purchase purchase = this.inventory.getPurchase(subSku);
				if (hasValidSubscription(purchase))
					return true;
			}

			return false;
		}
		return false;
	}

	public boolean isAppStoreAvailable() {
		// A helper whose connected store name is null or only whitespace counts as no store, as
		// does a null helper.
		return (openIABHelper == null)
				|| (openIABHelper.getConnectedAppstoreName() == null)
				|| (openIABHelper.getConnectedAppstoreName().trim().length() == 0) ? false
				: true;
	}

	public boolean isInventoryAvailable() {
		// Needs at least one subscription still offered after pruning and a non-empty SKU map from
		// a stored inventory, so it is false before the first successful query.
		return (openIABHelper == null)
				|| (availableSubscriptions == null)
				|| (inventory == null)
				|| (availableSubscriptions.isEmpty())
				|| (inventory.getSkuMap() == null)
				|| (inventory.getSkuMap().isEmpty()) ? false : true;
	}

	public boolean enableInAppPurchases() {
		return isInventoryAvailable() && !signatureSubscriptionLifetimeSupport;
	}

	/**
	 * Logs an error and shows an iab error dialog.
	 */
	public void complain(String message) {
		Log.e("Significant", "**** DocumentImage, IAB Error: " + message);
		// When AmazonAppstore.hasAmazonClasses() is true only a short generic toast is shown;
		// otherwise the activity must be a DocumentImage, or the cast throws ClassCastException.
		if (AmazonAppstore.hasAmazonClasses()) {
			Toast.makeText(context, context.getString(R.string.error_generic),
					Toast.LENGTH_SHORT).show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("TITLETEXT",
					context.getString(R.string.error_in_app_billing));
			bundle.putString("MESSAGETEXT", message);
			((DocumentImage) activity).showGenericDialog(
					GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
		}
	}

	/**
	 * Verifies the developer payload of a purchase. The payload is not
	 * checked; every purchase is accepted.
	 */
	public static boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	/*
	 * Creates the IAB setup and sets the iabSetupDone to true if the setup was
	 * a success
	 */
	public void startSetup() {
		// The helper and listener are created lazily here in case a setter cleared them after
		// construction.
		if (openIABHelper == null)
			openIABHelper = createOpenIabHelper();

		if (setupFinishedListener == null)
			setupFinishedListener = createSetupFinishedListener();

		openIABHelper.startSetup(setupFinishedListener);
	}

	public IabHelper.QueryInventoryFinishedListener createQueryInventoryFinishedListener() {
		final OpenIABManager manager = this;
		return new IabHelper.QueryInventoryFinishedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// On failure the stored inventory, the subscribed flag and the dialog are left
				// unchanged.
				if (result.isFailure()) {
					// handle error
					manager.complain("Failed to query inventory: " + result);
					return;
				} else {
					manager.setInventory(inventory);
				}

				inventory.getAllOwnedSkus();
				for (Purchase purchase : inventory.getAllPurchases()) {
					purchase.getSku();
				}

				SkuDetails skuDetails = inventory
						.getSkuDetails("com.google.play.evberel.sku_signature_subscription");
				if (skuDetails != null) {
					skuDetails.getTitle();
					skuDetails.getPrice();
					skuDetails.getDescription();
				} else {
					// A SKU the store returned no details for is no longer offered, which can
					// empty availableSubscriptions and make isInventoryAvailable false.
					manager.removeSKUFromAvailablePurchases("com.google.play.evberel.sku_signature_subscription");
				}

				SkuDetails skuDetails2 = inventory
						.getSkuDetails("com.google.play.evberel.sku_signature_subscription_year");
				if (skuDetails2 != null) {
					skuDetails2.getTitle();
					skuDetails2.getPrice();
					skuDetails2.getDescription();
				} else {
					manager.removeSKUFromAvailablePurchases("com.google.play.evberel.sku_signature_subscription_year");
				}

				// Do we have valid subscriptions?
				manager.purchasedPurchases = new ArrayList<Purchase>();
				// This only ever raises the subscribed flag; a true flag from an earlier call
				// stays true even if no valid purchase is found now.
				for (String subscriptionSku : manager.subscriptionSkus) {
					Purchase subscription = inventory
							.getPurchase(subscriptionSku);
					boolean purchased = manager.hasValidSubscription(subscription);
					if (purchased) {
						manager.setIABSubscribed(purchased);
						manager.purchasedPurchases.add(subscription);
					}
				}

				boolean allPurchased = manager.isIABSubscribed();

				manager.openIABPurchaseDialog
						.setAvailableSubscriptions(manager.availableSubscriptions);
				manager.openIABPurchaseDialog
						.setPurchasedPurchases(manager.purchasedPurchases);
				manager.openIABPurchaseDialog.update();

				// invalidateOptionsMenu exists from API 11, hence the version check, so menus
				// built from the subscription state are redrawn.
				if (Build.VERSION.SDK_INT >= 11) {
					manager.activity.invalidateOptionsMenu();
				}

				return;
			}
		};
	}

	public IabHelper.OnIabPurchaseFinishedListener createPurchaseFinishedListener() {
		final OpenIABManager manager = this;
		return new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				Log.i("Significant",
						"OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, Purchase finished: "
								+ result + ", purchase: " + info);

				// Runs before the failure check, so the inventory and dialog are refreshed even
				// when the purchase failed or was cancelled.
				manager.queryInventoryAsync();

				boolean subscribedMonth = false, subscribedYear = false, subscribedTest = false;

				// Is it a failure?
				if (result.isFailure()) {
					return;
				}
				if (!OpenIABManager.verifyDeveloperPayload(info)) {
					return;
				}

				Log.i("Significant",
						"OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, Purchase successful.");

				if (info.getSku().equals(
						"com.google.play.evberel.sku_signature_subscription")) {
					// bought the monthly subscription
					Log.i("Significant",
							"OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, subscription purchased.");
					subscribedMonth = true;
					manager.openIABPurchaseDialog.update();
				} else if (info
						.getSku()
						.equals("com.google.play.evberel.sku_signature_subscription_year")) {
					// bought the yearly subscription
					Log.i("Significant",
							"OpenIABManager, mPurchaseFinishedListener, onIabPurchaseFinished, year subscription purchased.");
					subscribedYear = true;
					manager.openIABPurchaseDialog.update();
				} else if (info.getSku().contains(
						"com.google.play.evberel.sku_signature_subscription_test")) {
					subscribedTest = true;
					manager.openIABPurchaseDialog.update();
				}

				// A successful purchase of a SKU matching none of the three checks sets the flag
				// to false.
				manager.setIABSubscribed(subscribedMonth || subscribedYear
						|| subscribedTest);
			}
		};
	}

	public IabHelper.OnIabSetupFinishedListener createSetupFinishedListener() {
		final OpenIABManager manager = this;
		return new IabHelper.OnIabSetupFinishedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// There was a problem.
					manager.setIABSetupDone(false);
					Log.w("Significant",
							"OpenIABManager, OnIabSetupFinishedListener, IAB Setup failed: "
									+ result.getMessage());
				} else {
					// IAB is fully set up. Now, let's get an inventory
					// of stuff we own.
					manager.setIABSetupDone(true);

					// The helper is re-created here if it was cleared during setup, because
					// queryInventoryAsync dereferences it.
					if (manager.openIABHelper == null)
						manager.openIABHelper = manager.createOpenIabHelper();
					if (manager.gotInventoryListener == null)
						manager.gotInventoryListener = manager
								.createQueryInventoryFinishedListener();

					manager.queryInventoryAsync();
				}
			}
		};
	}

	public OpenIabHelper createOpenIabHelper() {
		// Uses the activity field, so the activity must be set before this is called, as the
		// constructor does.
		OpenIabHelper.Options.Builder b = new OpenIabHelper.Options.Builder()
				.setVerifyMode(0)
				.addStoreKeys(IABConfig.STORE_KEYS_MAP);
		return new OpenIabHelper(activity, b.build());
	}

	/**
	 * Drops a trailing parenthesised part together with the character before it; for example
	 * "Premium (MyApp)" has its last "(" at index 8, so the end becomes 7 and the result is
	 * "Premium". A title beginning with "(" yields an empty string, and null yields null.
	 */
	public static String getCroppedSKUTitle(String skuTitle) {
		String result = null;
		if (skuTitle != null) {
			// SKU Title: Example: Subscription Title (App Name)
			int stopLastIndex = skuTitle.length();
			// lastIndexOf is used, so only the last parenthesised group marks the cut.
			if (skuTitle.contains("(")) {
				// also drop the character before the "("
				stopLastIndex = Math.max(0, skuTitle.lastIndexOf("(") - 1);
			}
			result = skuTitle.substring(0, stopLastIndex);
		}

		return result;
	}

	public OpenIABPurchaseDialog getOpenIABPurchaseDialog() {
		return openIABPurchaseDialog;
	}

	public void setOpenIABPurchaseDialog(
			OpenIABPurchaseDialog openIABPurchaseDialog) {
		this.openIABPurchaseDialog = openIABPurchaseDialog;
	}

	/**
	 * Created in the constructor and used by startSetup, queryInventoryAsync and
	 * isAppStoreAvailable.
	 */
	private OpenIabHelper openIABHelper;

	public OpenIABManager(Activity _activity, Context _context,
			boolean _inAppBillingEnabled,
			boolean _signatureSubscriptionLifetimeSupport) {
		// The activity is assigned before createOpenIabHelper and the dialog are created below,
		// both of which use it.
		this.activity = _activity;
		this.context = _context;
		this.inAppBillingEnabled = _inAppBillingEnabled;
		this.signatureSubscriptionLifetimeSupport = _signatureSubscriptionLifetimeSupport;

		/*
		 * Consists out of two possibilities. A yearly subscription and a
		 * monthly one.
		 */
		this.subscriptionSkus = new ArrayList<String>(Arrays.asList(
				"com.google.play.evberel.sku_signature_subscription",
				"com.google.play.evberel.sku_signature_subscription_year"));

		this.availableSubscriptions = new ArrayList<Purchase>();
		// Each SKU gets a Purchase with only its SKU and the subscription item type set, so the
		// dialog has one entry per subscription before any inventory arrives.
		for (String subscriptionSku : subscriptionSkus) {
			Purchase fakePurchase = new Purchase("");
			fakePurchase.setSku(subscriptionSku);
			fakePurchase.setItemType(IabHelper.ITEM_TYPE_SUBS);
			availableSubscriptions.add(fakePurchase);
		}

		// Create iab helper
		this.openIABHelper = createOpenIabHelper();

		// The dialog receives this manager while the listeners below are still null; the inventory
		// listener writes to this dialog, so it must exist before any query finishes.
		this.openIABPurchaseDialog = new OpenIABPurchaseDialog(this.activity,
				this);
		OpenIabHelper.enableDebugLogging(true);
		Logger.setLoggable(true);

		// Listeners
		this.gotInventoryListener = createQueryInventoryFinishedListener();
		this.purchaseFinishedListener = createPurchaseFinishedListener();
		this.setupFinishedListener = createSetupFinishedListener();
	}

	public void queryInventoryAsync() {
		// The first argument asks the store for SKU details as well, which the inventory listener
		// needs for its per-SKU checks; the subscription SKUs go in the subscriptions list and no
		// extra item SKUs are passed.
		this.openIABHelper.queryInventoryAsync(true, null, this.subscriptionSkus,
				this.gotInventoryListener);
	}

	/**
	 * Removes only the first entry whose SKU equals the argument; an unknown SKU leaves the list
	 * unchanged.
	 */
	public void removeSKUFromAvailablePurchases(String sku_to_remove) {
		// Remove the entry with the given SKU from availableSubscriptions
		int removeFromList = -1;
		for (int i = 0; i < this.availableSubscriptions.size(); i++) {
			if (this.availableSubscriptions.get(i).getSku()
					.equals(sku_to_remove)) {
				removeFromList = i;
				break;
			}
		}
		if (removeFromList >= 0) {
			this.availableSubscriptions.remove(removeFromList);
		}
	}
}
