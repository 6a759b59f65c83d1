/*
 * Dialog fragment asking again for server credentials, prefilled with the given username and
 * password, with a try-again button. The title comes from formatting the urlPre argument into a
 * resource pattern. The host activity must implement WrongUserCredentialsDialogListener, and both
 * callbacks pass the dialog. The host reads the new input through getUsername, getPassword and
 * saveCredentials, which need the fields set up by onCreateDialog.
 */
package com.evberel.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class WrongUserCredentialsDialog extends AllowingStateLossDialogFragment {

	WrongUserCredentialsDialogListener listener;

	private EditText usernameField, passwordField;
	private CheckBox saveCheckBox;

	public interface WrongUserCredentialsDialogListener {
		public void onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog dialog);

		public void onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog dialog);

	}

	public static final WrongUserCredentialsDialog newInstance(String urlPre, String username, String password) {
		final WrongUserCredentialsDialog dialog = new WrongUserCredentialsDialog();
		final Bundle args = new Bundle(3);
		// All three values travel in the arguments bundle under the keys onCreateDialog reads
		// back.
		args.putString("extra_url_pre", urlPre);
		args.putString("extra_username", username);
		args.putString("extra_password", password);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (WrongUserCredentialsDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WrongUserCredentialsDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String url_pre = getArguments().getString("extra_url_pre");
		final String username = getArguments().getString("extra_username");
		final String password = getArguments().getString("extra_password");

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		// The urlPre argument fills the placeholder of the title pattern.
		dialogBuilder.setTitle(String.format(getString(R.string.dialog_server_credentialsTitle), url_pre));
		dialogBuilder.setMessage(getString(R.string.dialog_server_credentialsMessage));

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.serverauthentication, null);
		dialogBuilder.setView(layout);

		// Username and password
		usernameField = (EditText) layout.findViewById(R.id.serverusername_dialog);
		usernameField.setText(username);

		passwordField = (EditText) layout.findViewById(R.id.serverpassword_dialog);
		passwordField.setText(password);

		// The checkbox keeps the layout's default state; only saveCredentials reads it.
		saveCheckBox = (CheckBox) layout.findViewById(R.id.checkBoxSave);

		final WrongUserCredentialsDialog dialog = this;
		dialogBuilder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				listener.onWrongUserCredentialsDialogNegativeClick(dialog);
			}
		});

		// The positive button reports a retry with the entered credentials instead of a plain OK.
		dialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				listener.onWrongUserCredentialsDialogPositiveClick(dialog);
			}
		});

		return dialogBuilder.create();
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return usernameField.getText().toString();
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return passwordField.getText().toString();
	}

	/**
	 * Reports whether the save box is ticked at the moment of the call; any storing is left to the
	 * host.
	 */
	public boolean saveCredentials() {
		return saveCheckBox.isChecked();
	}

}
