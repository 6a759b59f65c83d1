// Stand-in for ksoap2's org.ksoap2.serialization.MarshalDate (no registry serves ksoap2):
// java.util.Date values as xsd:dateTime (ISO 8601, written in UTC). Written for this project from
// its callers; hands on to the JDK's javax.xml.datatype.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalDate implements Marshal
{
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
        throws IOException, XmlPullParserException
    {
        // Text without a zone offset is read in the device's default time zone here, since
        // toGregorianCalendar uses it; ksoap2's IsoDate reads such text as UTC.
        return factory().newXMLGregorianCalendar(parser.nextText().trim()).toGregorianCalendar().getTime();
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object obj) throws IOException
    {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime((Date) obj);
        writer.text(factory().newXMLGregorianCalendar(calendar).toXMLFormat());
    }

    @Override
    public void register(SoapSerializationEnvelope cm)
    {
        cm.addMapping(cm.xsd, "dateTime", Date.class, this);
    }

    private static DatatypeFactory factory() throws IOException
    {
        try
        {
            return DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new IOException(e);
        }
    }
}
