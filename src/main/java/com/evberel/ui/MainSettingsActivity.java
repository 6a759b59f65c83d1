/*
 * Builds the app's settings screen in one of two layouts. Below Honeycomb, or on screens smaller
 * than xlarge, onPostCreate stacks the general, display, attachment, signature and security
 * preference XML into one screen, with category headers added in code. Otherwise onBuildHeaders
 * loads a header list, and each nested PreferenceFragment loads one of those XML files. Both paths
 * run the same setup: bindSummary attaches the shared static summaryListener, device checks hide
 * pen and small-screen options, and the finish/reject toggle is titled or removed. Clicks on the
 * licensing and spectator password entries reach onPreferenceClick, which lists stored license
 * entries or starts lock pattern creation.
 */
package com.evberel.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Displays the Main Settings Activity
 *
 */
public class MainSettingsActivity extends PreferenceActivity implements OnPreferenceClickListener
{
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        // Called on every user edit of a bound preference and once by bindSummary with the stored
        // value. Because the listener is static, it reads string resources through
        // DocumentImage.getAppContext() rather than an activity.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The summary is built from the value's string form, so every branch below works on
            // text, whatever type the preference holds.
            String stringValue = value.toString();

            if (preference instanceof ListPreference)
            {

                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue matches against the stored entry values, not the visible
                // entries. For example, a stored value at position 1 of the values array shows
                // entries[1] as the summary. A value that matches no entry gives -1, and the
                // summary is cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0 ?
                                        listPreference.getEntries()[index] : null);
            }
            else if (DocumentImage.getAppContext().getString(R.string.pref_key_server_password).equals(preference.getKey()))
            {
                // don't display the password in plain text (when not blank)
                if (stringValue.length() > 0)
                    preference.setSummary("*****");
                else
                    preference.setSummary(stringValue);
            }
            else
            {
                // Any other bound preference, such as the server URL or a folder path, shows its
                // raw value as the summary.
                preference.setSummary(stringValue);
            }
            // Returning true lets the framework store the new value. Returning false here would
            // reject every edit of a bound preference.
            return true;
        }
    };

    /**
     * Indicates if a pattern is set.
     * 
     * @param context
     *            The context.
     * 
     * @return {@code true} if pattern is set, {@code false} otherwise
     */
    private static boolean isPatternSet(Context context) {
        // Reads the pattern that the lock pattern library has stored for this context.
        char[] pattern = Settings.Security.getPattern(context);
        // Only null counts as "no pattern", so any stored array, even an empty one, counts as set.
        return pattern != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getActionBar returns null when the theme provides no action bar, so both calls are
			// guarded.
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setDisplayUseLogoEnabled(true);
			}
        }
    }

    @SuppressWarnings("deprecation")
    /** Ignore preference deprecation */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // True below Honeycomb or when the screen size class is below xlarge. onIsMultiPane and
        // onBuildHeaders repeat this exact test, so all three always agree on which layout is in
        // use.
        boolean bIsLegacyPreference = (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
                || !((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // load different settings depending on the api version and screen size
        if (bIsLegacyPreference) { // single-pane preferences
            // Each addPreferencesFromResource call appends to the same preference screen.
            // Categories therefore appear in the order of these calls, each category header
            // directly before the XML it introduces.
            addPreferencesFromResource(R.xml.pref_main_general);

            // CATEGORY: Display

            PreferenceCategory displayCat = new PreferenceCategory(this);
            // The display and signature categories get the same keys the two-pane fragments look
            // up. The attachments category below gets no key, so findPreference cannot reach it.
            displayCat.setKey(getString(R.string.pref_key_displayPrefs));
            displayCat.setTitle(R.string.pref_title_displayPrefs);
            this.getPreferenceScreen().addPreference(displayCat);

            addPreferencesFromResource(R.xml.pref_main_display);

            // CATEGORY: Attachments

            PreferenceCategory mediaCat = new PreferenceCategory(this);
            mediaCat.setTitle(R.string.pref_title_attachmentPrefs);
            this.getPreferenceScreen().addPreference(mediaCat);

            addPreferencesFromResource(R.xml.pref_main_attachment);

            // CATEGORY: Signature Input

            PreferenceCategory signatureCat = new PreferenceCategory(this);
            signatureCat.setKey(getString(R.string.pref_key_signaturePrefs));
            signatureCat.setTitle(R.string.pref_title_signaturePrefs);
            this.getPreferenceScreen().addPreference(signatureCat);

            addPreferencesFromResource(R.xml.pref_main_signature);

            // CATEGORY: Security

            PreferenceCategory securityCat = new PreferenceCategory(this);
            securityCat.setKey(getString(R.string.pref_key_securityPrefs));
            securityCat.setTitle(R.string.pref_title_securityPrefs);
            this.getPreferenceScreen().addPreference(securityCat);

            addPreferencesFromResource(R.xml.pref_main_security);

            // GENERAL Settings

            bindSummary(this.findPreference(getString(R.string.pref_key_sigdata_folder)));
            // Precondition for bindSummary: each key must exist on the loaded screen, or the null
            // preference fails when its listener is set. Each must also store a String, because
            // the immediate summary update reads the value with SharedPreferences.getString, which
            // throws ClassCastException for other stored types.
            bindSummary(this.findPreference(getString(R.string.pref_key_server_url)));
            bindSummary(this.findPreference(getString(R.string.pref_key_server_username)));
            bindSummary(this.findPreference(getString(R.string.pref_key_server_password)));
            bindSummary(this.findPreference(getString(R.string.pref_key_save_file_mode)));
            bindSummary(this.findPreference(getString(R.string.pref_key_send_file_mode)));
            bindSummary(this.findPreference(getString(R.string.pref_key_autosync_intervall)));

            bindSummary(this.findPreference(getString(R.string.pref_key_gfx_resolution)));

            // These three booleans come from resources, not user settings. They decide whether the
            // user may change the finish/reject buttons at all.
            boolean userButtonOption = getResources().getBoolean(R.bool.pref_default_user_option_actionbar_finish_reject);
            boolean finishDefault = getResources().getBoolean(R.bool.pref_default_actionbar_finish);
            boolean rejectDefault = getResources().getBoolean(R.bool.pref_default_actionbar_reject);
            CheckBoxPreference preference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_actionbar_finish_reject_buttons));

            // Matches DisplayPreferenceFragment's handling of this checkbox, except that here it
            // is removed from the whole screen.
            if (preference != null)
            {
                // enabled only if the user option is allowed and at least one button is shown by default
                boolean bEnabled = userButtonOption && (finishDefault || rejectDefault);
                preference.setEnabled(bEnabled);

                if (bEnabled)
                {
                    // Builds the button label for the title and summary. With finish title F and
                    // reject title R: both defaults true gives "F-/R-", only finish gives "F-",
                    // and only reject gives "R-". The string is then substituted into the title
                    // and hint format strings.
                    StringBuffer sb = new StringBuffer();
                    if (finishDefault)
                    {
                        sb.append(getString(R.string.opt_finish_title) + "-");
                        if (rejectDefault)
                        {
                            sb.append("/");
                        }
                    }
                    if (rejectDefault)
                    {
                        sb.append(getString(R.string.opt_reject_title) + "-");
                    }
                    preference.setTitle(String.format(getString(R.string.pref_title_actionbar_finish_reject_buttons), sb.toString()));
                    preference.setSummary(String.format(getString(R.string.pref_hint_actionbar_finish_reject_buttons), sb.toString()));

                }
                else
                {
                    // When the option is disabled, the checkbox is removed outright rather than
                    // shown greyed out.
                    getPreferenceScreen().removePreference(preference);
                }

            }

            // ATTACHMENT Settings
            bindSummary(this.findPreference(getString(R.string.pref_key_fotoSize)));
            // The attachment entries use the same bindSummary preconditions as the general ones.
            bindSummary(this.findPreference(getString(R.string.pref_key_max_attachment_size)));

            // SIGNATURE INPUT Settings
            bindSummary(this.findPreference(getString(R.string.pref_key_leftrightlanguage)));
            // Handedness and signature field size may be removed further down on small screens.
            // Binding them first is harmless, because removal only takes them off the screen.
            bindSummary(this.findPreference(getString(R.string.pref_key_rightlefthanded)));
            bindSummary(this.findPreference(getString(R.string.pref_key_sigfieldSize)));
            bindSummary(this.findPreference(getString(R.string.pref_key_sigthickness)));
            bindSummary(this.findPreference(getString(R.string.pref_key_sigcolor)));

            // SECURITY Settings
            bindSummary(this.findPreference(getString(R.string.pref_key_spectator_mode_time)));

            // AboutAppPreferences
            Preference licensing = findPreference(getString(R.string.pref_key_licensing));
            // The activity handles this click itself. onPreferenceClick recognises it by comparing
            // the licensing key.
            licensing.setOnPreferenceClickListener(this);
            // The summary shows the device id from DeviceUuidFactory instead of a stored value, so
            // this entry is not passed to bindSummary.
            licensing.setSummary(DeviceUuidFactory.getDeviceIdAsString());

            // The single | operators evaluate every detector call, unlike ||. Snapdragon tablets
            // are included here, so on those devices pen mode and the small-screen options stay.
            // This matches bHasPalmDetection in SignaturePreferenceFragment.
            if (!(PenDeviceDetector.isFlyer(this) |
                  PenDeviceDetector.isGalaxyNote(this) |
                  PenDeviceDetector.isThinkPad() |
                  PenDeviceDetector.isFonepad()|
                  PenDeviceDetector.isQualcommSnapdragonTablet(this)))
            {
                // remove the "Use Pen Mode" preference
                Preference pref = findPreference(getResources().getString(R.string.pref_key_usepenmode));
                // The palm protection and auto pen detection changes below happen only when the
                // pen mode entry was found and removed.
                if (pref != null)
                {
                    (pref).setEnabled(false);

                    // A removed preference is no longer shown, but its stored value stays in
                    // shared preferences.
                    getPreferenceScreen().removePreference(pref);

                    // enable the palm protection option
                    pref = findPreference(getResources().getString(R.string.pref_key_usepalmprotection));
                    // Clearing the dependency detaches palm protection from the removed pen mode
                    // preference. Otherwise it would keep following that preference's state and
                    // stay disabled. Auto pen detection below is treated the same way.
                    if (pref != null)
                    {
                        (pref).setEnabled(true);
                        (pref).setDependency(null);
                    }
                    // enable the auto pen detection option
                    pref = findPreference(getResources().getString(R.string.pref_key_useautopendetection));
                    if (pref != null)
                    {
                        (pref).setEnabled(true);
                        (pref).setDependency(null);
                    }

                }

                // This test is nested in the no-pen-device branch. Handedness and signature field
                // size are removed only on such devices with a diagonal at or below
                // FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL. Pen devices keep them at any
                // screen size.
                if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
                {
                    // Each lookup is null-checked, so a screen without these keys simply skips its
                    // removal.
                    Preference prefRightleftHanded = findPreference(getResources().getString(R.string.pref_key_rightlefthanded));
                    if (prefRightleftHanded != null)
                    {
                        (prefRightleftHanded).setEnabled(false);
                        getPreferenceScreen().removePreference(prefRightleftHanded);
                    }
                    Preference prefSigfieldSize = findPreference(getResources().getString(R.string.pref_key_sigfieldSize));
                    if (prefSigfieldSize != null)
                    {
                        (prefSigfieldSize).setEnabled(false);
                        getPreferenceScreen().removePreference(prefSigfieldSize);
                    }
                }

            }

        }
    }

    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the action bar Up button enabled in onCreate. Other items go to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this activity, within the current task.
                // Returning true marks the item as handled.
                NavUtils.navigateUpFromSameTask(this);
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onResume() {
		super.onResume();

	    // This runs on every resume, including the return from the pattern creation screen, so the
	    // title switches from "set" to "change" once a pattern has been stored. It finds the entry
	    // only when it sits on this activity's own screen; in two-pane mode,
	    // SecurityPreferenceFragment sets it up instead.
	    Preference prefCreatePassword = findPreference(getString(R.string.pref_key_spectator_set_password));
	    if (prefCreatePassword != null)
	    {
	    	// Replaces any earlier click listener on this entry with a direct call to
	    	// launchPasswordSetup.
	    	prefCreatePassword.setOnPreferenceClickListener(new OnPreferenceClickListener()
	    	{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					launchPasswordSetup();
					// Returning false leaves the click unconsumed, so the framework's default
					// click handling still runs.
					return false;
				}
			});

			// The title and summary depend on whether the lock pattern library currently has a
			// stored pattern.
			if (isPatternSet(DocumentImage.getAppContext()))
			{
				prefCreatePassword.setTitle(getString(R.string.pref_title_spectator_change_password));
				prefCreatePassword.setSummary(getString(R.string.pref_hint_spectator_change_password));
			}
			else
			{
				prefCreatePassword.setTitle(getString(R.string.pref_title_spectator_set_password));
				prefCreatePassword.setSummary(getString(R.string.pref_hint_spectator_set_password));
			}
	    }
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
    	// The first test needs Gingerbread and an xlarge screen. Combined with the negated legacy
    	// test, the method returns true only on Honeycomb or later with an xlarge screen.
    	boolean bIsMultipane = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	boolean bIsLegacyPreference = (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
                || !((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // Two panes are used exactly when onPostCreate skipped the single-screen build and
        // onBuildHeaders loaded headers.
        return bIsMultipane && !bIsLegacyPreference;
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
    	// In the single-pane case the header list stays empty, and the preferences built in
    	// onPostCreate are shown instead.
    	boolean bIsLegacyPreference = (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
                || !((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if (!bIsLegacyPreference) {
            loadHeadersFromResource(R.xml.pref_main_headers, target);
        }
    }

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
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Handles clicks routed here from the activity's own licensing entry and from the
        // fragments that set the activity as their listener. The keys are compared as strings.
        if (preference.getKey().equals(DocumentImage.getAppContext().getString(R.string.pref_key_licensing)))
        {
            // Reads every entry of the separate license preferences store, whatever the value
            // types.
            Map<String, ?> prefs = DocumentImage.getLicensePreference().getAll();

            // An empty store shows no dialog, so the click has no visible effect.
            if (prefs.size() > 0)
            {
                Set<String> keys = prefs.keySet();
                // The array is sized to the key count. It is filled in the map's iteration order,
                // one item per entry.
                CharSequence[] items = new CharSequence[keys.size()];
                
                int i = 0;
                for (String key : keys)
                {
                    // Each item shows the key and its value on two lines. For example, key "k"
                    // with value 5 shows as "k\n5". A null value appears as "null" through string
                    // concatenation.
                    items[i++] = key + "\n" + prefs.get(key);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(DocumentImage.getAppContext().getString(R.string.license_license));
                // Items only display data. Tapping one dismisses the dialog and does nothing else.
                builder.setItems(items, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                } });
                builder.create().show();
            }
        }
        else if (preference.getKey().equals(getString(R.string.pref_key_spectator_set_password)))
        {
            // Reached in two-pane mode, where SecurityPreferenceFragment sets the activity as this
            // entry's click listener.
            launchPasswordSetup();
        }
        // Always returns false, so default click handling also runs for both keys.
        return false;
    }

    /**
     * This fragment shows the general preferences only.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        // Static and public, so other code can reach the auto sync preference. It is null until
        // the first fragment's onCreate, and each later onCreate overwrites it with the newest
        // fragment's preference.
        public static Preference sAutoSync = null;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_main_general);

            bindSummary(this.findPreference(getString(R.string.pref_key_sigdata_folder)));
            bindSummary(this.findPreference(getString(R.string.pref_key_server_url)));
            bindSummary(this.findPreference(getString(R.string.pref_key_server_username)));
            bindSummary(this.findPreference(getString(R.string.pref_key_server_password)));
            bindSummary(this.findPreference(getString(R.string.pref_key_save_file_mode)));
            bindSummary(this.findPreference(getString(R.string.pref_key_send_file_mode)));
            bindSummary(this.findPreference(getString(R.string.pref_key_autosync_intervall)));
            // sAutoSync is not bound to a summary; only the reference is kept.
            sAutoSync = this.findPreference(getString(R.string.pref_key_autosync));

            Preference licensing = findPreference(getString(R.string.pref_key_licensing));
            // The cast requires the hosting activity to implement OnPreferenceClickListener, as
            // MainSettingsActivity does. Licensing clicks then reach the activity's
            // onPreferenceClick.
            licensing.setOnPreferenceClickListener((OnPreferenceClickListener) getActivity());
            licensing.setSummary(DeviceUuidFactory.getDeviceIdAsString());
        }
    }

    /**
     * This fragment shows display option preferences only.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public static class DisplayPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs the same finish/reject setup as the single-pane path. It differs only in how
            // the checkbox is removed.
            addPreferencesFromResource(R.xml.pref_main_display);

            bindSummary(this.findPreference(getString(R.string.pref_key_gfx_resolution)));

            boolean userButtonOption = getResources().getBoolean(R.bool.pref_default_user_option_actionbar_finish_reject);
            boolean finishDefault = getResources().getBoolean(R.bool.pref_default_actionbar_finish);
            boolean rejectDefault = getResources().getBoolean(R.bool.pref_default_actionbar_reject);
            // The cast assumes this key belongs to a CheckBoxPreference in pref_main_display.
            CheckBoxPreference preference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_actionbar_finish_reject_buttons));

            if (preference != null)
            {
                // enabled only if the user option is allowed and at least one button is shown by default
                boolean bEnabled = userButtonOption && (finishDefault || rejectDefault);
                preference.setEnabled(bEnabled);

                if (bEnabled)
                {
                    StringBuffer sb = new StringBuffer();
                    if (finishDefault)
                    {
                        sb.append(getString(R.string.opt_finish_title) + "-");
                        if (rejectDefault)
                        {
                            sb.append("/");
                        }
                    }
                    if (rejectDefault)
                    {
                        sb.append(getString(R.string.opt_reject_title) + "-");
                    }
                    preference.setTitle(String.format(getString(R.string.pref_title_actionbar_finish_reject_buttons), sb.toString()));
                    preference.setSummary(String.format(getString(R.string.pref_hint_actionbar_finish_reject_buttons), sb.toString()));

                }
                else
                {
                    // The checkbox is removed from the display category found by key. If that
                    // group is missing, the checkbox stays on screen but disabled, because
                    // setEnabled(false) has already run.
                    PreferenceGroup pgDisplayPrefs = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_key_displayPrefs));
                    if (pgDisplayPrefs != null)
                    {
                        pgDisplayPrefs.removePreference(preference);
                    }
                }
            }
        }
    }

    /**
     * This fragment shows attachment preferences only.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public static class AttachmentPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads only the attachment XML and binds the same two summaries as the single-pane
            // path.
            addPreferencesFromResource(R.xml.pref_main_attachment);

            bindSummary(this.findPreference(getString(R.string.pref_key_fotoSize)));
            bindSummary(this.findPreference(getString(R.string.pref_key_max_attachment_size)));
        }
    }

    
    /**
     * This fragment shows signature input preferences only.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public static class SignaturePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Binds the same five signature summaries as the single-pane path, using the same
            // bindSummary preconditions.
            addPreferencesFromResource(R.xml.pref_main_signature);

            bindSummary(this.findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindSummary(this.findPreference(getString(R.string.pref_key_rightlefthanded)));
            bindSummary(this.findPreference(getString(R.string.pref_key_sigfieldSize)));
            bindSummary(this.findPreference(getString(R.string.pref_key_sigthickness)));
            bindSummary(this.findPreference(getString(R.string.pref_key_sigcolor)));

            // The single | operators call every detector.
            boolean bHasEnabledStylusSupport = PenDeviceDetector.isFlyer(getActivity()) | PenDeviceDetector.isGalaxyNote(getActivity()) | PenDeviceDetector.isThinkPad() | PenDeviceDetector.isFonepad();
            // Covers the same devices as the combined check in onPostCreate. The Snapdragon test
            // is added only here.
            boolean bHasPalmDetection = bHasEnabledStylusSupport | PenDeviceDetector.isQualcommSnapdragonTablet(getActivity());
            // Removals below go through this category, found by the key that the single-pane path
            // also gives it. When it is missing, entries are only disabled and stay visible.
            PreferenceGroup pgSettingsCat = (PreferenceGroup)findPreference(getResources().getString(R.string.pref_key_signaturePrefs));
            
            // The same rules as the single-pane path. Without pen hardware, pen mode goes and its
            // dependants are enabled. On small screens, handedness and field size also go.
            if (!bHasPalmDetection)
            {
                // remove the "Use Pen Mode" preference
                Preference pref = findPreference(getResources().getString(R.string.pref_key_usepenmode));
                if (pref != null)
                {
                    (pref).setEnabled(false);

                    if (pgSettingsCat != null)
                        pgSettingsCat.removePreference(pref);

                    // enable the palm protection option
                    pref = findPreference(getResources().getString(R.string.pref_key_usepalmprotection));
                    if (pref != null)
                    {
                        (pref).setEnabled(true);
                        (pref).setDependency(null);
                    }
                    // enable the auto pen detection option
                    pref = findPreference(getResources().getString(R.string.pref_key_useautopendetection));
                    if (pref != null)
                    {
                        (pref).setEnabled(true);
                        (pref).setDependency(null);
                    }

                }

                // Reached only on devices without detected pen hardware. The comparison is
                // inclusive, so a diagonal equal to the minimum also removes the two entries.
                if (Calculate.CalcScreenDiagonal(getResources())  <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
                {
                    Preference prefRightleftHanded = findPreference(getResources().getString(R.string.pref_key_rightlefthanded));
                    if (prefRightleftHanded != null)
                    {
                        (prefRightleftHanded).setEnabled(false);
                        if (pgSettingsCat != null)
                            pgSettingsCat.removePreference(prefRightleftHanded);
                    }
                    
                    Preference prefSigfieldSize = findPreference(getResources().getString(R.string.pref_key_sigfieldSize));
                    if (prefSigfieldSize != null)
                    {
                        (prefSigfieldSize).setEnabled(false);
                        if (pgSettingsCat != null)
                            pgSettingsCat.removePreference(prefSigfieldSize);
                    }
                }
            }
        }
    }

    /**
     * This fragment shows security preferences only.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public static class SecurityPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // In two-pane mode, this is the only place the spectator password entry is set up. The
            // activity's onResume finds it only on its own single-pane screen.
            addPreferencesFromResource(R.xml.pref_main_security);

            // The spectator time entry uses the same bindSummary preconditions as the other bound
            // entries.
            bindSummary(this.findPreference(getString(R.string.pref_key_spectator_mode_time)));

            Preference prefCreatePassword = findPreference(getString(R.string.pref_key_spectator_set_password));
            
            if (prefCreatePassword != null)
            {
            	// Click handling goes to the activity's onPreferenceClick, which matches this key
            	// and calls launchPasswordSetup. The cast requires the host to implement
            	// OnPreferenceClickListener.
            	prefCreatePassword.setOnPreferenceClickListener((OnPreferenceClickListener)getActivity());
            	// The title is decided once, when the fragment is created. Unlike the activity's
            	// onResume, nothing here refreshes it after a pattern is stored.
            	if (isPatternSet(DocumentImage.getAppContext()))
            	{
            		prefCreatePassword.setTitle(getString(R.string.pref_title_spectator_change_password));
            		prefCreatePassword.setSummary(getString(R.string.pref_hint_spectator_change_password));
            	}
            	else
            	{
            		prefCreatePassword.setTitle(getString(R.string.pref_title_spectator_set_password));
            		prefCreatePassword.setSummary(getString(R.string.pref_hint_spectator_set_password));
            	}
            }
        }
    }
    
	/**
	 * Prepares the lock pattern library's settings, then opens its pattern creation screen. Both
	 * setting writes must happen before startActivity so the new screen sees them. Auto-save makes
	 * the library store the created pattern itself, which isPatternSet later reads.
	 */
	private void launchPasswordSetup()
	{
		// force pattern save to disk
		Settings.Security.setAutoSavePattern(DocumentImage.getAppContext(), true);

		// check if stealth mode is enabled
		CheckBoxPreference prefStealthMode = (CheckBoxPreference) findPreference(getString(R.string.pref_key_stealth_mode));
		// When the stealth checkbox is not in this activity's screen (two-pane layout), its stored
		// value is read instead; an unset value counts as unchecked.
		Settings.Display.setStealthMode(DocumentImage.getAppContext(), (prefStealthMode != null) ? prefStealthMode.isChecked()
				: PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_stealth_mode), false));

		// launch the password creation activity
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, DocumentImage.getAppContext(),
				LockPatternActivity.class);
		// Started with startActivity, not for a result, so no pattern comes back here. The
		// activity's onResume instead reads the stored pattern to update the title.
		startActivity(intent);

	}

    /** The two-pane headers open only this screen's own preference fragments. */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts any class nested in this activity. For example, a name ending in
        // "MainSettingsActivity$SecurityPreferenceFragment" passes, while any top-level or other
        // class name is refused.
        return fragmentName.startsWith(MainSettingsActivity.class.getName() + "$");
    }
}
