// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (no registry serves ksoap2): a
// received element that holds only text; toString() gives the text. Written for this project from
// its callers.
package org.ksoap2.serialization;

public class SoapPrimitive
{
    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value)
    {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
