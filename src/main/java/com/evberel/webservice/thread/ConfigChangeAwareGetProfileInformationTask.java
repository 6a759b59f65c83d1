/*
 * Runs a profile-information request for one user off the UI thread and hands the outcome to a
 * listener. doInBackground calls the web service and wraps the SOAP reply in a
 * GetProfileInformationResult, or maps a failure to an ErrorResult with a fixed error key. The
 * outcome is kept in a field as well as returned. onPostExecute delivers the returned value, while
 * onPostFinished delivers the stored field, so the same outcome can be handed over again after the
 * task has ended.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetProfileInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    private static final String logTag = ConfigChangeAwareGetProfileInformationTask.class.getSimpleName();

    private String userName;
    private String sessionKey;
    private boolean includeDetails;

    /**
     * Null until doInBackground has run; onPostFinished reads it, so calling that method earlier
     * passes null to the listener.
     */
    private AbstractWebServiceResult webServiceResult;
    private WebService webService;

    public ConfigChangeAwareGetProfileInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userName, String sessionKey, boolean includeDetails)
    {
        super(listener);
        this.webService = webService;
        this.userName = userName;
        this.sessionKey = sessionKey;
        this.includeDetails = includeDetails;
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
        // executeOnExecutor exists only from API 11 (HONEYCOMB), which is why the NewApi lint
        // warning is suppressed; on older devices execute() runs the task and the executor
        // argument is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params) {
        try {
            // userName, sessionKey and includeDetails go to profile_GetInfo_v2 unchanged; any
            // Exception from the call or from building the result ends in one of the catch clauses
            // below, so a result object is assigned before the return.
            SoapObject resultObj = webService.profile_GetInfo_v2(userName, sessionKey, includeDetails);
            webServiceResult = new GetProfileInformationResult(resultObj);
        } catch (OutOfMemoryException ex) {
            webServiceResult = new ErrorResult("OutOfMemoryError", "");
            Log.e(logTag, "OutOfMemoryError", ex);
        } catch (MalformedURLException ex) {
            webServiceResult = new ErrorResult("MalformedURLError", "");
            Log.e(logTag, "MalformedURLException", ex);
        } catch (UnknownHostException ex) {
            webServiceResult = new ErrorResult("Network_Generic_Error", "");
            Log.e(logTag, "Unable to resolve host!", ex);
        } catch (IOException ex) {
            // Null is tested first because contains would throw on it. A message such as "status:
            // 401" becomes BadPasswordException, "status: 404" becomes MalformedURLError, and
            // other text becomes Network_Generic_Error; a message holding both codes maps to
            // BadPasswordException because 401 is tested first.
            if (ex.getMessage() == null) {
                webServiceResult = new ErrorResult("Network_Generic_Error", "");
                Log.e(logTag, "Network_Generic_Error", ex);
            } else if (ex.getMessage().contains("401")) {
                webServiceResult = new ErrorResult("BadPasswordException", "");
                Log.e(logTag, "BadPasswordException", ex);
            } else if (ex.getMessage().contains("404")) {
                webServiceResult = new ErrorResult("MalformedURLError", "");
                Log.e(logTag, "Bad Url!", ex);
            } else {
                webServiceResult = new ErrorResult("Network_Generic_Error", "");
                Log.e(logTag, "Network_Generic_Error", ex);
            }
        } catch (WebServiceWrongResultException ex) {
            webServiceResult = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "WebService_Generic_Error", ex);
        } catch (XmlPullParserException ex) {
            webServiceResult = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "WebService_Generic_Error", ex);
        } catch (WebServiceSoapFaultException ex) {
            webServiceResult = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "WebService_Generic_Error", ex);
        } catch (Exception ex) {
            webServiceResult = new ErrorResult("WebService_Generic_Error", "");
            Log.e(logTag, "Other error", ex);
        }
        return webServiceResult;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result) {
        // Runs on the UI thread; with no listener attached nothing is delivered here, but the
        // outcome stays in webServiceResult for onPostFinished.
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareBioUserAddTask, onPostExecute() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {
            mListener.handleGetProfileInformationResult(result);
        }
    }

    @Override
    public void onPostFinished() {
        if (null == mListener) {
            new StringBuilder("ConfigChangeAwareBioUserAddTask, onPostFinished() for task ").append(this.mTaskID)
                    .append(" skipped -- no mListener, Status: ").append(this.getStatus());
        } else {
            mListener.handleGetProfileInformationResult(webServiceResult);
        }
    }
}
