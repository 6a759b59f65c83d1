/*
 * Shows a plain alert whose title, message and neutral button label all come from the caller.
 * newInstance stores the three strings in the fragment arguments, and onCreateDialog reads them
 * back to build an AlertDialog.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class EnrollRejectedDialog extends AllowingStateLossDialogFragment{
	
	/**
	 * All three texts come from the caller and live in the arguments, so they survive re-creation.
	 */
	public static final EnrollRejectedDialog newInstance(String title, String message, String neutralButton){
		final EnrollRejectedDialog dialog = new EnrollRejectedDialog();
		// The capacity of 2 is only an initial size hint, and the bundle still holds all three
		// strings.
		final Bundle bundle = new Bundle(2);
		bundle.putString("extra_title", title);
		bundle.putString("extra_message", message);
		bundle.putString("extra_button", neutralButton);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		String title = getArguments().getString("extra_title");
		String message = getArguments().getString("extra_message");
		String neutralButton = getArguments().getString("extra_button");
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		
		// The click listener needs this fragment in order to dismiss it, so the outer instance is
		// captured in a final local.
		final EnrollRejectedDialog dialog = this;
		// The only button dismisses the dialog. No listener is notified.
		dialogBuilder.setTitle(title).setMessage(message).setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss();				
			}
		});
		return dialogBuilder.create();
	}
}
