/*
 * Fetches one sign task from the server in the background and passes it, with the caller's
 * signOnly and forceSign flags, to a listener. doInBackground first calls
 * SignOnPhoneActivity.getServerVersion, then requests the task by id. It wraps the SOAP reply in a
 * GetSignTaskResult, or turns a failure into an ErrorResult keyed by its kind. The outcome is both
 * returned and kept in a field; onPostExecute hands over the returned value and onPostFinished the
 * stored one.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.ui.SignOnPhoneActivity;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetSignTaskResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * AsyncTask which retrieves the sign task from the server.
 */
public class ConfigChangeAwareGetSignTaskAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    private String signTaskId;
    /**
     * Sent to the server, passed to GetSignTaskResult, and forwarded to the listener.
     */
    private boolean signOnly;
    /**
     * Never sent to the server; it only travels to the listener alongside the result.
     */
    private boolean forceSign;

    private AbstractWebServiceResult webServiceResult;
    private WebService webService;

    public ConfigChangeAwareGetSignTaskAsyncTask(ConfigChangeAwareAsyncTaskListener listener,
                                                 WebService webService, String signTaskId, boolean signOnly, boolean forceSign)
    {
        super(listener);
        this.webService = webService;
        this.signTaskId = signTaskId;
        this.signOnly = signOnly;
        this.forceSign = forceSign;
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
        // On API 11 and later the caller's executor runs the task; below that execute() is used
        // and the executor is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params) {
        try {
            // Runs on the background thread before the sign-task request; if it throws, the
            // request is not made and the exception is mapped by the catch clauses below.
            SignOnPhoneActivity.getServerVersion();
            SoapObject signTaskResult = this.webService.getSignTask_V1(this.signTaskId, this.signOnly);
            webServiceResult = new GetSignTaskResult(signTaskResult, this.signOnly);

        } catch (OutOfMemoryException ex) {
            webServiceResult = new ErrorResult("OutOfMemoryError", "");
        } catch (MalformedURLException malEx) {
            webServiceResult = new ErrorResult("MalformedURLError", "");
        } catch (UnknownHostException ex) {
            webServiceResult = new ErrorResult("Network_Generic_Error", "");
        } catch (IOException ioEx) {
            // A null message goes straight to Network_Generic_Error; otherwise "401" anywhere in
            // the text wins over "404", so a message with both yields BadPasswordException.
            if (ioEx.getMessage() == null){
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
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareGetSignTask, onPostExecute() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {
            // Forwards the constructor flags unchanged with the result.
            mListener.handleGetSignTaskAsyncTaskResult(result, signOnly, forceSign);
        }
    }

    /**
     * Delivers the stored result to the listener after the task has already finished.
     */
    @Override
    public void onPostFinished()
    {
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareGetSignTask, onPostFinished() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {
            mListener.handleGetSignTaskAsyncTaskResult(webServiceResult, signOnly, forceSign);
        }
    }
}
