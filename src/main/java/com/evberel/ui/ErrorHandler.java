/*
 * Turns the error code of a bioserver webservice ErrorResult into a GenericSimpleDialog type and
 * shows that dialog. Where a dialog names a user or a profile, the name travels in a Bundle. The
 * public handleError passes no names, while the protected overload takes them from the caller. The
 * fragment manager comes from the activity at construction and can be swapped later with
 * setFragmentManager. The last error message is kept for callers to read after the dialog has been
 * shown.
 */
package com.evberel.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.result.ErrorResult;

/**
 * This class will handle all possible errors that can occur in the bioserver
 * webservice (see ErrorResult)
 * 
 */
public class ErrorHandler {

	private FragmentActivity activity;

	private String lastErrorMessage;

	private FragmentManager fragmentManager;

	public ErrorHandler(FragmentActivity activity) {

		this.activity = activity;
		// The manager is fixed here; a manager passed to setFragmentManager later replaces it for
		// every following dialog.
		this.fragmentManager = this.activity.getSupportFragmentManager();
	}

	public void handleError (ErrorResult errorResult) {

		// Both names are null, so name-bearing dialogs such as BIOUSER_UNKNOWN get a Bundle whose
		// value is null.
		handleError(errorResult, null, null);
	}

	protected void handleError(ErrorResult errorResult, String bioUserName, String profileName) {

		// A null result shows no dialog and leaves lastErrorMessage unchanged.
		if (errorResult != null) {

			lastErrorMessage = errorResult.getErrorMessage();

			GenericSimpleDialog alertDialog = null;

			if (errorResult.getError().equals("DeviceProfileAlreadyEnrolled")) {

				alertDialog = GenericSimpleDialog.newInstance(DialogType.PROFILE_ALREADY_ENROLLED);

			} else if (errorResult.getError().equals("BioUserUnknown")) {

				Bundle b = new Bundle();
				b.putString("BIOUSER_UNKNOWN_BIOUSER", bioUserName);

				alertDialog = GenericSimpleDialog.newInstance(DialogType.BIOUSER_UNKNOWN, b);

			} else if (errorResult.getError().equals("EncryptedSignatureDataDecryptionFailed")) {

				alertDialog = GenericSimpleDialog.newInstance(DialogType.SIGNATURE_DECYPTION_FAILD);

			} else if (errorResult.getError().equals("Network_Generic_Error")) {

				ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo ni = cm.getActiveNetworkInfo();
				// A generic network error while a connection is active is reported as a malformed
				// URL. With no active network, or one that is not connected, the generic network
				// dialog is shown.
				if ((ni != null) && ni.isConnected()) {

					alertDialog = GenericSimpleDialog.newInstance(DialogType.MALFORMED_URL);
				} else {

					alertDialog = GenericSimpleDialog.newInstance(DialogType.NETWORK_ERROR_GENERIC);
				}

			} else if (errorResult.getError().equals("MalformedURLError")) {

				alertDialog = GenericSimpleDialog.newInstance(DialogType.MALFORMED_URL);

			} else if (errorResult.getError().equals("WebService_Generic_Error")) {

				alertDialog = GenericSimpleDialog.newInstance(DialogType.GENERIC_ERROR);

			} else if (errorResult.getError().equals("ProfileUnknown")) {

				Bundle b = new Bundle();
				b.putString("PROFILE_UNKNOWN_PROFILE", profileName);

				alertDialog = GenericSimpleDialog.newInstance(DialogType.PROFILE_UNKNOWN, b);

			} else if (errorResult.getError().equals("NoProfileToCompare")) {

				// A non-empty name, for example "A", gives the inactive-profile dialog naming "A".
				// A null or empty name gives the no-profile-to-compare dialog.
				if (profileName != null && profileName.length() > 0) {

					Bundle b = new Bundle();
					b.putString("PROFILE_INACTIVE_PROFILE", profileName);

					alertDialog = GenericSimpleDialog.newInstance(DialogType.PROFILE_INACTIVE, b);

				} else {

					alertDialog = GenericSimpleDialog.newInstance(DialogType.NO_PROFILE_TO_COMPARE);
				}

			} else if (errorResult.getError().equals("BioUserInactive")) {

				Bundle b = new Bundle();
				b.putString("BIOUSER_INACTIVE_BIOUSER", bioUserName);

				alertDialog = GenericSimpleDialog.newInstance(DialogType.BIOUSER_INACTIVE, b);

			} else if (errorResult.getError().equals("SignaturePlausibilityCheckFailed")) {

				alertDialog = GenericSimpleDialog.newInstance(DialogType.INVALID_SIGNATURE);

			} else if (errorResult.getError().equals("ProfileNotActive")) {

				Bundle b = new Bundle();
				b.putString("PROFILE_INACTIVE_PROFILE", profileName);

				alertDialog = GenericSimpleDialog.newInstance(DialogType.PROFILE_INACTIVE, b);

			} else {

				// Codes with no match of their own show the raw error code as the title and the
				// server's message as the body.
				Bundle b = new Bundle();
				b.putString("UNKNOWN_ERROR_TITLE", errorResult.getError());
				b.putString("UNKNOWN_ERROR_MESSAGE", errorResult.getErrorMessage());

				alertDialog = GenericSimpleDialog.newInstance(DialogType.UNKNOWN_ERROR, b);

			}

			// Each branch above assigns a dialog, so the dialog is always set here and is shown
			// under the tag "Generic_Error".
			alertDialog.show(fragmentManager.beginTransaction(), "Generic_Error");
		}
	}

	public String getLastErrorMessage() {

		return lastErrorMessage;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {

		this.fragmentManager = fragmentManager;
	}
}
