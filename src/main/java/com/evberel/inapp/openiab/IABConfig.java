/*
 * Holds the in-app billing settings: subscription and test SKU names, a map from store name to its
 * public key, purchase-state and request codes, and a helper that builds a purchase payload from
 * the device id and a SKU.
 */
package com.evberel.inapp.openiab;

import com.evberel.productusage.DeviceUuidFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * in-app billing configurations
 */
public final class IABConfig {
  
  /**
   * yearly subscription sku
   */
  public final static String SKU_signature_subscription_year = "com.google.play.evberel.sku_signature_subscription_year";
  /**
   * subscription sku
   */
  public final static String SKU_signature_subscription = "com.google.play.evberel.sku_signature_subscription";
  
  /**
   * test sku's for GOOGLE store
   */
  public final static String SKU_signature_test = "com.google.play.evberel.sku_signature_subscription_test";
  public final static String SKU_signature_test1 = "com.google.play.evberel.sku_signature_subscription_test_1";
  public final static String SKU_signature_test2 = "com.google.play.evberel.sku_signature_subscription_test_2";
  
  /**
   * store certificate constants
   */
  public final static String STORE_NAME_GOOGLE = "com.google.play";
  public final static String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
  /**
   * Filled once by the static block below when the class loads, with one entry keyed by the Google
   * store name.
   */
  public static final Map<String, String> STORE_KEYS_MAP = new HashMap<String, String>();
  static {
    STORE_KEYS_MAP.put(STORE_NAME_GOOGLE, GOOGLE_PLAY_KEY);
  }
  
  public final static byte GOOGLE_PLAY_INAPP_PURCHASE_STATE_PURCHASED = 0;
  public final static byte GOOGLE_PLAY_INAPP_PURCHASE_STATE_CANCELED = 1;
  public final static byte GOOGLE_PLAY_INAPP_PURCHASE_STATE_REFUNDED = 2;

  public final static int GOOGLE_PLAY_PURCHASE_REQUEST_CODE_SUBSCRIPTION = 60061329;
  public final static int GOOGLE_PLAY_PURCHASE_REQUEST_CODE_INAPP = 60061319;
    
  /**
   * Joins the device UUID and the SKU with a slash, giving for instance
   * "<uuid>/com.google.play.evberel.sku_signature_subscription".
   */
  public static String generateSKUPayloadString(String skuIdentifier) {
    // identifies the device that makes the purchase
    String id = DeviceUuidFactory.getDeviceUuid().toString();
    return id + "/" + skuIdentifier;
  }
  
  /**
   * Private constructor, so the class is only used through its static members.
   */
  private IABConfig(){}
}
