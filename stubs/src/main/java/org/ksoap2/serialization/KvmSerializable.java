// Stand-in for ksoap2's org.ksoap2.serialization.KvmSerializable (no registry serves ksoap2): an
// object the envelope writes and fills property by property. Written for this project from its
// callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable
{
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info);
}
