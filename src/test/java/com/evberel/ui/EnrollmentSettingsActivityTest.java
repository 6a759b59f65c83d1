package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evberel.signature_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The enrollment settings, started as EnrollActivity starts them: the single-pane screen shows the
 * server and signature preferences, with their stored values as summaries.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentSettingsActivityTest
{
	@Test
	@SuppressWarnings("deprecation")
	public void showsServerAndSignaturePreferences()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_bioserver_url", "http://127.0.0.1:8080/")
				.putString("pref_password_enroll", "secret")
				.putString("pref_key_sigcolor", "#FF0000")
				.commit();

		EnrollmentSettingsActivity activity = Robolectric.buildActivity(EnrollmentSettingsActivity.class).setup().get();

		assertEquals("http://127.0.0.1:8080/", activity.findPreference(activity.getString(R.string.pref_key_bioserver_url)).getSummary());
		// the password is masked, the colour shows its label
		assertEquals("*****", activity.findPreference(activity.getString(R.string.pref_key_bioserver_password)).getSummary());
		assertEquals("Red", activity.findPreference(activity.getString(R.string.pref_key_sigcolor)).getSummary());
		assertEquals("3", activity.findPreference(activity.getString(R.string.pref_key_numberOfRequiredSignatures)).getSummary());
		// no pen on this device: pen mode is gone and palm protection no longer depends on it
		assertNull(activity.findPreference(activity.getString(R.string.pref_key_usepenmode)));
		Preference palm = activity.findPreference(activity.getString(R.string.pref_key_usepalmprotection));
		assertNotNull(palm);
		assertNull(palm.getDependency());
		assertTrue(palm.isEnabled());
	}
}
