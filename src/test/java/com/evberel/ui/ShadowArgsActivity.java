package com.evberel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host glue for Robolectric, registered for all tests in robolectric.properties: showDialog(id, args)
 * builds the dialog with onCreateDialog(id, args), as Android does (Robolectric's own shadow asks
 * onCreateDialog(id)), so the screens' dialogs get their arguments.
 */
@Implements(Activity.class)
public class ShadowArgsActivity extends ShadowActivity
{
	@RealObject
	private Activity activity;
	private final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		if (!dialogs.containsKey(id))
			dialogs.put(id, (Dialog) ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Bundle.class, args)));
		if (dialogs.get(id) == null)
			return false;
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialogs.get(id)), ClassParameter.from(Bundle.class, args));
		dialogs.get(id).show();
		return true;
	}

	@Implementation
	protected void removeDialog(int id)
	{
		Dialog dialog = dialogs.remove(id);
		if (dialog != null)
			dialog.dismiss();
	}
}
