// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (no registry serves ksoap2): posts
// the envelope over java.net.HttpURLConnection (SOAPAction, the given headers, one timeout for
// connect and read) and parses the answer into the envelope. A SOAP Fault, whatever the status,
// lands in bodyIn; any other non-2xx status throws an IOException whose message holds the status
// code. Network exceptions (unknown host, SSL, malformed URL) pass through as they are. Written
// for this project from its callers.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

public class HttpTransportSE
{
    private final String url;
    private final int timeout;

    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url, int timeout)
    {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
    {
        call(soapAction, envelope, null);
    }

    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
        throws IOException, XmlPullParserException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer writer = Xml.newSerializer();
        writer.setOutput(request, "UTF-8");
        writer.startDocument("UTF-8", null);
        envelope.write(writer);
        writer.endDocument();
        byte[] requestBytes = request.toByteArray();
        requestDump = debug ? new String(requestBytes, "UTF-8") : null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            if (headers != null)
            {
                for (HeaderProperty header : headers)
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(requestBytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(requestBytes);
            out.close();

            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            byte[] response = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            responseDump = debug ? new String(response, "UTF-8") : null;

            if (!ok)
            {
                try
                {
                    parse(envelope, response);
                }
                catch (XmlPullParserException | IOException | RuntimeException e)
                {
                    envelope.bodyIn = null;
                }
                if (!(envelope.bodyIn instanceof SoapFault))
                {
                    envelope.bodyIn = null;
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                return;
            }
            parse(envelope, response);
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static void parse(SoapEnvelope envelope, byte[] response) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(response), null);
        envelope.parse(parser);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;)
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }
}
