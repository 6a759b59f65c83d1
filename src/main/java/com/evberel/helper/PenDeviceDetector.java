package com.evberel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.htc.pen.compat.PenEvent;
import com.evberel.signature_sdk.R;

import java.io.File;

/**
 * This class contains all methods to detect a specific pen device
 * 
 */
public final class PenDeviceDetector {
    /**
     * Checks if the current device is a HTC Flyer device. Returns true if that's
     * the case and false if that's not the case. Returns also false, if a HTC
     * Flyer was detected but loading the HTC pen extension failed.
     * 
     * @param activity
     *            Current activity. Pass this reference to allow loading of
     *            HTCPenEvent package at runtime
     * @return true, if this is a HTC Flyer and the library was loaded
     *         successfully
     */
    public static boolean isFlyer(final Activity activity) {
        boolean ret = PenEvent.hasPenEvent(activity);

        if (ret) {
            try {
                LibraryLoader.loadHtcExtension(activity.getApplicationContext());
            } catch (Exception e) {
                Log.w("Significant",
                        "despite this seems to be a HTC Flyer device, the loadHTCPenEvent Method crashed!");
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Checks if this is a Lenovo Thinkpad tablet device.
     * 
     * @return true if this is a ThinkPad tablet device
     */
    public static boolean isThinkPad() {
        if (Build.MODEL.equalsIgnoreCase("ThinkPad Tablet")
                && (Build.MANUFACTURER.equalsIgnoreCase("LENOVO") || Build.BRAND
                        .equalsIgnoreCase("Lenovo"))
                && Build.PRODUCT.equalsIgnoreCase("ThinkPadTablet"))
            return true;

        return false;
    }

    /**
     * Checks if this is a qualcomm snapdragon tablet device. Pen mode is
     * currently not enabled for this device.
     * 
     * @return always false
     */
    public static boolean isQualcommSnapdragonTablet(final Activity activity) {
        if (Build.MODEL.equalsIgnoreCase("MSM8974")
                && Build.BRAND.equalsIgnoreCase("QCOM")
                && Build.PRODUCT.equalsIgnoreCase("MSM8974")) {
            // pen mode stays disabled for this device
        }
        return false;
    }

    /**
     * Checks to see if this is a asus fonepad tablet device.
     * 
     * @return true if this is a asus fonepad tablet device
     */
    public static boolean isFonepad() {
        if (Build.MODEL.equalsIgnoreCase("K00G")
                && (Build.MANUFACTURER.equalsIgnoreCase("asus") || Build.BRAND
                        .equalsIgnoreCase("asus"))
                && Build.PRODUCT.equalsIgnoreCase("WW_fonepad"))
            return true;

        return false;
    }

    /**
     * Checks if the current device is a Samsung Galaxy Note device. Returns true
     * if this is the case and false if this is not the case. If the device
     * creator used custom build properties, this might break the detection. As
     * a backup, the /sys/class/sec/sec_epen path is used. If this path does not
     * exist, we can not find a pen.
     * 
     * @param activity
     *            Current activity
     * @return true, if this is a Samsung Galaxy Note device
     */
    public static boolean isGalaxyNote(final Activity activity) {
        boolean canLoadSamsungPenLibrary = false;
        try {
            canLoadSamsungPenLibrary = LibraryLoader
                    .isSupportedModelSpen(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (canLoadSamsungPenLibrary) {
            try {
                if (!new File("/sys/class/sec/sec_epen").isDirectory()) {
                    // supported model but no SPen
                    canLoadSamsungPenLibrary = false;
                }
            } catch (Exception e) {
                canLoadSamsungPenLibrary = false;
            }

        }

        // if Emulator DeviceIsEmulator return false
        if (Emulator.DeviceIsEmulator(activity))
            return false;
        return canLoadSamsungPenLibrary;
    }

    /**
     * 
     * @param preferences
     *            The preferences holding the user's pen mode setting
     * @param activity
     *            The Activity reference
     * @return false if no special method verifies this device to work in pen
     *         mode, otherwise the user's pen mode setting
     */

    public static boolean isPenEnabledInPrefs(
            final SharedPreferences preferences, final Context activity) {
        boolean bPenMode = (isGalaxyNote((Activity) activity)
                || isThinkPad() || isFlyer((Activity) activity)
                || isQualcommSnapdragonTablet((Activity) activity)
                || isFonepad());

        if (!bPenMode) {
            return false;
        } else {
            return preferences.getBoolean(activity.getResources().getString(
                    R.string.pref_key_usepenmode), activity.getResources()
                    .getBoolean(R.bool.pref_default_usepenmode));
        }
    }
    
}
