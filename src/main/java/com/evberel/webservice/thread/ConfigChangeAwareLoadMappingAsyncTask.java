/*
 * Runs a single mapping download off the UI thread and turns its outcome into one result object
 * for the listener. doInBackground calls the web service and wraps the returned XML in a
 * LoadMappingResult, or maps the thrown exception to an ErrorResult with a fixed key. It keeps
 * that object in a field as well as returning it. onPostExecute hands the returned object to the
 * listener, while onPostFinished hands over the stored field, so the same result can be delivered
 * again later without a new request.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.LoadMappingResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService                 webService = null;
    /**
     * Set only by doInBackground and null until that has run, so an earlier onPostFinished passes
     * null to the listener.
     */
    private AbstractWebServiceResult   result     = null;

    public ConfigChangeAwareLoadMappingAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService)
    {
        super(listener);
        this.webService = webService;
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
        // executeOnExecutor exists from API 11 on; older devices fall back to execute(), which
        // ignores the given executor.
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
        // MalformedURLException and UnknownHostException extend IOException, so their handlers
        // must come before the IOException one or Java rejects the code.
        try
        {
            String mappingXml = this.webService.loadMapping_v1();

            result = new LoadMappingResult(mappingXml);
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
                // An IOException without a message cannot be classified, so it is reported as a
                // network error.
                result = new ErrorResult("Network_Generic_Error", "");
            }
            else if (e.getMessage().contains("401"))
            {
                // Codes are found by substring search and 401 is tested first, e.g. a message
                // "HTTP 401" gives BadPasswordException, and a message holding both 401 and 404
                // never reaches the 404 check.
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
            mListener.handleLoadMappingAsyncTaskResult(result);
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
            mListener.handleLoadMappingAsyncTaskResult(result);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }
}
