/*
 * Uploads the outcome of one signing task (its signature data, signature and bounding rectangle)
 * to the web service in the background and reports the server's answer to the listener. The
 * constructor captures every request value. doInBackground sends them in one call and wraps the
 * SOAP response in a SetSignTaskResultResult, or maps the exception to an ErrorResult keyed by the
 * failure kind. The result is kept in a field and returned, so onPostExecute delivers it at once
 * and onPostFinished can deliver the same object again.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.graphics.RectF;

import com.evberel.ui.SignOnPhoneActivity;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.SetSignTaskResultResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareSetSignTaskResultAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService            webService = null;
    /**
     * Null until doInBackground finishes; onPostFinished passes whatever it holds at that moment.
     */
    private AbstractWebServiceResult result = null;

    private String                token;
    private long                  taskId;
    private String                signData;
    private String                signature;
    /**
     * The task keeps the caller's rectangle reference rather than a copy and hands it to the web
     * service call as is.
     */
    private RectF              signBounds;

    public ConfigChangeAwareSetSignTaskResultAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String gToken,
                                                       long taskId, String signData, String signature, RectF signBounds)
    {
        super(listener);
        this.webService = webService;
        this.token = gToken;
        this.taskId = taskId;
        this.signData = signData;
        this.signature = signature;
        this.signBounds = signBounds;
    }

    @Override
    public WebService getWebService()
    {
        return this.webService;
    }

    @Override
    @SuppressLint("NewApi")
    public void start(Executor executor)
    {
        // executeOnExecutor exists from API 11 on; older devices use execute(), which ignores the
        // executor argument.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            this.executeOnExecutor(executor);
        }
        else
        {
            this.execute();
        }
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        // MalformedURLException and UnknownHostException are handled before IOException because
        // they extend it; Java rejects a subclass handler placed after its superclass.
        try
        {
            // query the server version; only the V1 call is made
            SignOnPhoneActivity.getServerVersion();

            // This call is the only place the request fields are read, in the order the
            // constructor received them.
            SoapObject soapResponse = this.webService.setSignTaskResult_V1(token,
																	 taskId,
																	 signData,
																	 signature,
																	 signBounds);

            result = new SetSignTaskResultResult(soapResponse);
        }
        catch (OutOfMemoryException e)
        {
            result = new ErrorResult("OutOfMemoryError", "");
        }
        catch (MalformedURLException e)
        {
            // Wrong URL entered!
            result = new ErrorResult("MalformedURLError", "");
        }
        catch (UnknownHostException e)
        {
            // The host could not be resolved!
            result = new ErrorResult("Network_Generic_Error", "");
        }
        catch (IOException e)
        {
            // problems calling webservice (404: not found; 401: authentication
            // problems)
            if (e.getMessage() == null)
            {
                // Here an IOException without a message is reported as WebService_Generic_Error,
                // whereas the other tasks in this package report it as Network_Generic_Error.
                result = new ErrorResult("WebService_Generic_Error", "");
            }
            else if (e.getMessage().contains("401"))
            {
                // Substring search on the message, e.g. "HTTP 401" gives BadPasswordException;
                // because 401 is tested first, a message holding both codes never reaches the 404
                // check.
                result = new ErrorResult("BadPasswordException", "");
            }
            else if (e.getMessage().contains("404"))
            {
                result = new ErrorResult("MalformedURLError", "");
            }
            else
            {
                result = new ErrorResult("Network_Generic_Error", "");
            }
        }
        catch (WebServiceWrongResultException e)
        {
            // This handler and the next two produce the same key as the final catch-all, so the
            // listener cannot tell these failure kinds apart.
            result = new ErrorResult("WebService_Generic_Error", "");
        }
        catch (XmlPullParserException e)
        {
            result = new ErrorResult("WebService_Generic_Error", "");
        }
        catch (WebServiceSoapFaultException e)
        {
            result = new ErrorResult("WebService_Generic_Error", "");
        }
        catch (Exception e)
        { // catch others
            result = new ErrorResult("WebService_Generic_Error", "");
        }

        return result;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        if (mListener == null)
        {
            // no listener attached, the result is not delivered
        }
        else
        {
            // Delivers the value doInBackground returned, which is the same object as the result
            // field.
            mListener.handleSetSignTaskResultAsyncTaskResult(result);
        }
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            // no listener attached, the result is not delivered
        }
        else
        {
            mListener.handleSetSignTaskResultAsyncTaskResult(result);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }
}
