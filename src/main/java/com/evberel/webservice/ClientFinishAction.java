/*
 * Carries a client name, a close-app flag and a URL as a ksoap2 object with three indexed
 * properties. getProperty, getPropertyInfo and setProperty all use the same index order: 0 is the
 * name, 1 the flag and 2 the URL. getPropertyCount reports 3, so the serializer visits exactly
 * those indices.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ClientFinishAction implements KvmSerializable
{
	private String clientName;
	private boolean closeApp;
	private String url;

	public String getClientName()
	{
		return clientName;
	}

	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}

	public boolean isCloseApp()
	{
		return closeApp;
	}

	public void setCloseApp(boolean closeApp)
	{
		this.closeApp = closeApp;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return clientName;
		case 1:
			// The boolean is autoboxed here, and any index outside 0–2 falls through to null.
			return closeApp;
		case 2:
			return url;
		}

		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 3;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable propertyMetaInfos,
			PropertyInfo propertyInfo)
	{
		switch (index)
		{
		case 0:
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "ClientName";
			break;
		case 1:
			propertyInfo.type = PropertyInfo.BOOLEAN_CLASS;
			propertyInfo.name = "CloseApp";
			break;
		case 2:
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "URL";
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			clientName = value.toString();
			break;
		case 1:
			// Parsing the text form accepts either a Boolean or a string. Only "true", in any
			// letter case, gives true, so "1" or "yes" both store false.
			closeApp = Boolean.parseBoolean(value.toString());
			break;
		case 2:
			url = value.toString();
			break;
		}
	}

}
