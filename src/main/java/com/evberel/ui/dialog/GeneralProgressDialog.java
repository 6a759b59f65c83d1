/*
 * Builds a spinner progress dialog that cannot be cancelled, with its message read back from the
 * arguments written by newInstance.
 */
package com.evberel.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class GeneralProgressDialog extends AllowingStateLossDialogFragment{
        
    /**
     * Spinner dialog showing the passed message. It has no buttons, so the caller must dismiss it
     * when the work ends.
     */
    public static final GeneralProgressDialog newInstance(String message) {
        final GeneralProgressDialog dialog = new GeneralProgressDialog();
        final Bundle args = new Bundle(1);
        args.putString("extra_message", message);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String message = getArguments().getString("extra_message");
            
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(message);
            // Both calls are needed. DialogFragment applies its own cancelable flag to the dialog
            // it shows, so only setting the dialog would not keep back presses or outside touches
            // from closing it.
            dialog.setCancelable(false);
            setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            
            return dialog;
    }
}
