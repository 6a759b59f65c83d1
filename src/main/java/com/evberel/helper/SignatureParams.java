package com.evberel.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.signature.AppContext;
import com.evberel.signature_sdk.R;

import java.util.HashMap;

public final class SignatureParams {
	/**
	 * This method gets the information from the intent if simple or biometric
	 * signatures where requested.
	 * 
	 * @param params
	 *            intent params containing information about simple or
	 *            biometric signature
	 * @return signature type
	 */
	public static SigType getSigType(final HashMap<String, String> params) {
		SigType ret = SigType.NONE;

		if (params == null)
			throw new IllegalArgumentException("Params must not be null");

		String s = params.get("sigType");
		if (s == null) {
			ret = SigType.biometricsignature;
		} else {
			try {
				ret = SigType.valueOf(s.toLowerCase());
			} catch (IllegalArgumentException e) {
				ret = null;
			}
			if (ret == null) {
				ret = SigType.UNKNOWN;
			}
		}

		return ret;
	}
	
	/**
	 * This method gets the information from the intent if simple or biometric
	 * signatures where requested.
	 * 
	 * @param params
	 *            intent params containing information about simple or
	 *            biometric signature
	 * @return signature type
	 */
	public static SigType getSigType(final Bundle params) {
		SigType ret = SigType.NONE;

		if (params == null)
			throw new IllegalArgumentException("Params must not be null");

		String s = params.getString("sigType");
		if (s == null) {
			ret = SigType.biometricsignature;
		} else {
			try {
				ret = SigType.valueOf(s.toLowerCase());
			} catch (IllegalArgumentException e) {
				ret = null;
			}
			if (ret == null) {
				ret = SigType.UNKNOWN;
			}
		}

		return ret;
	}
	
	
	/**
	 * This method gets the information from the intent if a signature
	 * new signature field should be used or the user can set its signature's
	 * position
	 * 
	 * @param params
	 *            intent params containing information about signature position
	 * @return position of signature
	 */
	public static SigPositioningType getSigPositioning (final HashMap<String, String> params)
	{
		SigPositioningType ret;

		if (params == null)
			throw new IllegalArgumentException("Params must not be null");

		String s = params.get("positioning");
		if (s == null) {
			ret = SigPositioningType.onpage;
		} else {
			try {
				ret = SigPositioningType.valueOf(s.toLowerCase());
			} catch (IllegalArgumentException e) {
				ret = null;
			}
			if (ret == null) {
				ret = SigPositioningType.UNKNOWN;
			}
		}

		return ret;
	}
	
	
	/**
	 * This method gets the information from the intent if a signature
	 * new signature field should be used or the user can set its signature's
	 * position
	 * 
	 * @return position of signature
	 */
	public static SigPositioningType getSigPositioning (final Bundle params)
	{
		SigPositioningType ret;

		if (params == null)
			throw new IllegalArgumentException("Params must not be null");

		String s = params.getString("positioning");
		if (s == null) {
			ret = SigPositioningType.onpage;
		} else {
			try {
				ret = SigPositioningType.valueOf(s.toLowerCase());
			} catch (IllegalArgumentException e) {
				ret = null;
			}
			if (ret == null) {
				ret = SigPositioningType.UNKNOWN;
			}
		}

		return ret;
	}
	
	public static boolean shouldDemoCertificateBeUsed(){
		Context ctx = AppContext.getAppContext().getContext();

		// If the user wants to use the demo license, let him do so.
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		final Resources res = ctx.getResources();
		boolean useActivatedDemoLicense = preferences.getBoolean(
				res.getString(R.string.pref_key_DemoLicense),
				res.getBoolean(R.bool.pref_default_DemoLicense));
		
		return useActivatedDemoLicense;
	}
}
