/*
 * Builds a one-button alert whose title and message depend on a DialogType stored in the
 * fragment's arguments. A caller creates it through newInstance, optionally passing a Bundle of
 * extra texts, or calls showGenericDialog, which first asks SdkManager whether the app shows this
 * type itself. When the dialog is created, getType reads the type back from the arguments, and the
 * switch picks localized strings or texts from that Bundle.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

/**
 * A dialog with a title, a message and an OK button, chosen by its DialogType. Types that name a
 * user or profile read it from the arguments; UNKNOWN_ERROR and TOTALLY_GENERIC take both texts
 * from them.
 */
public class GenericSimpleDialog extends AllowingStateLossDialogFragment {

	/**
	 * GENERIC_ERROR has no case of its own, so it falls to the default branch and shows the
	 * generic error message.
	 */
	public enum DialogType {
		ABOUT, PDFALREADYSIGNED, MAX_SIGNATURES, INVALID_START_PARAMETERS, TOTALLY_GENERIC,
		PROFILE_ALREADY_ENROLLED, BIOUSER_UNKNOWN, SIGNATURE_DECYPTION_FAILD, MALFORMED_URL,
		NETWORK_ERROR_GENERIC, GENERIC_ERROR, PROFILE_UNKNOWN, PROFILE_INACTIVE, NO_PROFILE_TO_COMPARE,
		BIOUSER_INACTIVE, INVALID_SIGNATURE, UNKNOWN_ERROR
	}

	/**
	 * The type is kept in the arguments, so it is still there when the fragment is recreated from
	 * saved state.
	 */
	private static final String KEY_TYPE = "DIALOG_TYPE";

	public static GenericSimpleDialog newInstance(DialogType type) {
		return newInstance(type, null);
	}

	public static GenericSimpleDialog newInstance(DialogType type, Bundle args) {
		GenericSimpleDialog dialog = new GenericSimpleDialog();
		// The caller's Bundle is copied, so adding the type never changes it, while its extra keys
		// stay readable in onCreateDialog.
		Bundle bundle = args != null ? new Bundle(args) : new Bundle();
		bundle.putSerializable(KEY_TYPE, type);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Shows the dialog unless the app's SDK listener says it handles this type itself.
	 */
	public static void showGenericDialog(Context context, FragmentManager fragmentManager, DialogType type) {
		// The type's name is the fragment tag, so the shown dialog can be found again by that
		// name.
		if (!SdkManager.sharedInstance().onShowDialog(type))
			newInstance(type).show(fragmentManager.beginTransaction(), type.toString());
	}

	/**
	 * getArguments is only set by newInstance, so an instance built any other way has nothing to
	 * read here.
	 */
	public DialogType getType() {
		return (DialogType) getArguments().getSerializable(KEY_TYPE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Every type keeps this error title except ABOUT, UNKNOWN_ERROR and TOTALLY_GENERIC.
		String title = getString(R.string.generic_dialog_title_error);
		String message;
		switch (getType()) {
		case ABOUT:
			title = getString(R.string.generic_dialog_title_about);
			message = getString(R.string.generic_dialog_msg_about, SdkManager.sSDK_Version);
			break;
		case PDFALREADYSIGNED: message = getString(R.string.generic_dialog_msg_pdf_already_signed); break;
		case MAX_SIGNATURES: message = getString(R.string.generic_dialog_msg_max_signatures); break;
		case INVALID_START_PARAMETERS: message = getString(R.string.generic_dialog_msg_invalid_start_parameters); break;
		case PROFILE_ALREADY_ENROLLED: message = getString(R.string.generic_dialog_msg_profile_already_enrolled); break;
		// The user or profile name comes from an argument key named after the type, such as
		// BIOUSER_UNKNOWN_BIOUSER, and is formatted into the message.
		case BIOUSER_UNKNOWN: message = getString(R.string.generic_dialog_msg_biouser_unknown, args.getString("BIOUSER_UNKNOWN_BIOUSER")); break;
		case SIGNATURE_DECYPTION_FAILD: message = getString(R.string.generic_dialog_msg_signature_decryption_failed); break;
		case MALFORMED_URL: message = getString(R.string.generic_dialog_msg_malformed_url); break;
		case NETWORK_ERROR_GENERIC: message = getString(R.string.error_network); break;
		case PROFILE_UNKNOWN: message = getString(R.string.generic_dialog_msg_profile_unknown, args.getString("PROFILE_UNKNOWN_PROFILE")); break;
		case PROFILE_INACTIVE: message = getString(R.string.generic_dialog_msg_profile_inactive, args.getString("PROFILE_INACTIVE_PROFILE")); break;
		case NO_PROFILE_TO_COMPARE: message = getString(R.string.generic_dialog_msg_no_profile_to_compare); break;
		case BIOUSER_INACTIVE: message = getString(R.string.generic_dialog_msg_biouser_inactive, args.getString("BIOUSER_INACTIVE_BIOUSER")); break;
		case INVALID_SIGNATURE: message = getString(R.string.generic_dialog_msg_invalid_signature); break;
		case UNKNOWN_ERROR:
			// A missing UNKNOWN_ERROR_TITLE keeps the default error title.
			title = args.getString("UNKNOWN_ERROR_TITLE", title);
			message = args.getString("UNKNOWN_ERROR_MESSAGE");
			break;
		case TOTALLY_GENERIC:
			// Unlike UNKNOWN_ERROR, these texts get no fallback from resources.
			title = args.getString("TITLETEXT");
			message = args.getString("MESSAGETEXT");
			break;
		default: message = getString(R.string.error_generic);
		}
		// The OK button has no listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
