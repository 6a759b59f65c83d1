/*
 * Builds SignOnPhoneSettingsActivity with the provider names and the current Customer as extras
 * and checks how the preferences show those values and the ones already stored. The reset
 * preference works through a static flag that the sign-on-phone screen reads, so the test clears
 * that flag first and checks it after the click.
 */
package com.evberel.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.Customer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sign-on-phone settings, started with the extras SignOnPhoneActivity passes: the service
 * providers from the mapping, the login and signature preferences, and "reset".
 */
@RunWith(RobolectricTestRunner.class)
public class SignOnPhoneSettingsActivityTest
{
	@Test
	@SuppressWarnings("deprecation")
	public void showsProvidersLoginAndSignaturePreferencesAndResets()
	{
		// Written before the screen is created, so the summaries are worked out from these stored
		// values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_signonphone_password", "secret")
				.putString("pref_key_leftrightlanguage", "RightToLeft")
				.commit();
		Customer current = new Customer("http://127.0.0.1:8080/SignOnPhone.svc");
		current.mCustomerName = "Workshop B";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignOnPhoneSettingsActivity.class);
		intent.putStringArrayListExtra(SignOnPhoneSettingsActivity.BUNDLE_CUSTOMER_NAMES,
				new ArrayList<String>(Arrays.asList("Workshop A", "Workshop B")));
		intent.putExtra(SignOnPhoneSettingsActivity.BUNDLE_CURRENT_CUSTOMER, (Parcelable) current);
		// sResetUI is static and outlives a single test, so it is cleared here; the true value
		// asserted later can then only come from the reset click.
		SignOnPhoneSettingsActivity.sResetUI = false;

		SignOnPhoneSettingsActivity activity = Robolectric.buildActivity(SignOnPhoneSettingsActivity.class, intent).setup().get();

		ListPreference providers = (ListPreference) activity.findPreference(activity.getString(R.string.pref_key_signonphone_service_provider));
		assertArrayEquals(new CharSequence[] { "Workshop A", "Workshop B" }, providers.getEntries());
		// The summary is the current Customer's name, not the first entry in the list.
		assertEquals("Workshop B", providers.getSummary());
		assertNotNull(activity.findPreference(activity.getString(R.string.pref_key_signonphone_custom_url)));
		// The stored password "secret" is shown only as asterisks.
		assertEquals("*****", activity.findPreference(activity.getString(R.string.pref_key_signonphone_server_password)).getSummary());
		// The stored value "RightToLeft" is shown as the readable entry "Right to left".
		assertEquals("Right to left", activity.findPreference(activity.getString(R.string.pref_key_leftrightlanguage)).getSummary());

		// "reset" closes the screen and tells SignOnPhoneActivity to reset its UI
		Preference reset = activity.findPreference(activity.getString(R.string.pref_key_signonphone_reset));
		assertFalse(SignOnPhoneSettingsActivity.sResetUI);
		// Calls the listener directly, the same as a click on the preference would.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertTrue(SignOnPhoneSettingsActivity.sResetUI);
		assertTrue(activity.isFinishing());
	}
}
