/*
 * Returns true only for an "unknown" manufacturer, "sdk" in product and model, and a null
 * ANDROID_ID.
 */
package com.evberel.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Helper functions - check if current device is an emulator
 *
 */

public final class Emulator
{
	public static boolean DeviceIsEmulator(Context context) 
	{
		// Because && short-circuits, the secure-settings lookup runs only after all three Build
		// checks pass.
		return (Build.MANUFACTURER.equalsIgnoreCase("unknown"))
				&& Build.PRODUCT.contains("sdk")
				&& Build.MODEL.contains("sdk")
				&& Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID) == null;
	}	
}
