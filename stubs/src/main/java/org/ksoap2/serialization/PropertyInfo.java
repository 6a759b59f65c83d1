// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (no registry serves ksoap2): name,
// namespace (the element's own, when set), type and value of one property. Written for this
// project from its callers.
package org.ksoap2.serialization;

public class PropertyInfo
{
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    public String name;
    public String namespace;
    public Object type;
    public Object value;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getType()
    {
        return type;
    }

    public void setType(Object type)
    {
        this.type = type;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
