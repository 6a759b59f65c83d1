// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (no registry serves ksoap2): the SOAP 1.1
// Envelope/Body frame around bodyOut (sent) and bodyIn (received; a Fault becomes a SoapFault).
// Written for this project from its callers.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope
{
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;
    public String xsd = XSD;
    public String xsi = XSI;
    public int version;

    public SoapEnvelope(int version)
    {
        this.version = version;
    }

    /** writes the whole envelope with bodyOut in its Body */
    public void write(XmlSerializer writer) throws IOException
    {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("c", ENC);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /** reads a whole envelope; bodyIn becomes the first element of its Body, or a SoapFault */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName()))
        {
            readText(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG)
        {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName()))
            {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            }
            else
            {
                bodyIn = readBody(parser);
            }
        }
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** reads the element the parser stands on, up to its end tag */
    protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    /** the text inside the element the parser stands on (nested tags left out), up to its end tag */
    static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth)
        {
            if (parser.getEventType() == XmlPullParser.TEXT)
            {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }
}
