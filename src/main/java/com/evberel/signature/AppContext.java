/*
 * Pairs an Android Context with an AppType tag, and can build one by asking three UI classes in
 * turn for a context.
 */
package com.evberel.signature;

import android.content.Context;

import com.evberel.enums.AppType;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.EnrollActivity;
import com.evberel.ui.SignOnPhoneActivity;

public class AppContext
{
	private Context context;
	private AppType appType;

	public AppContext(Context context, AppType appType)
	{
		this.context = context;
		this.appType = appType;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public AppType getAppType()
	{
		return appType;
	}

	public void setAppType(AppType appType)
	{
		this.appType = appType;
	}

	/**
	 * Checks DocumentImage, then EnrollActivity, then SignOnPhoneActivity, and the first non-null
	 * context fixes the type, so the earlier class wins when more than one has a context. If all
	 * three return null, the result holds a null context and AppType.unknown.
	 */
	public static AppContext getAppContext()
	{
		Context mContext = null;
		AppType aType = AppType.unknown;

		if ((mContext = DocumentImage.getAppContext()) == null)
		{
			if ((mContext = EnrollActivity.getAppContext()) == null)
			{
				if ((mContext = SignOnPhoneActivity.getAppContext()) == null)
				{
					aType = AppType.unknown;
				}
				else
				{
					aType = AppType.SignOnPhone;
				}
			}
			else
			{
				aType = AppType.Enrollment;
			}
		}
		else
		{
			aType = AppType.SIGNificant4Android;
		}

		return new AppContext(mContext, aType);
	}

}
