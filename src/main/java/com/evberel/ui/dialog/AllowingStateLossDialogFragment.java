/*
 * Shows dialog fragments through commitAllowingStateLoss, so showing one after the host saved its
 * state does not throw; returns the commit id.
 */
package com.evberel.ui.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

public class AllowingStateLossDialogFragment extends DialogFragment {
	
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		transaction.add(this, tag);
		return transaction.commitAllowingStateLoss();
	}
	
}
