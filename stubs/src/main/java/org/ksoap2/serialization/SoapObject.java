// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (no registry serves ksoap2): a named
// element with ordered properties, sent as a request body or nested element and received for any
// element that has child elements or no content. Written for this project from its callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

public class SoapObject implements KvmSerializable
{
    final String namespace;
    final String name;
    private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject()
    {
        this(null, null);
    }

    public SoapObject(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value)
    {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        info.type = value == null ? null : value.getClass();
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info)
    {
        properties.add(info);
        return this;
    }

    public boolean hasProperty(String name)
    {
        return find(name) != null;
    }

    /** @throws RuntimeException if there is no property of that name */
    public Object getProperty(String name)
    {
        PropertyInfo info = find(name);
        if (info == null)
        {
            throw new RuntimeException("illegal property: " + name);
        }
        return info.value;
    }

    @Override
    public Object getProperty(int index)
    {
        return properties.get(index).value;
    }

    @Override
    public int getPropertyCount()
    {
        return properties.size();
    }

    @Override
    public void setProperty(int index, Object value)
    {
        properties.get(index).value = value;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info)
    {
        PropertyInfo own = properties.get(index);
        info.name = own.name;
        info.namespace = own.namespace;
        info.type = own.type;
        info.value = own.value;
    }

    /** the text of a primitive property; "" for nil or an element with children or no content */
    public String getPrimitivePropertyAsString(String name)
    {
        Object value = getProperty(name);
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    /** as getPrimitivePropertyAsString, but "" when there is no such property */
    public String getPrimitivePropertySafelyAsString(String name)
    {
        return hasProperty(name) ? getPrimitivePropertyAsString(name) : "";
    }

    /** the property as text; "" when absent, nil or empty */
    public String getPropertySafelyAsString(String name)
    {
        Object value = hasProperty(name) ? getProperty(name) : null;
        if (value == null || value instanceof SoapObject && ((SoapObject) value).getPropertyCount() == 0)
        {
            return "";
        }
        return value.toString();
    }

    private PropertyInfo find(String name)
    {
        for (PropertyInfo info : properties)
        {
            if (name.equals(info.name))
            {
                return info;
            }
        }
        return null;
    }
}
