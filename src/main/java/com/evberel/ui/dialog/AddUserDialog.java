/*
 * Dialog fragment that asks for a user id, prefilled from its argument, and a display name, and
 * reports the pressed button to the host activity. The host must implement AddUserDialogListener.
 * Both callbacks pass the dialog itself, so the host reads the entered text through getDisplayName
 * and getUserId. Those getters only work after onCreateDialog has inflated the fields.
 */
package com.evberel.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class AddUserDialog extends AllowingStateLossDialogFragment {
	AddUserDialogListener listener;
	
	private EditText displayNameField, userIdField;
	
	public interface AddUserDialogListener {
		public void onAddUserDialogPositiveClick(AddUserDialog dialog);
		public void onAddUserDialogNegativeClick(AddUserDialog dialog);
	}
	
	/**
	 * The id is kept in the arguments bundle under the key onCreateDialog reads, so it survives
	 * the fragment being recreated.
	 */
	public static final AddUserDialog newInstance(String userID) {
		final AddUserDialog dialog = new AddUserDialog();
		final Bundle args = new Bundle(1);
		args.putString("extra_user_id", userID);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
				
		try {
			// Failing the cast here exposes a host without the listener as soon as the dialog
			// attaches, not at the first click.
			listener = (AddUserDialogListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AddUserDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String userID = getArguments().getString("extra_user_id");
		
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(getString(R.string.dialog_add_user_title));
		
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_user_add, null);
		dialogBuilder.setView(layout);
		
		userIdField = (EditText)layout.findViewById(R.id.editTextDialogAddUserId);
		userIdField.setText(userID);
		displayNameField = (EditText)layout.findViewById(R.id.editTextDialogDisplayName);
		
		final AddUserDialog dialog = this;
		dialogBuilder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				listener.onAddUserDialogNegativeClick(dialog);
			}
		});
		
		dialogBuilder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				listener.onAddUserDialogPositiveClick(dialog);
			}
		});
		
		return dialogBuilder.create();
	}
	
	/**
	 * Reads the field's current text, so calling it from the positive callback returns what the
	 * user typed.
	 */
	public String getDisplayName() {
		return displayNameField.getText().toString();
	}
	
	public String getUserId() {
		return userIdField.getText().toString();
	}
	
}
