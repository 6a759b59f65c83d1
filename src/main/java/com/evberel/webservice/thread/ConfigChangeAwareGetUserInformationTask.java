/*
 * Runs a user-information lookup off the UI thread and hands the outcome to a listener. start
 * launches the task, and doInBackground calls user_GetInfo_v1, wraps the reply in a
 * GetUserInformationResult and turns each failure into an ErrorResult with a fixed code, storing
 * either in the result field. onPostExecute passes the returned value to
 * handleGetUserInformationResult, and onPostFinished passes the stored field to the same handler.
 * The field is written on the background thread and read by onPostFinished, so calling it before
 * doInBackground finishes delivers null.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetUserInformationResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches user information for userName through user_GetInfo_v1 and hands the listener a
 * GetUserInformationResult or an ErrorResult.
 */
public class ConfigChangeAwareGetUserInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    /**
     * Tag used for every Log.e call in doInBackground.
     */
    private static final String logTag = ConfigChangeAwareGetUserInformationTask.class.getSimpleName();

    /**
     * Stored result, used by onPostFinished. The onPostExecute parameter of the same name shadows
     * this field.
     */
    private AbstractWebServiceResult result;
    private String userName;

    private WebService webService;

    /**
     * Only stores its arguments; no request is made until start is called.
     */
    public ConfigChangeAwareGetUserInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userName)
    {
        super(listener);
        this.webService = webService;
        this.userName = userName;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }

    @Override
    public WebService getWebService() {

        return this.webService;
    }

    @SuppressLint("NewApi")
    @Override
    public void start(Executor executor)
    {
        // executeOnExecutor exists only from API 11 on. Below that, the given executor is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params) {
        try {
            // Any exception thrown here skips the next line, so result is set only by the matching
            // catch below.
            SoapObject resultObj = webService.user_GetInfo_v1(userName);
            result = new GetUserInformationResult(resultObj);
        } catch (OutOfMemoryException ex) {
            result = new ErrorResult("OutOfMemoryError", "");
            Log.e(logTag, "OutOfMemoryError", ex);
        } catch (MalformedURLException ex) {
            result = new ErrorResult("MalformedURLError", "");
            Log.e(logTag, "MalformedURLException", ex);
        } catch (UnknownHostException ex) {
            result = new ErrorResult("Network_Generic_Error", "");
            Log.e(logTag, "Unable to resolve host!", ex);
        } catch (IOException ex) {
            // The null check must come first because contains() on null throws. "401" maps to
            // BadPasswordException and "404" to MalformedURLError, with "401" tested first.
            // Anything else maps to Network_Generic_Error.
            if (ex.getMessage() == null) {
                // A null message cannot be searched, so it falls straight to the generic network
                // code.
                result = new ErrorResult("Network_Generic_Error", "");
                Log.e(logTag, "Network_Generic_Error", ex);
            } else if (ex.getMessage().contains("401")) {
                result = new ErrorResult("BadPasswordException", "");
                Log.e(logTag, "BadPasswordException", ex);
            } else if (ex.getMessage().contains("404")) {
                result = new ErrorResult("MalformedURLError", "");
                Log.e(logTag, "Bad Url!", ex);
            } else {
                result = new ErrorResult("Network_Generic_Error", "");
                Log.e(logTag, "Network_Generic_Error", ex);
            }
        } catch (WebServiceWrongResultException ex) {
            // The three service and parse failures all map to the same WebService_Generic_Error
            // code and differ only in the logged exception.
            result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "WebService_Generic_Error", ex);
        } catch (XmlPullParserException ex) {
            result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "WebService_Generic_Error", ex);
        } catch (WebServiceSoapFaultException ex) {
            result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "WebService_Generic_Error", ex);
        } catch (Exception ex) {
            result = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "Other error", ex);
        }
        // Every branch above assigns result, so a completed run never returns null; for example,
        // an IOException whose message contains "404" returns ErrorResult("MalformedURLError",
        // "").
        return result;
    }

    /**
     * Here "result" is the parameter, not the field, so the value returned by doInBackground is
     * delivered.
     */
    @Override
    protected void onPostExecute(AbstractWebServiceResult result) {
        // Without a listener, nothing is handed over here, but the field still holds the result
        // for onPostFinished.
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareBioUserAddTask, onPostExecute() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {

            // The listener gets a success or an ErrorResult and must tell them apart itself.
            mListener.handleGetUserInformationResult(result);
        }
    }

    /**
     * Here "result" is the field; it is null if doInBackground has not completed.
     */
    @Override
    public void onPostFinished() {
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareBioUserAddTask, onPostFinished() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {

            // Hands over the same object doInBackground stored, so repeated calls deliver one
            // instance.
            mListener.handleGetUserInformationResult(result);
        }
    }
}
