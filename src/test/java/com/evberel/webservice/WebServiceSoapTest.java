/*
 * Starts a JDK HttpServer on a free loopback port before each test and points WebService at it.
 * The handler records the path, the SOAPAction header and the first Body element of every request,
 * then answers with answerBody after filling in the request's own namespace and method name, so
 * the test never has to hold WebService's namespace. Requests without the Basic header for
 * "user:pw" get an empty 401, and unparsable ones an empty 400. Each test sets answerBody or
 * answerStatus, makes one call, and then checks the exception or result together with the recorded
 * request.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The project's WebService against a small SOAP endpoint that answers in whatever namespace the
 * request used, and wants HTTP Basic credentials "user:pw".
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceSoapTest
{
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private HttpServer server;
    private String urlPre;
    /** the answer's Body content, with {NS} and {M} standing for the request's namespace and method */
    private String answerBody;
    /**
     * Stays 200 unless a test sets it; only answers to correctly authenticated requests use it.
     */
    private int answerStatus = 200;
    /**
     * Written by the server thread and read by the test after the call has returned.
     */
    private Element request;
    private String soapAction;
    private String path;

    @Before
    public void startEndpoint() throws IOException
    {
        // Port 0 lets the system pick a free port; the URL below reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // WebService appends the service file to this prefix, as the first test's recorded path
        // "/WorkstepController.Process.asmx" shows.
        urlPre = "http://127.0.0.1:" + server.getAddress().getPort() + "/WorkstepController.";
    }

    @After
    public void stopEndpoint()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        byte[] answer = new byte[0];
        // Everything falls back to an empty 401 unless the credentials match.
        int status = 401;
        try (InputStream in = exchange.getRequestBody())
        {
            // Recorded before the credentials are checked, so even a rejected request is recorded.
            path = exchange.getRequestURI().getPath();
            soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Parsing has to be namespace-aware for getLocalName and getNamespaceURI to work; Body
            // is then found by its local name whatever prefix the client used.
            Element body = firstChild(factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()))
                .getDocumentElement(), "Body");
            request = firstChild(body, null);
            // Compared against the fully encoded "Basic " form, so any other header value, or
            // none, stays a 401.
            if (("Basic " + java.util.Base64.getEncoder().encodeToString("user:pw".getBytes()))
                .equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                status = answerStatus;
                // {NS} and {M} become the request's namespace and method name, for example
                // "GetWorkstepInformation_v2" giving a "GetWorkstepInformation_v2Response"
                // element.
                answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"" + ENV + "\">\n"
                    + " <soap:Body>\n  " + answerBody.replace("{NS}", request.getNamespaceURI())
                        .replace("{M}", request.getLocalName())
                    + "\n </soap:Body>\n</soap:Envelope>").getBytes("UTF-8");
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null answerBody on an authenticated request, ends as an
            // empty 400.
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // -1 tells HttpExchange that there is no body; a length of 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(answer);
        }
    }

    /** the first child element, or the first one of that local name */
    private static Element firstChild(Element parent, String localName)
    {
        // Looks at direct children only and skips text and comment nodes; a null name takes the
        // first element.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
            {
                return (Element) node;
            }
        }
        return null;
    }

    private WebService webService(String credentials)
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The header holds the plain "user:pw"; since the handler only accepts the encoded Basic
        // form, the passing calls depend on WebService doing that encoding.
        headers.put("Authorization", credentials);
        return new WebService(urlPre, headers, null, 5000, false);
    }

    @Test
    public void workstepCallSendsItsParametersAndReadsTheResult() throws Exception
    {
        // The result is escaped XML inside the Result element, which
        // WorkstepControllerResult.FromXmlString parses after WebService returns the text.
        answerBody = "<{M}Response xmlns=\"{NS}\"><{M}Result>&lt;workstepControllerResult&gt;&lt;baseResult&gt;ok"
            + "&lt;/baseResult&gt;&lt;okInfo&gt;&lt;WorkstepId&gt;ws-7&lt;/WorkstepId&gt;&lt;/okInfo&gt;"
            + "&lt;/workstepControllerResult&gt;</{M}Result></{M}Response>";
        // The '&' checks escaping: further down the parameter must arrive as the same text with no
        // child elements, not as nested XML.
        String transactionInformation = "<TransactionInformation><UserId>a&b</UserId></TransactionInformation>";

        WorkstepControllerResult result = WorkstepControllerResult.FromXmlString(
            webService("user:pw").GetWorkstepInformation_v2("ws-7", transactionInformation));

        assertEquals(BaseResult.ok, result.mBaseResult);
        assertEquals("ws-7", result.mOkInfo.getChildTextTrim("WorkstepId"));
        assertEquals("/WorkstepController.Process.asmx", path);
        assertEquals("GetWorkstepInformation_v2", request.getLocalName());
        // compared, never printed: the namespace is one of WebService's hidden strings
        assertTrue(soapAction.equals("\"" + request.getNamespaceURI() + "GetWorkstepInformation_v2\""));
        Element workstepId = firstChild(request, "workstepId");
        // Parameters must be in the method element's namespace, not unqualified.
        assertTrue(request.getNamespaceURI().equals(workstepId.getNamespaceURI()));
        assertEquals("ws-7", workstepId.getTextContent());
        Element sentInformation = firstChild(request, "transactionInformation");
        assertEquals(transactionInformation, sentInformation.getTextContent());
        assertEquals(null, firstChild(sentInformation, null));
    }

    @Test
    public void soapFaultIsAWrongResultNotANetworkError() throws Exception
    {
        // A SOAP fault normally comes back with HTTP 500.
        answerStatus = 500;
        answerBody = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server was unable to process"
            + "</faultstring><detail/></soap:Fault>";
        try
        {
            webService("user:pw").FinishWorkstep_v2("ws-7", null);
            fail();
        }
        catch (WebServiceWrongResultException expected)
        {
        }
        // A null parameter is still sent, but marked xsi:nil="true".
        assertEquals("true", firstChild(request, "transactionInformation")
            .getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
    }

    @Test
    public void anAnswerOfAnotherNameIsASoapFaultExceptionThatCanBeLogged() throws Exception
    {
        // A well-formed answer whose element name does not match the method counts as a fault, not
        // as a result.
        answerBody = "<OtherResponse xmlns=\"{NS}\"><x>1</x></OtherResponse>";
        try
        {
            webService("user:pw").FinishWorkstep_v2("ws-7", null);
            fail();
        }
        catch (WebServiceSoapFaultException expected)
        {
            // the task's catch prints it
            assertTrue(expected.toString().startsWith(WebServiceSoapFaultException.class.getName()));
        }
    }

    @Test
    public void wrongCredentialsGiveAnIOExceptionNaming401() throws Exception
    {
        try
        {
            // With the wrong password the handler answers 401 with no body.
            webService("user:wrong").GetWorkstepInformation_v2("ws-7", null);
            fail();
        }
        catch (IOException expected)
        {
            // The failure must be a plain IOException, not a SOAP fault, so that check4AuthError
            // can recognise the 401 in its message.
            assertFalse(expected instanceof SoapFault);
            assertTrue(WebService.check4AuthError(expected.getLocalizedMessage()));
        }
    }

    @Test
    public void enrollmentSendsTheSignaturesAsAnArrayAndReadsEmptyElementsAsObjects() throws Exception
    {
        // Unlike the workstep answer, the result here is real XML elements, including an empty
        // rejectedSignatures element.
        answerBody = "<{M}Response xmlns=\"{NS}\">\n <{M}Result>\n  <requestID>r-1</requestID>\n"
            + "  <baseResult>ok</baseResult>\n  <okInfo>\n   <enrollResult>EnrollContinued</enrollResult>\n"
            + "   <rejectedSignatures />\n   <signatureNormalizationActive>true</signatureNormalizationActive>\n"
            + "  </okInfo>\n </{M}Result>\n</{M}Response>";

        EnrollmentResult result = new EnrollmentResult(
            webService("user:pw").enrollSignatureV1("user-1", "default", false,
                new String[] { "<sig1/>", "<sig2/>" }));

        assertEquals(BaseResult.ok, result.getBaseResult());
        assertEquals("r-1", result.getRequestId());
        assertTrue(result.isSignatureNormalizationActive());
        Element array = firstChild(request, "signatureDataContainerXmlStrArr");
        // Each array item is a "string" element in the request's namespace, one per signature.
        assertEquals(2, array.getElementsByTagNameNS(request.getNamespaceURI(), "string").getLength());
        // Order is kept: the second signature is the last item.
        assertEquals("<sig2/>", array.getLastChild().getTextContent());
        // The boolean parameter is sent as the text "false".
        assertEquals("false", firstChild(request, "continuous").getTextContent());
    }
}
