/*
 * Follows the spectator set-password preference through LockPatternActivity and back into the main
 * settings. SIGNificant is set up first, then the settings; the preference's click listener is
 * called directly and must start the create-pattern action. The pattern screen is then built from
 * that intent and driven through its view tree by child index: the content root's first child
 * holds the dot grid as its second child and the confirm control as its fourth. After the pattern
 * is confirmed, the screen finishes with RESULT_OK, and a pause and resume of the settings must
 * change the preference title to the change-password title.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.ViewGroup;

import com.evberel.signature_sdk.R;
import com.haibison.android.lockpattern.LockPatternActivity;

import cz.caltelix.portablecheckin.SIGNificant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    /**
     * The spectator password is a lock pattern: the settings start the pattern screen, the
     * pattern drawn there is saved, and the settings then offer to change it.
     */
    @Test
    public void spectatorPatternIsSetOnThePatternScreen() {
        // The main screen is set up first, as the tablet test does before opening the main
        // settings.
        Robolectric.buildActivity(SIGNificant.class, new Intent(Intent.ACTION_MAIN)).setup();
        ActivityController<MainSettingsActivity> settingsController = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        MainSettingsActivity settings = settingsController.get();
        Preference setPassword = settings.findPreference(settings.getString(R.string.pref_key_spectator_set_password));
        assertEquals(settings.getString(R.string.pref_title_spectator_set_password), setPassword.getTitle());

        // Calling the listener directly skips the list click and still starts the activity.
        setPassword.getOnPreferenceClickListener().onPreferenceClick(setPassword);
        Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, started.getAction());

        Activity patternScreen = Robolectric.buildActivity(LockPatternActivity.class, started).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) patternScreen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup dots = (ViewGroup) screen.getChildAt(1);
        // Four grid children are clicked in this order to form the pattern.
        for (int dot : new int[] { 0, 4, 8, 5 }) {
            dots.getChildAt(dot).performClick();
        }
        // The fourth child confirms the drawn pattern.
        screen.getChildAt(3).performClick();
        assertTrue(patternScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(patternScreen).getResultCode());

        // The new title is checked only after the settings pass through pause and resume.
        settingsController.pause().resume();
        assertEquals(settings.getString(R.string.pref_title_spectator_change_password), setPassword.getTitle());
    }
}
