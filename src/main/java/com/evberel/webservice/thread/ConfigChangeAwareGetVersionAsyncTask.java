/*
 * Asks the server for its version in the background and reports the outcome to a listener.
 * doInBackground calls getVersion_v1 with no arguments and wraps the SOAP reply in a
 * GetVersionResult, or maps a failure to an ErrorResult with a fixed key. It stores the outcome in
 * a field as well as returning it. onPostExecute passes on the returned value; onPostFinished
 * passes the stored one.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetVersionResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetVersionAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    /**
     * Null until doInBackground completes; onPostFinished reads it.
     */
    private AbstractWebServiceResult webServiceResult;
    private WebService webService;

    public ConfigChangeAwareGetVersionAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService)
    {
        super(listener);
        this.webService = webService;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }

    @Override
    public WebService getWebService()
    {
        return this.webService;
    }

    @SuppressLint("NewApi")
    @Override
    public void start(Executor executor)
    {
        // VERSION_CODES.HONEYCOMB is API 11, the first level with executeOnExecutor; earlier
        // devices fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params) {
        try {
            // Any Exception from this call or from building GetVersionResult lands in one of the
            // catch clauses, so the field is assigned before the return.
            SoapObject resultObj = webService.getVersion_v1();
            webServiceResult = new GetVersionResult(resultObj);

        } catch (OutOfMemoryException ex) {
            webServiceResult = new ErrorResult("OutOfMemoryError", "");
        } catch (MalformedURLException malEx) {
            webServiceResult = new ErrorResult("MalformedURLError", "");
        } catch (UnknownHostException ex) {
            // A failed host lookup is reported as a generic network error; this clause must
            // precede IOException, its superclass.
            webServiceResult = new ErrorResult("Network_Generic_Error", "");
        } catch (IOException ioEx) {
            // Example: a message containing "404" maps to MalformedURLError, one containing "401"
            // maps to BadPasswordException, and a null or other message maps to
            // Network_Generic_Error.
            if (ioEx.getMessage() == null) {
                webServiceResult = new ErrorResult("Network_Generic_Error", "");
            } else if (ioEx.getMessage().contains("401")) {
                webServiceResult = new ErrorResult("BadPasswordException", "");
            } else if (ioEx.getMessage().contains("404")) {
                webServiceResult = new ErrorResult("MalformedURLError", "");
            } else {
                webServiceResult = new ErrorResult("Network_Generic_Error", "");
            }
        } catch (WebServiceWrongResultException | XmlPullParserException | WebServiceSoapFaultException cEx) {
            webServiceResult = new ErrorResult("WebService_Generic_Error", "");
        } catch (Exception ex) {
            webServiceResult = new ErrorResult("WebService_Generic_Error", "");
        }
        return webServiceResult;
    }


    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        // Without a listener nothing is delivered from here; the field still holds the result for
        // onPostFinished.
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareGetVersionAsyncTask, onPostExecute() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {
            mListener.handleGetVersionAsyncTaskResult(result);
        }
    }

    /**
     * Delivers the stored result to the listener after the task has already finished.
     */
    @Override
    public void onPostFinished()
    {
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareGetVersionAsyncTask, onPostFinished() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {
            mListener.handleGetVersionAsyncTaskResult(webServiceResult);
        }
    }

}
