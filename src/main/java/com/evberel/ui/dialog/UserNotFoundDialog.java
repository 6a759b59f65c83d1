/*
 * Dialog fragment telling the user that a user id is unknown, with the id inserted into the
 * message, and offering a create button or cancel. The host activity must implement
 * UserNotFoundDialogDialogListener. The callbacks carry no arguments, so the host has to keep the
 * id itself if it needs it.
 */
package com.evberel.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evberel.signature_sdk.R;

public class UserNotFoundDialog extends AllowingStateLossDialogFragment {

	UserNotFoundDialogDialogListener listener;

	public interface UserNotFoundDialogDialogListener {
		public void onUserNotFoundDialogDialogPositiveClick();

		public void onUserNotFoundDialogDialogNegativeClick();
	}

	public static final UserNotFoundDialog newInstance(String userId) {
		final UserNotFoundDialog dialog = new UserNotFoundDialog();
		final Bundle args = new Bundle(1);
		// The key "UserId" must match the one read in onCreateDialog.
		args.putString("UserId", userId);

		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (UserNotFoundDialogDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement UserNotFoundDialogDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String userId = getArguments().getString("UserId");

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		// The resource string serves as a format pattern, with the user id filling its
		// placeholder.
		dialogBuilder.setMessage(String.format(getString(R.string.error_enroll_biouser_unknown_create), userId));

		dialogBuilder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				listener.onUserNotFoundDialogDialogNegativeClick();
			}
		});

		dialogBuilder.setPositiveButton(R.string.error_enroll_biouser_unknown_button, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// The positive button uses its own label resource rather than the shared OK text.
				listener.onUserNotFoundDialogDialogPositiveClick();
			}
		});

		return dialogBuilder.create();
	}
}
