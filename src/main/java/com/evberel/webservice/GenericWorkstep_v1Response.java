/*
 * Wraps the single string result of a generic workstep SOAP call as a one-property ksoap2 object.
 * Index 0 is the only property, and the getter, setter and info methods all ignore every other
 * index.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class GenericWorkstep_v1Response implements KvmSerializable
{
	// Members
	private String genericWorkstepResult;

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return this.genericWorkstepResult;
		default:
			break;
		}
		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 1;
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			// A null value throws NullPointerException. Any other object is stored as its
			// toString().
			this.genericWorkstepResult = value.toString();
			break;
		default:
			break;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable propertyMetaInfos, PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			if (propertyMetaInfos != null)
			{
				// The property name is not fixed but comes from the metadata table's "name" entry,
				// so it is null when that key is absent. With a null table, info is left
				// unchanged.
				info.name = (String) propertyMetaInfos.get("name");
				info.type = PropertyInfo.STRING_CLASS;
			}
			break;
		default:
			break;
		}
	}

	public String getGenericWorkstepResult()
	{
		return genericWorkstepResult;
	}

	public void setGenericWorkstepResult(String genericWorkstepResult)
	{
		this.genericWorkstepResult = genericWorkstepResult;
	}
}
