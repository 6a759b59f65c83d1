package com.evberel.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.signature_sdk.R;

import java.util.List;

/**
 * Shows either one flat list of all preferences (simple mode) or headers with one fragment per
 * section. Multi-pane mode needs API 11 or later and a large or xlarge screen.
 */
public class EnrollmentSettingsActivity extends PreferenceActivity {


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean itemselected = false;
		switch (item.getItemId())
		{

			case android.R.id.home:
				onBackPressed();
				itemselected = true;
				break;

			default:
				itemselected = super.onOptionsItemSelected(item);
				break;

		}

		return itemselected;
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// This is the same test as isSimplePreferences. The flat screen is built only when no
		// headers are loaded in onBuildHeaders.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isXLargeTablet(this)))
		{
			addPreferencesFromResource(R.xml.pref_enroll_verify_general);

			// Order matters here. General entries come first, then this category title, then the
			// signature entries, so the signature entries appear under the title.
			final PreferenceCategory devicePrefCategory = new PreferenceCategory(this);

			devicePrefCategory.setTitle(R.string.pref_header_signature);
			getPreferenceScreen().addPreference(devicePrefCategory);

			addPreferencesFromResource(R.xml.pref_enroll_verify_signature);

			Preference preference = findPreference(getString(R.string.pref_key_bioserver_url));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_numberOfRequiredSignatures));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_leftrightlanguage));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_sigcolor));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_sigthickness));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_bioserver_username));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_bioserver_password));
			bindPreferenceSummaryToValue(preference);

			// Any one detector returning true marks the device as having a stylus. Because of |=
			// every detector still runs.
			boolean isStylusPen = false;

			isStylusPen |= PenDeviceDetector.isFlyer(this);
			isStylusPen |= PenDeviceDetector.isGalaxyNote(this);
			isStylusPen |= PenDeviceDetector.isThinkPad();
			isStylusPen |= PenDeviceDetector.isFonepad();
			isStylusPen |= PenDeviceDetector.isQualcommSnapdragonTablet(this);

			if (isStylusPen == false)
			{
				// without a stylus pen the pen mode preference makes no
				// sense, so it is removed
				preference = findPreference(getResources().getString(R.string.pref_key_usepenmode));
				// Palm protection and auto pen detection are unlocked only when a pen mode entry
				// existed to remove.
				if (preference != null)
				{
					preference.setEnabled(false);
					// removePreference only looks at direct children of the root screen. A
					// preference nested deeper stays visible, but disabled.
					getPreferenceScreen().removePreference(preference);

					preference = findPreference(getResources().getString(R.string.pref_key_usepalmprotection));
					if (preference != null)
					{
						// use palm protection because we do not have a stylus
						// pen
						preference.setEnabled(true);
						// Clearing the dependency stops the removed pen mode entry from keeping
						// this one greyed out.
						preference.setDependency(null);
					}

					preference = findPreference(getResources().getString(R.string.pref_key_useautopendetection));
					if (preference != null)
					{
						// use auto pen detection because we do not have a
						// stylus
						// pen
						preference.setEnabled(true);
						preference.setDependency(null);
					}
				}

				// This check sits inside the no-stylus branch, so stylus devices keep these
				// options on any screen size. A diagonal equal to the limit counts as small.
				if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
				{
					// if this is a small screen device than we do not need the
					// left right hand mode as this does not make sense anyway
					preference = findPreference(getResources().getString(R.string.pref_key_rightlefthanded));
					if (preference != null)
					{
						preference.setEnabled(false);
						getPreferenceScreen().removePreference(preference);
					}

					// if this is a small screen device than there is not much
					// sense in adjusting the sig field size
					preference = findPreference(getResources().getString(R.string.pref_key_sigfieldSize));
					if (preference != null)
					{
						preference.setEnabled(false);
						getPreferenceScreen().removePreference(preference);
					}
				}
			}

		}
	}

	@Override
	public boolean onIsMultiPane()
	{
		// Headers are split into panes only on large screens at API 11 or later.
		return isXLargeTablet(this) && isSimplePreferences(this) == false;
	}

	private static boolean isXLargeTablet(final Context context)
	{
		// The check passes for both LARGE and XLARGE screen layouts, because it uses >=.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean isSimplePreferences(final Context context)
	{
		// Simple mode applies before Honeycomb or on any screen smaller than LARGE.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(final List<Header> target)
	{
		// In simple mode no headers are loaded, so the screen built in onPostCreate is what
		// appears.
		if (!isSimplePreferences(this))
		{
			loadHeadersFromResource(R.xml.pref_enroll_verify_headers, target);
		}
	}

	/**
	 * One listener is shared by every bound preference. It always returns true, so each new value
	 * is saved.
	 */
	static private Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object value)
		{
			// value must be non-null. The initial call passes "" when nothing is stored.
			final String stringValue = value.toString();

			if (preference instanceof ListPreference)
			{
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				final ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 when no entry matches, and the summary is then
				// cleared.
				final int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			}
			else if (preference.getKey().equals("pref_password_enroll"))
			{
				// The key is matched as this literal, not through a string resource. The summary
				// never shows the stored value.
				preference.setSummary("*****");
			}
			else
			{
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Null preferences are skipped, so keys missing from the loaded XML do nothing. This works
	 * only for preferences stored as strings, because getString fails on a value of another type.
	 */
	private static void bindPreferenceSummaryToValue(final Preference preference)
	{
		if (preference != null)
		{
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(bindPreferenceSummaryToValueListener);

			// Trigger the listener immediately with the preference's
			// current value.
			bindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		/**
		 * This fragment binds the same server URL, username and password entries as the flat
		 * screen does.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_enroll_verify_general);

			Preference preference = findPreference(getString(R.string.pref_key_bioserver_url));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_bioserver_username));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_bioserver_password));
			bindPreferenceSummaryToValue(preference);
		}
	}

	/**
	 * This fragment shows signature general preferences only. It is used when
	 * the activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SignaturePreferenceFragment extends PreferenceFragment {
		/**
		 * This repeats the stylus and screen-size pruning of the flat screen. Entries are removed
		 * from the signature group, not the root screen.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_enroll_verify_signature);

			Preference preference = findPreference(getString(R.string.pref_key_numberOfRequiredSignatures));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_leftrightlanguage));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_sigcolor));
			bindPreferenceSummaryToValue(preference);

			preference = findPreference(getString(R.string.pref_key_sigthickness));
			bindPreferenceSummaryToValue(preference);

			boolean isStylusPen = false;

			isStylusPen |= PenDeviceDetector.isFlyer(this.getActivity());
			isStylusPen |= PenDeviceDetector.isGalaxyNote(this.getActivity());
			isStylusPen |= PenDeviceDetector.isThinkPad();
			isStylusPen |= PenDeviceDetector.isFonepad();
			isStylusPen |= PenDeviceDetector.isQualcommSnapdragonTablet(this.getActivity());

			// The key must name a PreferenceGroup, or the cast fails. If the group is absent, the
			// pruned entries are only disabled.
			final PreferenceGroup signaturePrefs = (PreferenceGroup) findPreference(getResources().getString(
				R.string.pref_key_signaturePrefs));

			if (isStylusPen == false)
			{
				// without a stylus pen the pen mode preference makes no
				// sense, so it is removed
				preference = findPreference(getString(R.string.pref_key_usepenmode));
				if (preference != null)
				{
					preference.setEnabled(false);
					if (signaturePrefs != null)
					{
						signaturePrefs.removePreference(preference);
					}

					preference = findPreference(getString(R.string.pref_key_usepalmprotection));
					if (preference != null)
					{
						// use palm protection because we do not have a stylus
						// pen
						preference.setEnabled(true);
						preference.setDependency(null);
					}

					preference = findPreference(getString(R.string.pref_key_useautopendetection));
					if (preference != null)
					{
						// use auto pen detection because we do not have a
						// stylus pen
						preference.setEnabled(true);
						preference.setDependency(null);
					}
				}

				if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
				{
					// if this is a small screen device than we do not need the
					// left right hand mode as this does not make sense anyway
					preference = findPreference(getString(R.string.pref_key_rightlefthanded));
					if (preference != null)
					{
						preference.setEnabled(false);
						if (signaturePrefs != null)
						{
							signaturePrefs.removePreference(preference);
						}
					}

					// if this is a small screen device than there is not much
					// sense in adjusting the sig field size
					preference = findPreference(getString(R.string.pref_key_sigfieldSize));
					if (preference != null)
					{
						preference.setEnabled(false);
						if (signaturePrefs != null)
						{
							signaturePrefs.removePreference(preference);
						}
					}
				}

			}
		}
	}

	/** The two-pane headers open only this screen's own preference fragments. */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(EnrollmentSettingsActivity.class.getName() + "$");
	}
}
