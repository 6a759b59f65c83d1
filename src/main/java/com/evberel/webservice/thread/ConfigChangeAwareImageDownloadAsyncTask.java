package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.evberel.enums.WebServiceResult;
import com.evberel.webservice.WebService;

import java.util.concurrent.Executor;

/*
 * AsyncTask responsible for downloading single images from the server (via the WebService)
 *
 */
public class ConfigChangeAwareImageDownloadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Parameters of the page image to download from the server
	 */
    public ImageDownloadParameters mImageDownloadParameters = null;

    /**
     * Same object that doInBackground returns, kept so onPostFinished can deliver it again.
     */
    public GenericWebServiceAsyncTaskReturnType mSinglePagePNGResult;
    private Context context;

    public ConfigChangeAwareImageDownloadAsyncTask(ImageDownloadParameters imageDownloadParameters, 
    		ConfigChangeAwareAsyncTaskListener listener, Context context)
    {
        super(listener);

        this.mImageDownloadParameters = imageDownloadParameters;
        this.context = context;
    }

    @Override
    public ConfigChangeAwareImageDownloadAsyncTask clone()
    {
        // The task id is copied after construction, so results of the clone match the original
        // request.
        ConfigChangeAwareImageDownloadAsyncTask task = new ConfigChangeAwareImageDownloadAsyncTask(mImageDownloadParameters, mListener, this.context);
        cloneBaseMembers(task);

        task.mImageDownloadParameters = mImageDownloadParameters;
        task.mTaskID = this.mTaskID;
        task.mSinglePagePNGResult = mSinglePagePNGResult;

        return task;
    }

    /**
     * Starts the AsyncTask on the given executor on or above a Build with Version Code 11 (HONEYCOMB),
     * otherwise with the default execute().
     */
    @SuppressLint("NewApi")
    @Override
    public void start(Executor executor)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(executor);
        else
            execute();
    }

    @Override
    protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)
    {
        // With no listener attached, no download is attempted and an unknown-error result is
        // produced instead.
        if (this.mListener != null) {
            mSinglePagePNGResult = AsyncMethods.RetrieveSinglePagePNG(mImageDownloadParameters, this.context);
        }
        else {
            mSinglePagePNGResult = new GenericWebServiceAsyncTaskReturnType(WebServiceResult.WebService_Unknown_Error);
        }
        // The task id is stamped in both branches so the handler can tell results apart.
        mSinglePagePNGResult.setTaskID(this.mTaskID);

        return mSinglePagePNGResult;
    }

    @Override
    protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
    {
        /**
         * At this point we are on the UI Thread, so handle the result @ a save position
         */
        if (null == mListener)
        {
            this.mImageDownloadParameters.getPagenumber();
        }
        else
        {
            this.mListener.handleImageAsyncTaskResult(result);
        }
    }

    /**
     * Delivers the stored result to the listener after the task has already finished.
     */
    @Override
    public void onPostFinished()
    {
        if (null == mListener)
        {
            this.mImageDownloadParameters.getPagenumber();
        }
        else
        {
            this.mListener.handleImageAsyncTaskResult(mSinglePagePNGResult);
        }
    }

    @Override
    public WebService getWebService() {
        // The web service comes from the download parameters, so mImageDownloadParameters must be
        // non-null.
        return mImageDownloadParameters.getWebService();
    }
}
