package com.evberel.webservice;

import android.graphics.RectF;
import android.util.Log;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.XmlHandling;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebService
{
    /**
     * This holds the endpoint of the most recent call. Each call method overwrites it, and
     * performCall may append custom query parameters.
     */
    private String URL;

    private String URLpre;

    protected String NAMESPACE;
    /**
     * This is decoded per instance at construction time from a slice of encodedStringTable; see
     * decodeString.
     */
    protected String NAMESPACE_WORKSTEPCONTROLLER_PROCESS = decodeString(105, 0, 32);
    protected String NAMESPACE_Reports = decodeString(18, 0, 0);
    protected String NAMESPACE_SignOnPhone = decodeString(143, 0, 20);
    /**
     * This request property name carries the transaction information parameter of every workstep
     * call.
     */
    protected final String TRANSACTIONINFOMTATION = "transactionInformation";

    protected String SOAP_ACTION;
    protected String METHOD_NAME;

    private boolean debug = false;

    /**
     * The timeout is shared by all instances; see the constructors and setTimeout.
     */
    private static int timeout = 60000;

    private ArrayList<HeaderProperty> requestHeaderProperties;

    private String customQueryParams = null;

    public static final String CONNECTION_HEADER_PROPERTY = "Connection";
    public static final String WEBSERVICEADDRESSpre = "/com.evberel.server.inputinterface.webserviceNative.";

    public static final String WORKSTEP_WEBSERVICEADDRESSpre = "/WorkstepController.";

    /**
     * check4AuthError matches this value as a substring.
     */
    public static final String AUTHENTICATION_ERROR_CODE = "401";

    /**
     * The WebService creates the different WebMethod-calls, sends them and
     * gives back the result as String or the proper result-class
     *
     * @param URLpre the URL used before other SOAP-calls are sent to
     * @param timeout the timeout to be used for the call
     * @param debug if request and response dumps of the calls are logged
     */
    public WebService(String URLpre, int timeout, boolean debug)
    {
        // The constructor starts with an empty header list, so performCall takes the no-header
        // branch.
        this.requestHeaderProperties = new ArrayList<HeaderProperty>();
        this.URLpre = URLpre;

        // The timeout is static and shared by every WebService instance. A positive value here
        // replaces it for all of them, while zero or a negative value keeps the current one (60000
        // ms until first set).
        if (timeout > 0)
        {
            WebService.timeout = timeout;
        }

        this.debug = debug;
    }

    /**
     * The WebService creates the different WebMethod-calls, sends them and
     * gives back the result as String or the proper result-class
     *
     * @param timeout the timeout to be used for the call
     * @param debug if request and response dumps of the calls are logged
     */
    public WebService(int timeout, boolean debug)
    {
        // URLpre stays null in this constructor until setURLpre is called. The call methods would
        // then build "nullProcess.asmx", and getURLpre would throw.
        this.requestHeaderProperties = new ArrayList<HeaderProperty>();

        if (timeout > 0)
        {
            WebService.timeout = timeout;
        }

        this.debug = debug;
    }

    /**
     * The WebService creates the different WebMethod-calls, sends them and gives back the result as String or the proper result-class
     * 
     * @param URLpre
     *            the URL used before other SOAP-calls are sent to
     * @param headerProperties
     *            SOAP 1.1 header properties
     * @param customQueryParams
     *            will always be added to the URL as query parameters with a
     *            preceding "?" or "&"
     * @param timeout
     *            the timeout to be used for the call
     * @param debug
     *            if request and response dumps of the calls are logged
     */
    public WebService(String URLpre, ArrayList<HeaderProperty> headerProperties, String customQueryParams, int timeout,
        boolean debug)
    {
        this.URLpre = URLpre;
        // The list is stored by reference, so later changes by the caller apply to later requests.
        // Null is accepted and means no headers.
        this.requestHeaderProperties = headerProperties;
        this.customQueryParams = customQueryParams;

        if (timeout > 0)
        {
            WebService.timeout = timeout;
        }

        this.debug = debug;
    }

    /**
     * The WebService creates the different WebMethod-calls, sends them and gives back the result as String or the proper result-class
     * 
     * @param URLpre
     *            the URL used before other SOAP-calls are sent to
     * @param headers
     *            SOAP 1.1 headers.<br/>
     *            If key is "Authorization", the value will be used as Base64
     *            encoded {@code Authorization} token (without scheme!)
     * @param customQueryParams
     *            will always be added to the URL as query parameters with a
     *            preceding "?" or "&"
     * @param timeout
     *            the timeout to be used for the call
     * @param debug
     *            if request and response dumps of the calls are logged
     */
    public WebService(String URLpre, HashMap<String, String> headers, String customQueryParams, int timeout,
        boolean debug)
    {
        this.URLpre = URLpre;
        // Authorization values are Base64-encoded here, once, when the object is built.
        this.requestHeaderProperties = buildHeaderProperties(headers);
        this.customQueryParams = customQueryParams;

        if (timeout > 0)
        {
            WebService.timeout = timeout;
        }

        this.debug = debug;
    }

    public String getURLpre()
    {
        // Only this getter trims. The call methods concatenate the stored field as is, so blanks
        // around it reach the request URL. This throws if URLpre was never set.
        return URLpre.trim();
    }

    /**
     * @return the server part of {@link #getURLpre()}
     */
    public String getServer()
    {

        // This is the server part as UrlUtils extracts it from the trimmed URLpre.
        return UrlUtils.getServerFromURL(getURLpre());
    }

    /**
     * @param url
     *            the network path to call the server with
     *            <p>
     *            Example: "https://server:8888/"
     */
    public void setURLpre(String url)
    {
        // The call methods append endpoint names directly ("Process.asmx", "SopMapping/..."), so
        // the value needs its trailing "/" as in the example.
        this.URLpre = url;
    }

    public String getURL()
    {
        return URL;
    }

    public void setURL(String url)
    {
        this.URL = url;
    }

    public boolean isDebug()
    {
        return debug;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public static int getTimeout()
    {
        return timeout;
    }

    public static void setTimeout(int timeout)
    {
        // Unlike the constructors, this stores zero or negative values as given and applies them
        // to every instance.
        WebService.timeout = timeout;
    }

    /**
     * Get the header properties that should be set for the SOAP request
     * 
     * @return SOAP 1.1 header properties
     */
    public ArrayList<HeaderProperty> getRequestHeaderProperties()
    {
        return requestHeaderProperties;
    }

    /**
     * Set the header properties that should be set for the SOAP request
     * 
     * @param headerProperties
     *            SOAP 1.1 header properties
     * @param customQueryParams
     *            will always be added to the URL as query parameters with a
     *            preceeding "?" or "&"
     */
    public void setRequestHeaderPropertiesAndCustomQueryParams(ArrayList<HeaderProperty> headerProperties,
        String customQueryParams)
    {
        // The same sharing rule as the constructor applies: the list is kept by reference and may
        // be null.
        this.requestHeaderProperties = headerProperties;
        this.customQueryParams = customQueryParams;
    }

    /**
     * Set the header properties that should be set for the SOAP request
     * 
     * @param headers
     *            SOAP 1.1 headers.<br/>
     *            If key is "Authorization", the value will be used as Base64
     *            encoded {@code Authorization} token (without scheme!)
     * @param customQueryParams
     *            will always be added to the URL as query parameters with a
     *            preceding "?" or "&"
     */
    public void setRequestHeaderPropertiesAndCustomQueryParams(HashMap<String, String> headers,
        String customQueryParams)
    {
        // This replaces any previous headers entirely. A null or empty map leaves none.
        this.requestHeaderProperties = buildHeaderProperties(headers);
        this.customQueryParams = customQueryParams;
    }

    /**
     * This converts a plain header map into ksoap HeaderProperty entries. Entries follow HashMap
     * iteration order, not insertion order. A null or empty map gives an empty list.
     */
    private static ArrayList<HeaderProperty> buildHeaderProperties(HashMap<String, String> headers)
    {
        ArrayList<HeaderProperty> mHeaderProperties = new ArrayList<HeaderProperty>();

        if (headers != null && headers.size() > 0)
        {
            for (Map.Entry<String, String> mHeader : headers.entrySet())
            {
                HeaderProperty mHeaderProperty = null;

                // The key match is case-sensitive, so "authorization" is passed through without
                // encoding.
                if (mHeader.getKey().equals("Authorization"))
                {
                    // Build the Basic auth token
                    final String mAuth = "Basic " + Base64.encode(mHeader.getValue().getBytes());

                    // Example: the value "user:pw" becomes "Basic dXNlcjpwdw==". getBytes() uses
                    // the platform default charset, so non-ASCII credentials encode as that
                    // charset's bytes.
                    mHeaderProperty = new HeaderProperty(mHeader.getKey(), mAuth);
                }
                else
                {
                    mHeaderProperty = new HeaderProperty(mHeader.getKey(), mHeader.getValue());
                }

                mHeaderProperties.add(mHeaderProperty);
            }
        }

        return mHeaderProperties;
    }

    /**
     * sends a product usage report
     * 
     * @return if the call was successful
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public boolean AddReport(ProductUsageReport mproductUsageReport) throws WebServiceWrongResultException, IOException,
        XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        // Create PropertyInfo Object to hold Object Type
        PropertyInfo propInfo = new PropertyInfo();
        // The property type comes from the report's runtime class. A null report fails here with a
        // NullPointerException, before any field is changed.
        propInfo.setName("productUsageReport");
        propInfo.setValue(mproductUsageReport);
        propInfo.setType(mproductUsageReport.getClass());

        // The report endpoint is a fixed decoded address of 33 characters, not derived from
        // URLpre.
        URL = decodeString(0, 0, 14);
        NAMESPACE = NAMESPACE_Reports;
        METHOD_NAME = WebServiceCall.AddReport.toString();
        // Unlike the workstep calls, this SOAP action has "IProductUsageClientService/" between
        // the namespace and the method name.
        SOAP_ACTION = NAMESPACE + "IProductUsageClientService/" + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty(propInfo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);
        // The mapping lets the response body deserialize as AddReportResponse, which the
        // instanceof check below depends on.
        envelope.addMapping(NAMESPACE, "AddReportResponse", AddReportResponse.class);
        // MarshalDate lets date values inside the report serialize.
        new MarshalDate().register(envelope);

        // This call uses a fixed 15000 ms timeout and its own transport. The static timeout,
        // request headers, custom query parameters and the SSL retries of performCall do not
        // apply.
        HttpTransportSE httpTransport = new HttpTransportSE(URL, 15000);
        httpTransport.debug = false;
        try
        {
            httpTransport.call(SOAP_ACTION, envelope);

            // Any other non-fault body is walked by showGenericKvmSerializable, which throws only
            // for a nested SoapFault. The method then returns false.
            if (envelope.bodyIn instanceof AddReportResponse)
            {
                AddReportResponse addReportResponse = (AddReportResponse) envelope.bodyIn;

                return addReportResponse.mAddReportResult;

            }
            else if (envelope.bodyIn instanceof SoapFault)
            {
                throw new WebServiceSoapFaultException(envelope);
            }
            else
            {
                this.showGenericKvmSerializable(envelope);
            }
        }
        catch (OutOfMemoryError e)
        {
            System.gc();
            e.printStackTrace();
            throw new OutOfMemoryException("WebService, AddReport, OutOfMemoryError!" + e.getLocalizedMessage());
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException and NullPointerException are printed and turned into a
            // false return rather than an exception.
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * retrieve all workstep information
     * <p>
     * <ul>
     * <li>ID</li>
     * <li>current processing stage</li>
     * <li>displayName</li>
     * <li>containing signable documents information</li>
     * <li>finish user information</li>
     * <li>...</li>
     * </ul>
     * </p>
     * 
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetWorkstepInformation_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        // Every workstep call follows this order: set URL, NAMESPACE, METHOD_NAME and SOAP_ACTION,
        // then build the request, because performCall reads those fields. The response and result
        // element names derive from the method name, e.g. "GetWorkstepInformation_v2Response" and
        // "GetWorkstepInformation_v2Result".
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetWorkstepInformation_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        // Properties are sent in the order they are added.
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * activate or deactivate license per user account
     * 
     * @param updateLicenseActiveStateConfiguration
     *            workstepId " " OptIn
     *            <BR />
     *            status " " true/false
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String UpdateLicenseActiveState_v1(String updateLicenseActiveStateConfiguration,
        String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UpdateLicenseActiveState_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("updateLicenseActiveStateConfiguration", updateLicenseActiveStateConfiguration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * get list of licenses for specific user
     * 
     * @param email
     *            referenced user
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetLincenseDetailsForUser(String email, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        // The SOAP method sent is GetLicenseDetailsForUser_v1 from WebServiceCall, not the Java
        // method's own name.
        METHOD_NAME = WebServiceCall.GetLicenseDetailsForUser_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("email", email);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * get the original workstep configuration of a released workstep <br/>
     *
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetOriginalWorkstepConfiguration_v1(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetOriginalWorkstepConfiguration_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * get the raw document files for the set workstep
     * 
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @param pdf2ImageConfig
     *            {@code <ImageConvertConfiguration><ImageQuality>}
     *            {@code <PatternInformation><PatternHeight>100</PatternHeight>}
     *            {@code <PatternBorderWidth>10</PatternBorderWidth>}
     *            {@code </PatternInformation> <BackgroundColor>#FFFFFF</BackgroundColor>}
     *            {@code </ImageQuality></ImageConvertConfiguration>}
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetWorkstepDocumentImages_v2(String workstepId, Element pdf2ImageConfig, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        // The configuration element is turned into a string and sent as an ordinary string
        // property. It travels as text content of pdf2ImageConfig, not as nested elements.
        final String mpdf2ImageConfig = XmlHandling.elementToString(pdf2ImageConfig);
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetWorkstepDocumentImages_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("pdf2ImageConfig", mpdf2ImageConfig);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * get the raw file for the file id
     * 
     * @param fileId
     *            the file id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetFileWithId_v2(String fileId, String transactionInformation) throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetFileWithId_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * retrieve a chunk of a file
     *
     *
     * @param fileId
     *            the file id
     * @param startIdx ID of the first byte (0-Based)
     * @param length size of the chunk
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetFileWithIdChunk_v2(String fileId, long startIdx, long length, String transactionInformation)
        throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetFileWithIdChunk_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        // startIdx and length go as long values, written without xsi:type because of
        // implicitTypes.
        request.addProperty("startIdx", startIdx);
        request.addProperty("length", length);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * get the information of a file with specified id
     * 
     * @param fileId
     *            the file id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetFileInformation_v2(String fileId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetFileInformation_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * retrieve all existing document and workstep information
     * <p>
     * <ul>
     * <li>ID</li>
     * <li>file type</li>
     * <li>number of pages per document</li>
     * <li>...</li>
     * </ul>
     * </p>
     * 
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetDocumentContentInformation_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetDocumentContentInformation_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);

    }

    /**
     * retrieve all existing document and workstep information, including
     * fields.
     * <p>
     * <ul>
     * <li>ID</li>
     * <li>file type</li>
     * <li>number of pages per document</li>
     * <li>fields</li>
     * <li>...</li>
     * </ul>
     * </p>
     * 
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetFlattenedDocumentInformation_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetFlattenedDocumentInformation_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * Signs the document with WorkstepId
     * 
     * @param workstepId
     *            The Id of the workstep
     * @param signatureConfig
     *            the signing configuration
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String SignWorkstepDocument_v2(String workstepId, Element signatureConfig, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        // The signature configuration is sent as a string property, as with pdf2ImageConfig.
        final String mSignatureConfig = XmlHandling.elementToString(signatureConfig);
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.SignWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);

        request.addProperty("signatureConfig", mSignatureConfig);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);

    }

    /**
     * Adds an attachment to the document of a workstep
     * 
     * @param workstepId
     *            the workstep id
     * @param attachmentContent
     *            the attachment to be added to the document, sent base64 encoded
     * @param attachmentName
     *            the name/filename of the attachment to be displayed/saved
     * @param attachmentId
     *            to be used in the workstep model as fileId to identify files
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String AddAttachmentToWorkstepDocument_v2(String workstepId, byte[] attachmentContent,
        String attachmentName, String attachmentId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);

        // The content goes through a PropertyInfo typed as MarshalBase64.BYTE_ARRAY_CLASS so it is
        // sent as base64 text. This relies on MarshalBase64 being registered in performCall.
        PropertyInfo attachmentContentInfo = new PropertyInfo();
        attachmentContentInfo.setName("attachmentContent");
        attachmentContentInfo.setValue(attachmentContent);
        attachmentContentInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        request.addProperty(attachmentContentInfo);

        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", attachmentId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * Finishes the workstep
     * 
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String FinishWorkstep_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.FinishWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * Rejects a Workstep
     * 
     * @param workstepId
     *            the workstep id
     * @param rejectMessage
     *            a message that the server can associate with
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String RejectWorkstep_v2(String workstepId, String rejectMessage, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RejectWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("rejectMessage", rejectMessage);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * Reverts the last modification, e.g. removes one signature or typewriter
     * 
     * @param workstepId
     *            the workstep id
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String UndoLastAction_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UndoLastAction_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * gets the raw files of a workstep
     * 
     * @param workstepId
     *            same as workstepQuery.Id of webservice function GetWorkstepInformation
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetDocumentContent_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetDocumentContent_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * same as {@link #GetDocumentContent_v2(String, String)} but returns flattened files
     * 
     * @param workstepId
     *            same as workstepQuery.Id of webservice function GetWorkstepInformation
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String GetFlattenedDocumentContent_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetFlattenedDocumentContent_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * SHA-256 hash of the document
     * 
     * @param workstepId
     *            workstepQuery.Id of webservice function GetWorkstepInformation
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String RetrieveDocumentHashForDocumentBinding_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RetrieveDocumentHashForDocumentBinding_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        // The hash algorithm is fixed to SHA-256 by this literal configuration, and callers cannot
        // choose another.
        request.addProperty("hashConfig", "<hashAlgorithmIdentifier>Sha256</hashAlgorithmIdentifier>");
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * retrieve a list of workstep modifications (e.g. signature, form fill)
     * 
     * @param workstepId
     *            workstepQuery.Id of webservice function GetWorkstepInformation
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String RetrieveWorkstepModifications_v2(String workstepId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RetrieveWorkstepModifications_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * Adds typewriter annotations to a specified workstep.
     * 
     * @param workstepId
     *            workstepQuery.Id of webservice function GetWorkstepInformation
     * @param annotationConfig
     *            the config of the annotations to be added onto the documents
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String AddTypewriterAnnotations_v2(String workstepId, Element annotationConfig,
        String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        // The annotation configuration is sent as a string property, as with pdf2ImageConfig.
        final String mAnnotationConfig = XmlHandling.elementToString(annotationConfig);
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddTypewriterAnnotations_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", mAnnotationConfig);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * appends Document to other specified WorkstepDocument
     * 
     * @param workstepId
     *            workstepQuery.Id of webservice function GetWorkstepInformation
     * @param attachmentContent
     *            the appended document, sent base64 encoded
     * @param attachmentName
     *            the name/filename of the document to be displayed/saved
     * @param attachmentId
     *            to be used in the workstep model as fileId to identify files
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String AppendDocumentToWorkstepDocument_v2(String workstepId, byte[] attachmentContent,
        String attachmentName, String attachmentId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);

        // This is the same base64 byte[] handling as for attachments, relying on the MarshalBase64
        // registration in performCall.
        PropertyInfo attachmentContentInfo = new PropertyInfo();
        attachmentContentInfo.setName("attachmentContent");
        attachmentContentInfo.setValue(attachmentContent);
        attachmentContentInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        request.addProperty(attachmentContentInfo);

        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", attachmentId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * CreateAdhocWorkstep creates Workstep for already existing document
     * 
     * @param documentId
     *            id of the existing document
     * @param createAdhocWorkstepConfiguration
     *            {@code <CreateWorkstepConfiguration> <WorkstepDefinition>...</WorkstepDefinition>
     *            <DocumentId>documentId</DocumentId>}
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String CreateAdhocWorkstep_v2(String documentId, Element createAdhocWorkstepConfiguration,
        String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        // The configuration is sent as a string property, as with pdf2ImageConfig.
        final String mcreateAdhocWorkstepConfiguration = XmlHandling.elementToString(createAdhocWorkstepConfiguration);
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", documentId);
        request.addProperty("createAdhocWorkstepConfiguration", mcreateAdhocWorkstepConfiguration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * 
     * @param documentId
     *            documentId
     * @param workstepConfiguration
     *            the workstep configuration as xml
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String CreateWorkstepAdobe_v1(String documentId, Element workstepConfiguration, String transactionInformation) throws WebServiceWrongResultException,
    IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        // The workstep configuration is sent as a string property, as with pdf2ImageConfig.
        final String mworkstepConfiguration = XmlHandling.elementToString(workstepConfiguration);
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", documentId);
        request.addProperty("workstepConfiguration", mworkstepConfiguration);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * upload a chunk of the document
     * 
     * @param fileId id of the file
     * @param offset target index for the chunk
     * @param chunk the chunk content
     * @param transactionInformation logging meta infos ar not needed
     * @return the String with the result
     */
    public String UploadDocumentChunk_v3(String fileId, long offset, String chunk, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocumentChunk_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        // offset is the target position of this chunk in the file and is sent as a long.
        request.addProperty("offset", offset);

        request.addProperty("chunk", chunk);

        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * uploads a whole document
     * 
     * @param document
     *            the document content
     * @param fileName
     *            name of the Document
     * @param timeToLive
     *            the duration in seconds to save the data before it gets
     *            deleted
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String UploadDocument_v2(String document, String fileName, int timeToLive, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("document", document);
        request.addProperty("fileName", fileName);
        request.addProperty("timeToLive", timeToLive);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * 
     * @param fileName
     *            name of the file to be uploaded
     * @param timeToLive
     *            the duration in seconds to delete the file
     * @param fileSize
     *            the size of the to be uploaded file
     * @param transactionInformation
     *            logging meta infos ar not needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String StartDocumentUpload_v2(String fileName, String fileSize, int timeToLive,
        String transactionInformation) throws WebServiceWrongResultException, IOException,
        XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.StartDocumentUpload_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("fileName", fileName);
        request.addProperty("timeToLive", timeToLive);
        // The fileSize argument is sent under the name "documentSize", as a string rather than a
        // number.
        request.addProperty("documentSize", fileSize);

        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * check if the document if password protected
     * 
     * @param fileId
     *            the file id
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String IsPasswordRequired_v2(String fileId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.IsPasswordRequired_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * set the document password
     * 
     * @param fileId
     *            the file id
     * @param password
     *            the document password
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String SetPassword_v2(String fileId, String password, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.SetPassword_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        request.addProperty("password", password);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * confirms the reading of a confirmReading in a workstep
     * 
     * @param workstepId
     *            the id of the workstep with the reading to be confirmed
     * @param confirmReadingId
     *            the id of the confirmReading to be confirmed
     * @param transactionInformation
     *            logging information for better detecting the meta infos ar not
     *            needed
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String ConfirmReading_v2(String workstepId, String confirmReadingId, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.ConfirmReading_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("confirmReadingId", confirmReadingId);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * fill a list of forms
     * 
     * @param workstepId
     *            the Id of the workstep
     * @param FormsConfig
     *            FieldAnnotationContent of the document to be filled
     * @param transactionInformation
     *            logging metadata
     * @return the String with the result
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public String FillFormsGroup_v2(String workstepId, String FormsConfig, String transactionInformation)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.FillFormsGroup_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        // The FormsConfig argument is sent under the lower-case name "formsConfig".
        request.addProperty("formsConfig", FormsConfig);
        request.addProperty(TRANSACTIONINFOMTATION, transactionInformation);

        return callGenericWorkstep(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
            GenericWorkstep_v1Response.class, debug);
    }

    /**
     * @param bioUserId the id of the bioUser (e.g. email)
     * @param profileName
     *            the name for the profile
     * @param mergeWithSpecifiedIdProfile
     *            not sent; "continuous" is always sent as false
     * @param signatureXml
     *            the enrollment signatures
     * @return the result as SoapObject
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject enrollSignatureV1(String bioUserId, String profileName, boolean mergeWithSpecifiedIdProfile,
        String[] signatureXml) throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        // Biometric calls post to WebServiceBiometricPart.asmx, and user and profile calls to
        // WebServiceUserAndProfile.asmx. Both share one decoded namespace of 38 characters.
        URL = URLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", profileName);

        // wrap array of signatures into a SoapObject
        SoapObject propertyVal = new SoapObject();
        // Each signature becomes a repeated "string" child of one container, which is how an ASMX
        // string[] parameter is sent. An empty array sends an empty container, and a null array
        // throws before any request is made.
        for (int signatureIndex = 0; signatureIndex < signatureXml.length; signatureIndex++)
        {
            propertyVal.addProperty("string", signatureXml[signatureIndex]);
        }


        request.addProperty("signatureDataContainerXmlStrArr", propertyVal);

        // This is always false here; mergeWithSpecifiedIdProfile is not sent.
        request.addProperty("continuous", false);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     *
     * @param profileId id of the bioProfile to be updated
     * @param requestId identififies the current request
     * @param continuous if complete enrollment
     * @param signatureXml the enrollment signatures
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject enrollSignatureV3(String profileId, String requestId, boolean continuous, String[] signatureXml)
        throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("profileId", profileId);
        request.addProperty("requestId", requestId);

        // wrap array of signatures into a SoapObject
        SoapObject propertyVal = new SoapObject();
        // Signatures are wrapped as repeated "string" children, as in enrollSignatureV1.
        for (int signatureIndex = 0; signatureIndex < signatureXml.length; signatureIndex++)
        {
            propertyVal.addProperty("string", signatureXml[signatureIndex]);
        }

        request.addProperty("signatureDataContainerXmlStrArr", propertyVal);

        // Unlike enrollSignatureV1, continuous is taken from the caller.
        request.addProperty("continuous", continuous);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * @param profileId id of the bioProfile to be updated
     * @param continuous if complete enrollment
     * @param signatureXml enrollment data
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject enrollSignatureV2(String profileId, boolean continuous, String[] signatureXml)
        throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("profileId", profileId);

        // wrap array of signatures into a SoapObject
        SoapObject propertyVal = new SoapObject();
        // Signatures are wrapped as repeated "string" children, as in enrollSignatureV1.
        for (int signatureIndex = 0; signatureIndex < signatureXml.length; signatureIndex++)
        {
            propertyVal.addProperty("string", signatureXml[signatureIndex]);
        }

        request.addProperty("signatureDataContainerXmlStrArr", propertyVal);

        request.addProperty("continuous", continuous);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * @param signatureDataContainerXmlStr
     *            the signature data to verify
     * @param bioUserId
     *            the id of the bioUser (e.g. email)
     * @param profileName
     *            the name for the profile
     * @return the result as SoapObject
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject verifyUserProfileBySignatureDynamicToDynamic_v1(String bioUserId, String profileName,
        String signatureDataContainerXmlStr) throws WebServiceWrongResultException, IOException,
        XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.VerifyUserProfileBySignatureDynamicToDynamic_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("signatureDataContainerXmlStr", signatureDataContainerXmlStr);
        request.addProperty("profileName", profileName);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * @param bioUserId
     *            the id of the bioUser (e.g. email)
     * @param signatureDataContainerXmlStr
     *            the signature data to verify
     * @return the result as SoapObject
     * @throws exceptions.WebServiceWrongResultException
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws exceptions.WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject verifyUserBySignatureDynamicToDynamic_v1(String bioUserId,
        String signatureDataContainerXmlStr) throws WebServiceWrongResultException,
        IOException,
        XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre + "WebServiceBiometricPart.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.VerifyUserBySignatureDynamicToDynamic_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("signatureDataContainerXmlStr", signatureDataContainerXmlStr);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * gets the bioUser with the given bioUserId
     *
     * @param bioUserId
     *            the id of the bioUser (e.g. email)
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject user_GetInfo_v1(String bioUserId)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        // User management uses WebServiceUserAndProfile.asmx with the same namespace as the
        // biometric calls.
        URL = URLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.User_GetInfo_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * adds a BioUser with the given bioUserId
     *
     * @param bioUserId
     *            the id of the bioUser (e.g. email)
     * @param displayName
     *            the displayName of the user
     * @param activate
     *            if the user is added as Active (else Inactive)
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject user_Add_v1(String bioUserId, String displayName, boolean activate)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.User_Add_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("displayName", displayName);
        if (activate)
        {
            // The status is sent as the literal strings "Active" or "Inactive".
            request.addProperty("bioUserStatus", "Active");
        }
        else
        {
            request.addProperty("bioUserStatus", "Inactive");
        }

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * adds a Bio Profile for the bioUser with the given bioUserId
     *
     * @param bioUserId
     *            the id of the bioUser (e.g. email)
     * @param profileName
     *            the name of the to be added profile
     * @param isDynamic
     *            if the profile type is Dynamic (else Static)
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject profile_Add_v1(String bioUserId, String profileName, boolean isDynamic)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.Profile_Add_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", profileName);
        if (isDynamic)
        {
            // The profile type is sent as the literal strings "Dynamic" or "Static".
            request.addProperty("profileType", "Dynamic");
        }
        else
        {
            request.addProperty("profileType", "Static");
        }

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * Retrieves the info for a bio profile with the given bioUserId
     *
     * @param bioUserId
     *            the id of the bioUser to get the profile from (e.g. email)
     * @param profileName
     *            the name of the biometric profile
     * @param isDynamic
     *            the type of profile
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject profile_GetInfo_v2(String bioUserId, String profileName, boolean isDynamic)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre + "WebServiceUserAndProfile.asmx";
        NAMESPACE = decodeString(55, 0, 19);
        METHOD_NAME = WebServiceCall.Profile_GetInfo_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("bioUserId", bioUserId);
        request.addProperty("profileName", profileName);
        if (isDynamic)
        {
            // The same "Dynamic"/"Static" literals as in profile_Add_v1 are used.
            request.addProperty("profileType", "Dynamic");
        }
        else
        {
            request.addProperty("profileType", "Static");
        }

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * used for getting the version infos of the signon server
     * 
     * @return returns SignOnPhoneService version infos as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject getVersion_v1() throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {

        // SignOnPhone calls post to URLpre itself with no endpoint name appended, so URLpre must
        // already address the service.
        URL = URLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;

        METHOD_NAME = WebServiceCall.GetVersion_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * loads the SignOnPhone mapping xml file
     * 
     * @return returns the xml as String
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String loadMapping_v1() throws UnsupportedEncodingException, ClientProtocolException,
        IOException
    {
        String mappingFileContents;
        // This is a plain HTTP GET outside ksoap. Request headers and custom query parameters are
        // not added.
        URL = URLpre + "SopMapping/SignOnPhoneMapping.xml";

        HttpGet httpGet = new HttpGet(URL);
        HttpParams params = new BasicHttpParams();
        // The shared static timeout is used for both connecting and reading.
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        // connect to mapping file
        HttpClient httpClient = new DefaultHttpClient(params);

        try
        {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity responseEntity = response.getEntity();

            // The whole body is read into memory as text.
            mappingFileContents = EntityUtils.toString(responseEntity);
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }

        return mappingFileContents;
    }

    /**
     * loads a logo file of the mapping
     * 
     * @return the bytes of the logo
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public byte[] loadMappingLogo_v1(String filename, boolean absolutePath) throws UnsupportedEncodingException,
        ClientProtocolException, IOException
    {
        // With absolutePath the filename is used as the complete URL. Otherwise it is resolved
        // under URLpre's SopMapping folder.
        if (absolutePath)
        {
            URL = filename;
        }
        else
        {
            URL = URLpre + "SopMapping/" + filename;
        }

        // downloadBytes reads the URL field just assigned, so the assignment must come first.
        return downloadBytes();
    }

    /**
     * the possibility to download task information
     * <p>
     * 
     * @param token
     *            the cancel/finish/info token
     * @param returnDescription
     *            if the task description should be returned
     * @return the sign task as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject getSignTask_V1(String token, boolean returnDescription)
        throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException
    {
        URL = URLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;

        METHOD_NAME = WebServiceCall.GetSignTask_V1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        request.addProperty("token", token);
        // returnDescription is sent as a boolean.
        request.addProperty("returnDescription", returnDescription);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * finishes the task by sending the signature
     * 
     * @param SdcXml
     *            the encrypted signature data container xml
     * @param RenderedSignature
     *            the rendered signature image
     * @param SignatureRectangle
     *            the rectangle of the signature in pixels from the upper left
     * @param token
     *            the cancel/finish/info token
     * @param creationTicks
     *            used for identifying the signing task
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject setSignTaskResult_V1(String token, long creationTicks, String SdcXml, String RenderedSignature,
        RectF SignatureRectangle) throws WebServiceWrongResultException, IOException, XmlPullParserException,
        WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;

        METHOD_NAME = WebServiceCall.SetSignTaskResult_V1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        // add the parameters needed
        request.addProperty("token", token);
        // token and creationTicks are top-level parameters, while the signature data goes nested
        // inside signTaskResult.
        request.addProperty("creationTicks", creationTicks);

        // generate the SignTaskResult containing the parameters
        SoapObject signTaskResult = new SoapObject();
        signTaskResult.addProperty("EncryptedSignatureDataContainerXml", SdcXml);
        signTaskResult.addProperty("SignatureImage", RenderedSignature);

        SoapObject rectangle = new SoapObject();
        // using math.rint to round towards the nearest integer
        rectangle.addProperty("X", (int) Math.rint(SignatureRectangle.left));
        rectangle.addProperty("Y", (int) Math.rint(SignatureRectangle.top));
        // Math.rint rounds halves to the even neighbour: 10.5 gives 10 and 11.5 gives 12. Width
        // and Height are rounded from the float size, not from rounded edges. So left 0.4 and
        // right 10.6 give X 0 and Width 10, while the right edge alone would round to 11.
        rectangle.addProperty("Width", (int) Math.rint(SignatureRectangle.width()));
        rectangle.addProperty("Height", (int) Math.rint(SignatureRectangle.height()));
        // The rectangle is nested inside signTaskResult under this element name.
        signTaskResult.addProperty("SignatureRectangleInPixelsFromUpperLeft", rectangle);

        request.addProperty("signTaskResult", signTaskResult);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * calls to cancel the task
     * 
     * @param token
     *            the cancel/finish/info token
     * @return the result as SoapObject
     * @throws WebServiceWrongResultException
     * @throws IOException
     * @throws XmlPullParserException
     * @throws WebServiceSoapFaultException
     * @throws OutOfMemoryException
     */
    public SoapObject cancelTask_V1(String token) throws WebServiceWrongResultException, IOException,
        XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        URL = URLpre;
        NAMESPACE = NAMESPACE_SignOnPhone;

        METHOD_NAME = WebServiceCall.CancelTask_V1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        // add the parameters needed
        request.addProperty("token", token);

        return callForSoapObject(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", debug);
    }

    /**
     * @return the bytes read from the current {@code URL}
     * @throws IOException
     */
    private byte[] downloadBytes() throws IOException
    {
        // This reads the URL field, which the caller must set first.
        URL url = new URL(URL);
        InputStream is = (InputStream) url.getContent();
        int readed = 0;
        byte[] bytes = new byte[8192];

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The stream is copied in 8192-byte chunks until read returns -1, so the whole file ends
        // up in memory.
        try
        {
            while ((readed = is.read(bytes)) != -1)
            {
                os.write(bytes, 0, readed);
            }
        }
        finally
        {
            is.close();
        }

        return os.toByteArray();
    }

    /**
     * This is the shared send path for the workstep, biometric and SignOnPhone calls. It reads
     * URL, NAMESPACE and SOAP_ACTION from the fields, so every public call method assigns those
     * before calling in. A call method that skipped one would send with whatever the previous call
     * left there.
     */
    private SoapSerializationEnvelope performCall(SoapObject request, String functionName, String responseName,
        String resultName, Class uniqueResultClass, boolean debugMode) throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        // The static timeout is read once per call, so a later setTimeout or constructor does not
        // change this request or its retries.
        int timeout = WebService.timeout;

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        if (customQueryParams != null)
        {
            if (URL.contains("?"))
            {
                URL += "&" + customQueryParams;
            }
            else
            {
                URL += "?" + customQueryParams;
            }
        }

        // The transport is built only after the query parameters are appended, because it takes
        // the URL string at construction.
        final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, timeout);

        // This is a .NET-style envelope. dotNet writes the body elements the way ASMX services
        // expect, and implicitTypes leaves xsi:type attributes off the parameters.
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        envelope.setOutputSoapObject(request);

        // Only null versus non-null matters here: the mapping always registers
        // GenericWorkstep_v1Response, whatever class is passed. callForSoapObject passes null, so
        // its responses stay generic SoapObjects.
        if (uniqueResultClass != null)
        {
            envelope.addMapping(NAMESPACE, responseName, GenericWorkstep_v1Response.class);

            // init new hashtable with own property map
            envelope.properties = new Hashtable();
            envelope.properties.put("name", resultName);

        }

        // This is registered before the call so that byte[] parameters typed as
        // MarshalBase64.BYTE_ARRAY_CLASS, such as attachmentContent, serialize as base64 text.
        new MarshalBase64().register(envelope);

        // Call the webservice
        androidHttpTransport.debug = debugMode;
        if (androidHttpTransport.debug)
        {
            Log.i("Significant", "WebService URL: " + URL + ", timeout: " + timeout + ", NAMESPACE: " + NAMESPACE
                + ", SOAP_ACTION: " + SOAP_ACTION);
        }
        // There are up to three attempts in total, repeated only for SSLException. Any other
        // IOException, an XmlPullParserException or a SoapFault body leaves the loop on the first
        // attempt.
        final int tryCount = 3;
        int tryIndex = 0;

        // retried only on SSL errors
        for (tryIndex = 0; tryIndex < tryCount; ++tryIndex)
        {

            try
            {
                // Only header keys are logged here, not their values. A null or empty list takes
                // the plain call without headers.
                if (requestHeaderProperties != null && requestHeaderProperties.size() > 0)
                {
                    for (HeaderProperty headerProperty : requestHeaderProperties)
                    {
                        Log.i("Significant", "performWebServiceCall, calling " + functionName
                            + " with RequestHeaderProperty: " + headerProperty.getKey());
                    }

                    androidHttpTransport.call(SOAP_ACTION, envelope, requestHeaderProperties);
                }
                else
                {
                    Log.i("Significant", "performWebServiceCall, calling " + functionName + " without HeaderProperties.");

                    androidHttpTransport.call(SOAP_ACTION, envelope);
                }

                // The dumps are filled only when debug was set on the transport before call.
                if (androidHttpTransport.debug)
                {

                    final String requestDump = androidHttpTransport.requestDump;
                    Log.i("Significant", "WebService requestDump: " + requestDump + "\n\n\n");

                    final String responseDump = androidHttpTransport.responseDump;
                    Log.i("Significant", "WebService responseDump: " + responseDump + "\n\n\n");

                }
                // A SoapFault body surfaces as WebServiceWrongResultException and is not retried.
                // The break below runs only for a non-fault body.
                if (envelope.bodyIn instanceof SoapFault)
                {
                    throw new WebServiceWrongResultException(envelope);
                }

                break;
            }
            catch (OutOfMemoryError e)
            {
                // A collection is requested before rethrowing as the checked OutOfMemoryException,
                // which every caller declares, instead of letting the Error escape.
                System.gc();
                e.printStackTrace();
                throw new OutOfMemoryException("WebService, " + functionName + ", OutOfMemoryError!"
                    + e.getLocalizedMessage());
            }
            catch (NullPointerException e)
            {
                // A NullPointerException during the call or while parsing is reported as
                // WebServiceSoapFaultException, carrying the function name.
                e.printStackTrace();

                throw new WebServiceSoapFaultException("WebService, " + functionName
                    + ", WebServiceSoapFaultException!" + e.getLocalizedMessage());
            }
            catch (SSLException e)
            {
                e.printStackTrace();

                // On the third SSL failure (tryIndex 2) the exception is rethrown as an
                // IOException. Earlier failures are only logged, and the same envelope is sent
                // again. The try number in the log starts at 0.
                if (tryIndex >= tryCount - 1)
                {
                    throw new IOException("WebService, " + functionName + ", javax.net.ssl.SSLException --> IOException!"
                        + e.getLocalizedMessage());
                }
                else
                {
                    Log.w("Significant", "WebService, " + functionName + ", try " + tryIndex
                        + ": javax.net.ssl.SSLException, trying again");
                }
            }
        }
        // This is reached only after the break. Every failure path in the loop throws, so running
        // out of attempts always ends in an exception, never here.
        return envelope;
    }

    private String callGenericWorkstep(SoapObject request, String functionName, String responseName,
        String resultName, Class uniqueResultClass, boolean debugMode) throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        // The cast in the else branch below holds because performCall always returns a
        // SoapSerializationEnvelope.
        SoapEnvelope envelope = performCall(request, functionName, responseName, resultName, uniqueResultClass,
            debugMode);

        // Any other body is reported as a fault, including a plain SoapObject that arrives when
        // the response element name does not match the mapping.
        if (envelope.bodyIn instanceof GenericWorkstep_v1Response)
        {
            GenericWorkstep_v1Response genericWorkstepV1Response = (GenericWorkstep_v1Response) envelope.bodyIn;
            return genericWorkstepV1Response.getGenericWorkstepResult();
        }
        else
        {
            throw new WebServiceSoapFaultException((SoapSerializationEnvelope) envelope);
        }
    }

    private SoapObject callForSoapObject(SoapObject request, String functionName, String responseName,
        String resultName, boolean debugMode) throws WebServiceWrongResultException,
        IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException
    {
        // No result class is passed, so no type mapping is added and the body comes back as a
        // generic SoapObject for the caller to read.
        SoapEnvelope envelope = performCall(request, functionName, responseName, resultName, null, debugMode);

        // A SoapFault never reaches this check, since performCall throws for it. Any other body
        // that is not a SoapObject becomes WebServiceSoapFaultException.
        if (envelope.bodyIn instanceof SoapObject)
        {
            return (SoapObject) envelope.bodyIn;
        }
        else
        {
            throw new WebServiceSoapFaultException((SoapSerializationEnvelope) envelope);
        }
    }

    /**
     * This walks the top-level properties of an unexpected response body. Its only effect is to
     * throw when a top-level property is a SoapFault; nested objects are visited but produce
     * nothing. The body must be a KvmSerializable, or the cast throws ClassCastException.
     */
    protected void showGenericKvmSerializable(SoapSerializationEnvelope envelope) throws WebServiceSoapFaultException
    {
        // prepare data for KvmSerializables:
        PropertyInfo propertyinfo = new PropertyInfo();
        KvmSerializable ks = ((KvmSerializable) envelope.bodyIn);

        for (int i = 0; i < ks.getPropertyCount(); i++)
        {

            // A fresh Hashtable is passed for each property, while propertyinfo is reused and
            // overwritten each round.
            ks.getPropertyInfo(i, new Hashtable(), propertyinfo);
            if (ks.getProperty(i) instanceof SoapObject)
            {
                SoapObject propertyInfoObj = (SoapObject) ks.getProperty(i);
                walkSoapObject(propertyInfoObj);
            }
            else if (ks.getProperty(i) instanceof SoapFault)
            {
                throw new WebServiceSoapFaultException(envelope);
            }
        }
    }

    /**
     * Recursion depth equals the nesting depth of the response. SoapFault entries below the top
     * level are not checked.
     */
    private void walkSoapObject(SoapObject propertyInfoObj)
    {
        for (int v = 0; v < propertyInfoObj.getPropertyCount(); v++)
        {
            if (propertyInfoObj.getProperty(v) instanceof SoapObject)
            {
                SoapObject subPropertyInfoObj = (SoapObject) propertyInfoObj.getProperty(v);
                walkSoapObject(subPropertyInfoObj);
            }
        }
    }

    /**
     * This is a substring test, not a status code comparison. Any message containing "401" counts,
     * for example one mentioning port 14010, and null gives false.
     */
    public static boolean check4AuthError(String exceptionLocalizedMessage)
    {
        if (exceptionLocalizedMessage != null && exceptionLocalizedMessage.contains(AUTHENTICATION_ERROR_CODE))
        {
            return true;
        }

        return false;
    }

    public static String PROTOCOL_SEPARATOR = "://";

    /** table read by decodeString */
    private final static byte[] encodedStringTable = {
        122, -72, -52, -7, -12, 0, 4, 54, 11, 0, -72, 0, 0, 73, -74, -1, -1, 13, -2, 65, -53, -12, 2, 62, -36, -22, 2,
        -7, 31, -31, 30, -24, -7, 1, 9, 18, -18, -13, -4, 17, -13, 67, -12, 0, 4, 54, 11, 0, -52, -12, 2, 63, -74, -1,
        -1, 13, -2, 65, -69, 14, -13, -4, 17, -13, 68, -73, 8, -3, 7, -8, -1, 15, -11, 45, -44, 1, -6, 2, 3, 3, 0, 7,
        -13, 68, -34, -34, 3, 12, -2, -14, 0, 68, -12, 0, 4, 54, 11, 0, -72, 0, 0, 0, 73, -74, -1, -1, 13, -2, 65, -53,
        -12, 2, 62, -51, -7, -6, 2, 8, -15, 2, 9, 6, -16, 14, -13, -4, 17, -13, 67, -12, 0, 4, 54, 11, 0, -69, 15, -8,
        -3, -5, 3, 9, 59, -65, -3, 11, 56, -12, 0, 4, 54, 11, 0, -68, -1, 19, -19, 70, -74, -1, -1, 13, -2, 65, -53,
        -12, 2, 62, -68, 14, -13, -4, 13, 6, -2, 55, -69, -3, 19 };

    /**
     * This rebuilds a string from encodedStringTable as a running difference. The first byte is
     * 104 + 2 * deltaToStartIndex, and each following byte is the previous one minus the next
     * table entry, starting at index 147 - startValue. The result has charCount + 19 characters
     * and consumes charCount + 18 table entries.
     */
    private static String decodeString(int startValue, int deltaToStartIndex, int charCount)
    {
        byte[] buffer1 = encodedStringTable;
        // Example: decodeString(105, 0, 32) yields 51 characters and reads table entries 42
        // through 91. decodeString(18, 0, 0) yields 19 characters from entries 129 through 146.
        int decodedLength = charCount + 19;
        byte[] decodedString = new byte[decodedLength];
        // startValue must not exceed 147, and 147 - startValue + charCount + 17 must stay inside
        // the table. Otherwise an ArrayIndexOutOfBoundsException is thrown while the NAMESPACE
        // fields initialize, which fails construction.
        int startIndex = 147 - startValue;
        // Byte arithmetic wraps modulo 256, so subtracting table entries can carry the value past
        // 127 or below -128 without an error.
        byte startResult = (byte) (104 + 2 * deltaToStartIndex);
        int lastIndex = decodedLength - 1;
        int decodeIndex = 0;
        while (true)
        {
            decodedString[decodeIndex] = startResult;
            // The check comes after the store, so the last character is written without reading
            // one more table entry.
            if (decodeIndex == lastIndex)
            {
                break;
            }
            startResult -= buffer1[startIndex];
            decodeIndex++;
            startIndex++;
        }
        // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to the char (b &
        // 0xff), with no charset decoding. intern() makes equal results share one instance.
        String namespaceInternal = new String(decodedString, 0).intern();
        return namespaceInternal;
    }
}
