/*
 * Downloads the logo bytes for one named mapping in the background and delivers those bytes, not a
 * result object, to the listener. doInBackground stores the downloaded array in a field and
 * returns an ErrorResult only when the call throws, so its return value is null on success. Both
 * onPostExecute and onPostFinished ignore that return value and pass the stored logo field, which
 * stays null whenever the download failed. The listener therefore sees a failed download only as a
 * null array.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingLogoAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{

    private WebService   webService   = null;
    private ErrorResult  errorResult  = null;
    /**
     * Written by doInBackground and read by both delivery methods; null until the web service call
     * returns.
     */
    private byte[]       logo         = null;
    private String  mappingName;
    /**
     * Passed unchanged with the mapping name to the web service, which decides what it means.
     */
    private boolean logoOption;

    public ConfigChangeAwareLoadMappingLogoAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String mappingName, boolean logoOption)
    {
        super(listener);
        this.webService = webService;
        this.mappingName = mappingName;
        this.logoOption = logoOption;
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
        // MalformedURLException is not caught on its own here, so a bad URL falls into the
        // IOException branch and is classified by its message.
        try
        {
            // try loading a logo for the provided mapping name
            logo = this.webService.loadMappingLogo_v1(mappingName, logoOption);
        }
        catch (UnknownHostException e)
        {
            // The host could not be resolved!
            errorResult = new ErrorResult("Network_Generic_Error", "");
        }
        catch (IOException e)
        {
            // problems calling webservice (404: not found; 401: authentication
            // problems)
            if (e.getMessage() == null)
            {
                errorResult = new ErrorResult("Network_Generic_Error", "");
            }
            else if (e.getMessage().contains("401"))
            {
                // The checks run in order, so a message containing both 401 and 404 yields
                // BadPasswordException.
                errorResult = new ErrorResult("BadPasswordException", "");
            }
            else if (e.getMessage().contains("404"))
            {
                errorResult = new ErrorResult("MalformedURLError", "");
            }
            else
            {
                errorResult = new ErrorResult("Network_Generic_Error", "");
            }
        }
        catch (Exception e)
        { // catch others
            errorResult = new ErrorResult("WebService_Generic_Error", "");
        }

        return errorResult;
    }

    @Override
    protected void onPostExecute(AbstractWebServiceResult result)
    {
        if (mListener == null)
        {
            // no listener attached, the logo is not delivered
        }
        else
        {
            // The result parameter is not used; the byte array from the field is passed instead,
            // even when an error was recorded.
            mListener.handleLoadMappingLogoAsyncTaskResult(logo);
        }
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            // no listener attached, the logo is not delivered
        }
        else
        {
            mListener.handleLoadMappingLogoAsyncTaskResult(logo);
        }
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        return null;
    }
}
