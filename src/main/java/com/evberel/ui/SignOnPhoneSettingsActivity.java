package com.evberel.ui;

import android.annotation.TargetApi;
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
import com.evberel.signonphone.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity contains the settings relevant for SignOnPhone.
 * </p>
 * It must be started with a list of valid customers, as well as the current
 * customer.
 */
public class SignOnPhoneSettingsActivity extends PreferenceActivity {
	/**
	 * Extra keys for the starting intent: a string list of customer names and a Customer object.
	 */
	public static final String BUNDLE_CUSTOMER_NAMES = "customerNames";
	public static final String BUNDLE_CURRENT_CUSTOMER = "currentCustomerNames";

	/**
	 * Set to true when the user picks reset. Nothing in this class sets it back to false.
	 */
	public static boolean sResetUI = false;

	/**
	 * the list of currently valid customer names
	 */
	private static ArrayList<String> customerNames = null;

	/**
	 * the currently selected customer
	 */
	private static Customer currentCustomer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras. The customer names and current customer go into static
		// fields so that the static fragments below can read them.
		customerNames = bundle.getStringArrayList(BUNDLE_CUSTOMER_NAMES);
		currentCustomer = (Customer) bundle.get(BUNDLE_CURRENT_CUSTOMER);
		// A missing customer becomes an empty-named Customer, so later code can read mCustomerName
		// without a null check.
		if (currentCustomer == null)
			currentCustomer = new Customer("");

		// The up arrow is enabled on API 14 and above only. Its tap arrives as android.R.id.home
		// below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button.
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// single-pane layout: show all preferences in one list
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Add 'general' preferences.
			addPreferencesFromResource(R.xml.pref_signonphone_customers);
			// Each category is added before the XML it heads, so it shows as a section title above
			// those preferences. Reordering these calls moves entries into a different section.
			PreferenceCategory fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.signonphone_pref_title_security);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_signonphone_security);

			fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_header_signature);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_signonphone_signature);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_service_provider)));
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_custom_url)));
			bindSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindSummary(findPreference(getString(R.string.pref_key_sigcolor)));
			bindSummary(findPreference(getString(R.string.pref_key_sigthickness)));
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_server_username)));
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_server_password)));

			// initialize the list of customers
			ListPreference customerList = (ListPreference) findPreference(getString(R.string.pref_key_signonphone_service_provider));
			// bindSummary ran before these entries were set. Here the list's summary is
			// overwritten with the customer name, except for CustomURL, which keeps the summary
			// bindSummary left.
			if (currentCustomer != null && customerNames != null) {
				customerList
						.setEntries(customerNames.toArray(new String[customerNames
								.size()]));
				customerList
						.setEntryValues(customerNames.toArray(new String[customerNames
								.size()]));

				customerList.setDefaultValue(currentCustomer);

				if (!currentCustomer.mCustomerName.equals("CustomURL"))
					customerList.setSummary(currentCustomer.mCustomerName);
			} else {
				// Without names the list is emptied. On the next change any value finds no entry,
				// and its summary becomes null.
				customerList.setEntries(new String[0]);
				customerList.setEntryValues(new String[0]);
			}

			// pen mode preferences
			boolean supportsNativePenDetection = PenDeviceDetector
					.isFlyer(this)
					| PenDeviceDetector.isGalaxyNote(this)
					| PenDeviceDetector.isThinkPad()
					| PenDeviceDetector.isFonepad()
					| PenDeviceDetector.isQualcommSnapdragonTablet(this);

			// The non-short-circuit | above calls every detector. Without native pen detection,
			// pen mode is removed, and the two preferences that depended on it are re-enabled and
			// detached so they stay usable.
			if (!supportsNativePenDetection) {
				Preference usePenModePref = findPreference(getResources()
						.getString(R.string.pref_key_usepenmode));
				if (usePenModePref != null) {
					usePenModePref.setEnabled(false);
					getPreferenceScreen().removePreference(usePenModePref);

					// enable and remove "depends on pen mode" dependencie from
					// palm protection
					Preference usePalmProtectionPref = findPreference(getResources()
							.getString(R.string.pref_key_usepalmprotection));
					if (usePalmProtectionPref != null) {
						usePalmProtectionPref.setEnabled(true);
						usePalmProtectionPref
								.setDependency(null);
					}
					
					// enable and remove "depends on pen mode" dependencie from
					// auto pen detection
					Preference autoPenDetectionPref = findPreference(getResources()
							.getString(R.string.pref_key_useautopendetection));
					if (autoPenDetectionPref != null) {
						autoPenDetectionPref.setEnabled(true);
						autoPenDetectionPref
								.setDependency(null);					}
				}

				// This is checked only when native pen detection is absent. At or below the
				// stylus-mode diagonal, handedness and signature field size are removed.
				if (Calculate.CalcScreenDiagonal(this.getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
					// remove and disable "right-lefthanded mode" on small
					// screens
					Preference rightlefthandedModePref = findPreference(getResources()
							.getString(R.string.pref_key_rightlefthanded));
					if (rightlefthandedModePref != null) {
						rightlefthandedModePref.setEnabled(false);
						getPreferenceScreen().removePreference(
								rightlefthandedModePref);
					}

					// remove and disable "Size of Signature field" on small
					// screens
					Preference sigFieldSize = findPreference(getResources()
							.getString(R.string.pref_key_sigfieldSize));
					if (sigFieldSize != null) {
						sigFieldSize.setEnabled(false);
						getPreferenceScreen().removePreference(
								sigFieldSize);
					}
				}
			}

			// set reset listener if user wishes to reset the ui
			Preference reset = this
					.findPreference(this.getString(R.string.pref_key_signonphone_reset));
			// The reset preference must exist in the loaded XML, because the findPreference result
			// is used without a null check.
			reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					sResetUI = true;
					finish();
					return true;
				}
			});
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// These conditions must agree with the single-pane test in onPostCreate and with
		// onBuildHeaders. onPostCreate builds the flat list, onBuildHeaders builds the headers,
		// and a mismatch would build both layouts or neither.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers load only when the flat list in onPostCreate was skipped, that is on Honeycomb
		// or later with a large or larger screen.
		if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE))
			loadHeadersFromResource(R.xml.pref_signonphone_headers,
					target);
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's "entries" list.
				ListPreference listPreference = (ListPreference) preference;
				// The summary shows the entry label, not the stored value. A value not among the
				// entries gives a null summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference
						.getEntries()[index] : null);
			} else if (preference.getKey().equals(
					"pref_signonphone_password")) {
				// The password is shown as a fixed mask. The key is compared as a literal string,
				// not through a resource.
				preference.setSummary("*****");
			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be stored.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #summaryListener
	 */
	private static void bindSummary(Preference preference) {
		// Null preferences are skipped. The stored value is read with getString, which throws
		// ClassCastException if the key holds a non-string value; an absent key gives "".
		if (preference != null) {
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(summaryListener);

			// Trigger the listener immediately with the preference's
			// current value.
			summaryListener.onPreferenceChange(preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
							preference.getKey(), ""));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SignaturePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_signonphone_signature);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.

			bindSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindSummary(findPreference(getString(R.string.pref_key_sigcolor)));
			bindSummary(findPreference(getString(R.string.pref_key_sigthickness)));

			// pen mode preferences
			boolean supportsNativePenDetection = PenDeviceDetector
					.isFlyer(getActivity())
					| PenDeviceDetector.isGalaxyNote(getActivity())
					| PenDeviceDetector.isThinkPad()
					| PenDeviceDetector.isFonepad()
					| PenDeviceDetector
							.isQualcommSnapdragonTablet(getActivity());

			if (!supportsNativePenDetection) {
				Preference usePenModePref = findPreference(getString(R.string.pref_key_usepenmode));
				if (usePenModePref != null) {
					usePenModePref.setEnabled(false);
					
					// Removal goes through the signaturePrefs group that contains the preference.
					// If that group is not found, the preference stays, only disabled.
					PreferenceGroup sigPrefs = (PreferenceGroup) findPreference(getResources()
							.getString(R.string.pref_key_signaturePrefs));
					if (sigPrefs != null)
						sigPrefs.removePreference(usePenModePref);

					// enable and remove "depends on pen mode" dependencie from
					// palm protection
					Preference usePalmProtectionPref = findPreference(getString(R.string.pref_key_usepalmprotection));
					if (usePalmProtectionPref != null) {
						usePalmProtectionPref.setEnabled(true);
						usePalmProtectionPref
								.setDependency(null);
					}

					// enable and remove "depends on pen mode" dependencie from
					// auto pen detection
					Preference autoPenDetectionPref = findPreference(getString(R.string.pref_key_useautopendetection));
					if (autoPenDetectionPref != null) {
						autoPenDetectionPref.setEnabled(true);
						autoPenDetectionPref
								.setDependency(null);
					}
				}

				if (Calculate.CalcScreenDiagonal(this.getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
					// remove and disable "right-lefthanded mode" on small
					// screens
					Preference rightlefthandedModePref = findPreference(getString(R.string.pref_key_rightlefthanded));
					if (rightlefthandedModePref != null) {
						rightlefthandedModePref.setEnabled(false);
						
						PreferenceGroup sigPrefs = (PreferenceGroup) findPreference(getResources()
								.getString(R.string.pref_key_signaturePrefs));
						if (sigPrefs != null)
							sigPrefs.removePreference(rightlefthandedModePref);
					}

					// remove and disable "Size of Signature field" on small
					// screens
					Preference sigFieldSize = findPreference(getString(R.string.pref_key_sigfieldSize));
					if (sigFieldSize != null) {
						sigFieldSize.setEnabled(false);
						
						PreferenceGroup sigPrefs = (PreferenceGroup) findPreference(getResources()
								.getString(R.string.pref_key_signaturePrefs));
						if (sigPrefs != null)
							sigPrefs.removePreference(sigFieldSize);
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SecurityPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_signonphone_security);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_server_username)));
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_server_password)));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ServiceProviderPreferenceFragment extends
			PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_signonphone_customers);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_service_provider)));
			bindSummary(findPreference(getString(R.string.pref_key_signonphone_custom_url)));

			// initialize the list of customers
			ListPreference customerList = (ListPreference) findPreference(getString(R.string.pref_key_signonphone_service_provider));
			// This reads the static fields filled in the activity's onCreate, so it relies on that
			// activity having been created first.
			if (currentCustomer != null && customerNames != null) {
				customerList
						.setEntries(customerNames.toArray(new String[customerNames
								.size()]));
				customerList
						.setEntryValues(customerNames.toArray(new String[customerNames
								.size()]));

				customerList.setDefaultValue(currentCustomer);

				if (!currentCustomer.mCustomerName.equals("CustomURL"))
					customerList.setSummary(currentCustomer.mCustomerName);
			} else {
				customerList.setEntries(new String[0]);
				customerList.setEntryValues(new String[0]);
			}

			// set reset listener if user wishes to reset the ui
			Preference reset = findPreference(this
					.getString(R.string.pref_key_signonphone_reset));
			reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The context is cast to this activity, so this fragment must be hosted by
					// SignOnPhoneSettingsActivity.
					sResetUI = true;
					((SignOnPhoneSettingsActivity) (preference.getContext()))
							.finish();
					return true;
				}
			});
		}
	}

	/** The two-pane headers open only this screen's own preference fragments. */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(SignOnPhoneSettingsActivity.class.getName() + "$");
	}
}
