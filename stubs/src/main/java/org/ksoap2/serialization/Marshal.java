// Stand-in for ksoap2's org.ksoap2.serialization.Marshal (no registry serves ksoap2): reads and
// writes the content of elements of one mapped type. Written for this project from its callers.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal
{
    /** reads the element the parser stands on, ending on its end tag */
    Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
        throws IOException, XmlPullParserException;

    /** writes the content of the element already started */
    void writeInstance(XmlSerializer writer, Object obj) throws IOException;

    void register(SoapSerializationEnvelope cm);
}
