// Stand-in for ksoap2's org.ksoap2.SoapFault (no registry serves ksoap2): a SOAP 1.1 Fault read
// from a response body. The transport puts it in SoapEnvelope.bodyIn instead of throwing it.
// Written for this project from its callers.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException
{
    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;
    public String faultactor;
    /** text content of the detail element */
    public Object detail;

    /** reads the Fault element the parser stands on, up to its end tag */
    void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        while (parser.nextTag() == XmlPullParser.START_TAG)
        {
            String name = parser.getName();
            String text = SoapEnvelope.readText(parser);
            if ("faultcode".equals(name))
            {
                faultcode = text;
            }
            else if ("faultstring".equals(name))
            {
                faultstring = text;
            }
            else if ("faultactor".equals(name))
            {
                faultactor = text;
            }
            else if ("detail".equals(name))
            {
                detail = text;
            }
        }
    }

    @Override
    public String getMessage()
    {
        return faultstring;
    }
}
