/*
 * A Vector of document ID strings that ksoap2 serializes as a list, with one property per element.
 * Each element is named "string" and typed as a string, so the property count always equals the
 * vector's size.
 */
package com.evberel.webservice;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class DocumentIDs extends Vector<String> implements KvmSerializable
{
	private static final long serialVersionUID = -1166006770093411055L;

	@Override
	public Object getProperty(int index)
	{
		return this.get(index);
	}

	@Override
	public int getPropertyCount()
	{
		return this.size();
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable propertyMetaInfos,
			PropertyInfo propertyInfo)
	{
		propertyInfo.name = "string";
		propertyInfo.type = PropertyInfo.STRING_CLASS;
	}

	@Override
	public void setProperty(int index, Object value)
	{
		// This only replaces an existing element: Vector.set does not grow the list, so index must
		// already be below size().
		this.set(index, value.toString());
	}

}
