package com.evberel.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The answer to AddReport: its one property AddReportResult tells whether the report was stored.
 */
public class AddReportResponse implements KvmSerializable
{
	public boolean mAddReportResult;

	public AddReportResponse()
	{
	}

	@Override
	public Object getProperty(int index)
	{
		return index == 0 ? Boolean.valueOf(mAddReportResult) : null;
	}

	@Override
	public int getPropertyCount()
	{
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info)
	{
		if (index == 0)
		{
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "AddReportResult";
		}
	}

	/**
	 * Only the text "true", in any case, sets the result.
	 */
	@Override
	public void setProperty(int index, Object value)
	{
		if (index == 0)
			mAddReportResult = Boolean.parseBoolean(String.valueOf(value));
	}
}
