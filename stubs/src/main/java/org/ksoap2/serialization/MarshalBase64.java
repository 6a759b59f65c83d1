// Stand-in for ksoap2's org.ksoap2.serialization.MarshalBase64 (no registry serves ksoap2):
// byte[] values as xsd:base64Binary text. Written for this project from its callers.
package org.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalBase64 implements Marshal
{
    public static final Class<?> BYTE_ARRAY_CLASS = byte[].class;

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
        throws IOException, XmlPullParserException
    {
        return Base64.decode(parser.nextText());
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object obj) throws IOException
    {
        writer.text(Base64.encode((byte[]) obj));
    }

    @Override
    public void register(SoapSerializationEnvelope cm)
    {
        cm.addMapping(cm.xsd, "base64Binary", BYTE_ARRAY_CLASS, this);
    }
}
