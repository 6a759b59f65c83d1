/*
 * Dialog fragment collecting a user id and a profile name for enrollment and reporting the pressed
 * button to the host activity. newInstance stores every setting in the arguments bundle.
 * onCreateDialog reads them back to prefill the fields, mark required fields and choose which
 * field gets focus. The positive callback passes the two required flags and whether enrollment
 * should follow, so the host can check the values it reads through getUserId and getProfileName.
 * The host must implement UserDataDialogListener.
 */
package com.evberel.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class UserDataDialog extends AllowingStateLossDialogFragment
{

	private UserDataDialogListener listener;

	private EditText userIdField, profileNameField;

	public interface UserDataDialogListener
	{
		public void onUserDataDialogPositiveClick(UserDataDialog dialog, boolean userIdRequired, boolean profileNameRequired, boolean enrollAfterOk);

		public void onUserDataDialogNegativeClick(UserDataDialog dialog);
	}

	public static final UserDataDialog newInstance(String userId, String profileName, boolean userIdRequired)
	{
		// Delegates with focus index 0, so the user id field receives focus.
		return newInstance(userId, profileName, false, false, 0, userIdRequired);
	}

	public static final UserDataDialog newInstance(String userId, String profileName, boolean userIdRequired, boolean profileNameRequired,
			int iDEditTextWithFocus, boolean enrollAfterOk)
	{
		final UserDataDialog dialog = new UserDataDialog();
		final Bundle args = new Bundle(6);
		args.putString("extra_userid", userId);
		args.putString("extra_profile_name", profileName);
		args.putBoolean("extra_userid_required", userIdRequired);
		args.putBoolean("extra_profile_name_required", profileNameRequired);
		// Focus index read by onCreateDialog: 0 selects the user id field, 1 the profile name
		// field, and any other value requests no focus.
		args.putInt("focus", iDEditTextWithFocus);
		args.putBoolean("enroll_after_ok", enrollAfterOk);//Gibt an, ob nach dem Druecken von Ok ein Enrollvorgang zu starten ist
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// Rethrowing with the interface name exposes a host without the listener as soon as
			// the dialog attaches.
			listener = (UserDataDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement UserDataDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(getString(R.string.dialog_enroll_data_title));

		String profileName = getArguments().getString("extra_profile_name");
		String userId = getArguments().getString("extra_userid");
		int editTextWithFocus = getArguments().getInt("focus");

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_enrollment_data, null);
		dialogBuilder.setView(layout);

		// Profile Name
		profileNameField = (EditText) layout.findViewById(R.id.editTextDialogProfileName);
		profileNameField.setText(profileName);
		// A required field gets its own hint color and an asterisk after its hint text; an
		// optional field keeps the layout's hint.
		if (getArguments().getBoolean("extra_profile_name_required"))
		{
			profileNameField.setHintTextColor(Color.parseColor("#ff6969"));
			profileNameField.setHint(getString(R.string.enroll_profileName) + " *");
		}

		// User Id
		userIdField = (EditText) layout.findViewById(R.id.editTextDialogUserId);
		userIdField.setText(userId);
		if (getArguments().getBoolean("extra_userid_required"))
		{
			userIdField.setHintTextColor(Color.parseColor("#ff6969"));
			userIdField.setHint(getString(R.string.enroll_UserId) + " *");
		}

		// Focus auf das richtige Edittext Feld setzen
		if (editTextWithFocus == 0)
		{
			userIdField.requestFocus();
		}
		else if (editTextWithFocus == 1)
		{
			profileNameField.requestFocus();
		}

		final UserDataDialog dialog = this;
		dialogBuilder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				listener.onUserDataDialogNegativeClick(dialog);
			}
		});

		dialogBuilder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				// The flags are read from the arguments at click time and are the same values
				// newInstance stored.
				listener.onUserDataDialogPositiveClick(dialog, getArguments().getBoolean("extra_userid_required"), getArguments().getBoolean("extra_profile_name_required"),
						getArguments().getBoolean("enroll_after_ok"));
			}
		});

		return dialogBuilder.create();
	}

	public String getProfileName()
	{
		// Returns the field's current text, so it reflects edits made before the button press.
		return profileNameField.getText().toString();
	}

	public String getUserId()
	{
		return userIdField.getText().toString();
	}

}
