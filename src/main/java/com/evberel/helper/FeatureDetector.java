/*
 * Answers three device questions: whether pen pressure can be used, whether the touchscreen tracks
 * separate multitouch points, and whether the display is tablet sized. The methods share no state
 * except the public static thresholds, which any caller can reassign.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

public class FeatureDetector
{
    public static float MIN_STYLUSMODE_SCREENDIAGONAL = 3;
    public static float MAX_SMARTPHONE_SCREENDIAGONAL = 4.8f;
    
    /**
     * Compared against the configuration's smallestScreenWidthDp in hasTabletDisplay: a device
     * reporting 600 counts as a tablet, one reporting 480 does not, and exactly 520 counts.
     */
    public static int MIN_TABLET_SCREEN_WIDTH_DP = 520;

    public static boolean hasPressureSupport(Context context, boolean hasSPenLibrarySupport)
    {
        // On an emulator the answer is false whatever the caller passes in; otherwise the caller's
        // own S Pen library flag is returned unchanged.
        if (Emulator.DeviceIsEmulator(context))
        {
            return false;
        } else
        {
            return hasSPenLibrarySupport;
        }
    }

    public static boolean hasTouchscreenMultitouchDistinctSupport(Context context)
    {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try
        {
            boolean hasMultiTouchDistinctSupport = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
    
            if (hasMultiTouchDistinctSupport)
            {
                result = true;
            } else
            {
                result = false;
            }
        } catch (VerifyError e)
        {
            result = false;
        }
        return result;
    }
    
    @SuppressLint("NewApi")
    public static boolean hasTabletDisplay(Resources resources)
    {
        // The smallestScreenWidthDp field is only read from API 13 (HONEYCOMB_MR2) on, so older
        // systems and null resources always report a phone-sized display.
        if (resources != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            return resources.getConfiguration().smallestScreenWidthDp >= FeatureDetector.MIN_TABLET_SCREEN_WIDTH_DP;
        } else
        {
            return false;
        }
    }
}
