package com.evberel.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import com.evberel.signonphone.Customer;

import cz.caltelix.portablecheckin.SIGNificant;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a tablet the settings screens open in two panes, with their headers' own fragments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SettingsTabletTest
{
	@Test
	public void settingsScreensOpenInTwoPanes()
	{
		// the main settings are opened from the main screen, which sets up the app's context
		Robolectric.buildActivity(SIGNificant.class).setup();
		assertTrue(Robolectric.buildActivity(MainSettingsActivity.class).setup().get().onIsMultiPane());
		assertTrue(Robolectric.buildActivity(EnrollmentSettingsActivity.class).setup().get().onIsMultiPane());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignOnPhoneSettingsActivity.class);
		intent.putStringArrayListExtra(SignOnPhoneSettingsActivity.BUNDLE_CUSTOMER_NAMES, new ArrayList<String>());
		intent.putExtra(SignOnPhoneSettingsActivity.BUNDLE_CURRENT_CUSTOMER, (Parcelable) new Customer("http://127.0.0.1:8080/SignOnPhone.svc"));
		assertTrue(Robolectric.buildActivity(SignOnPhoneSettingsActivity.class, intent).setup().get().onIsMultiPane());
	}
}
