/*
 * Opens the main settings as a user would: SIGNificant is started with the main action, its
 * settings item is selected, and the intent it starts is checked and then used to build
 * MainSettingsActivity. Values written to the default preferences beforehand must appear as
 * summaries: the URL as written, the password masked, and the save-file mode by its label.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.evberel.signature_sdk.R;

import cz.caltelix.portablecheckin.SIGNificant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The main settings, opened from the signing screen's "Settings" item: one screen with the
 * general, display, attachment, signature and security preferences, their values as summaries.
 * (The spectator pattern is MainSettingsActivityTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityPreferencesTest
{
	@Test
	@SuppressWarnings("deprecation")
	public void opensFromSigningScreenAndShowsPreferences()
	{
		// Written before any activity starts, so the settings screen reads them when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_server_url", "http://127.0.0.1:8080")
				.putString("pref_key_server_password", "secret")
				.putString("pref_key_save_file_mode", "original")
				.commit();
		SIGNificant signing = Robolectric.buildActivity(SIGNificant.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// A RoboMenuItem with the settings id stands in for the menu tap.
		signing.onOptionsItemSelected(new RoboMenuItem(R.id.opt_prefs));
		Intent started = shadowOf(signing).getNextStartedActivity();
		assertEquals(MainSettingsActivity.class.getName(), started.getComponent().getClassName());

		// Building from the started intent keeps any extras the signing screen added.
		MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, started).setup().get();

		assertEquals("http://127.0.0.1:8080", settings.findPreference(settings.getString(R.string.pref_key_server_url)).getSummary());
		assertEquals("*****", settings.findPreference(settings.getString(R.string.pref_key_server_password)).getSummary());
		// The stored value "original" is shown by its list label, not as the value itself.
		assertEquals("Original PDF", settings.findPreference(settings.getString(R.string.pref_key_save_file_mode)).getSummary());
		// Only the presence of the licensing summary is checked, not its text.
		assertNotNull(settings.findPreference(settings.getString(R.string.pref_key_licensing)).getSummary());
		// the finish/reject option names both buttons
		CheckBoxPreference buttons = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_key_actionbar_finish_reject_buttons));
		assertEquals("Show Finish-/Reject- buttons in the action bar", buttons.getTitle());
		assertTrue(buttons.isEnabled());
		assertNotNull(settings.findPreference(settings.getString(R.string.pref_key_sigcolor)));
		assertNotNull(settings.findPreference(settings.getString(R.string.pref_key_fotoSize)));
	}
}
